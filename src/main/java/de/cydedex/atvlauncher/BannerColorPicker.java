/*
 * Builds a titled grid of color swatches, four per row, one for each BannerPalette value in
 * declaration order. Clicking a swatch marks it selected and then passes its palette to the
 * callback. Selection is tracked by matching each button's index to the palette's ordinal. The
 * constructor preselects SLATE without firing the callback.
 */
package de.cydedex.atvlauncher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/** Color picker for the banner background, with one swatch button per palette entry. */
final class BannerColorPicker extends LinearLayout {
    /**
     * Indexed like BannerPalette.values(), which lets setColor match buttons by ordinal.
     */
    private final Button[] swatches;
    private final TextView title;

    BannerColorPicker(Context context, Consumer<BannerPalette> onSelected) {
        super(context);
        setOrientation(VERTICAL);

        title = Ui.title(context, "", 13);
        title.setAccessibilityHeading(true);
        LayoutParams titleParams =
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMarginStart(Ui.dp(context, 3));
        titleParams.topMargin = Ui.dp(context, 4);
        titleParams.bottomMargin = Ui.dp(context, 3);
        addView(title, titleParams);

        BannerPalette[] palette = BannerPalette.values();
        swatches = new Button[palette.length];
        LinearLayout row = null;
        for (int index = 0; index < palette.length; index++) {
            // A new row starts at indexes 0, 4, 8 and so on; eight colors give two rows, and row
            // is never null because index 0 always creates one.
            if (index % 4 == 0) {
                row = Ui.row(context);
                addView(row,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            BannerPalette color = palette[index];
            Button button = new Button(context);
            swatches[index] = button;
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, 0, 0, 0);
            button.setTextSize(18);
            button.setTextColor(color.text);
            button.setContentDescription("Banner background: " + color.label);
            button.setBackground(surface(context, color));
            // The picker updates its own check mark before notifying, so the callback sees the new
            // selection already shown.
            button.setOnClickListener(view -> {
                setColor(color);
                onSelected.accept(color);
            });
            // Zero width with weight 1 splits each row equally among its swatches.
            LayoutParams params = new LayoutParams(0, Ui.dp(context, 42), 1);
            int margin = Ui.dp(context, 3);
            params.setMargins(margin, margin, margin, margin);
            row.addView(button, params);
        }
        setColor(BannerPalette.SLATE);
    }

    void setColor(BannerPalette color) {
        title.setText("Banner background · " + color.label);
        for (int index = 0; index < swatches.length; index++) {
            // A swatch is matched by position, so reordering the enum also reorders the grid and
            // keeps the two in step.
            boolean selected = index == color.ordinal();
            swatches[index].setSelected(selected);
            swatches[index].setText(selected ? "✓" : "");
        }
    }

    /**
     * StateListDrawable uses the first state that matches, so the empty state set must come last
     * as the fallback.
     */
    private static StateListDrawable surface(Context context, BannerPalette palette) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{ android.R.attr.state_focused }, focused(context, palette));
        drawable.addState(new int[]{ android.R.attr.state_pressed }, focused(context, palette));
        drawable.addState(new int[0], fill(context, palette, 7));
        return drawable;
    }

    /**
     * A 2dp accent ring sits behind the fill, which is inset 4dp so the ring shows around it.
     */
    private static LayerDrawable focused(Context context, BannerPalette palette) {
        GradientDrawable ring = Ui.shape(Ui.BG, Ui.ACCENT);
        ring.setCornerRadius(Ui.dp(context, 7));
        ring.setStroke(Ui.dp(context, 2), Ui.ACCENT);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{ ring, fill(context, palette, 4) });
        int inset = Ui.dp(context, 4);
        layers.setLayerInset(1, inset, inset, inset, inset);
        return layers;
    }

    private static GradientDrawable fill(Context context, BannerPalette palette, int radiusDp) {
        // The gradient runs from the swatch to the color's bottom row; only SLATE differs there,
        // so other colors render flat.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ palette.swatch, palette.background(BannerLayout.HEIGHT - 1) });
        drawable.setCornerRadius(Ui.dp(context, radiusDp));
        drawable.setStroke(Ui.dp(context, 1), Ui.MUTED);
        return drawable;
    }
}
