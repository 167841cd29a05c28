/*
 * The activity picker's list of installed apps: one focusable row per app, label over package,
 * in Ui's colours.
 */
package de.cydedex.atvlauncher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A ListView whose selector comes from Ui.focus(false) and whose dividers have zero height, so
 * only the selector sets rows apart; it has no rows until showApps sets an adapter.
 */
final class ExportedAppList extends ListView {
    ExportedAppList(Context context) {
        super(context);
        setSelector(Ui.focus(false));
        setDividerHeight(0);
    }

    void showApps(List<ExportedActivities.App> apps) {
        // Resource id 0 is never inflated, because getView is overridden and builds each row
        // itself.
        setAdapter(new ArrayAdapter<ExportedActivities.App>(getContext(), 0, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled TextView is reused, else a new one is made; padding and text are set
                // on both, giving e.g. "TV Player\norg.example.tv".
                TextView row = convertView instanceof TextView ? (TextView) convertView
                        : Ui.text(getContext(), "", 15, Ui.TEXT);
                int pad = Ui.dp(getContext(), 12);
                row.setPadding(pad, pad / 2, pad, pad / 2);
                ExportedActivities.App app = getItem(position);
                row.setText(app.label + "\n" + app.packageName);
                return row;
            }
        });
    }
}
