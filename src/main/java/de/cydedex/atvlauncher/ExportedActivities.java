/*
 * Finds activities that another app may start directly: exported, enabled and not guarded by a
 * permission. The activity picker lists the installed apps that have at least one.
 */
package de.cydedex.atvlauncher;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

final class ExportedActivities {
    static final class App {
        final String packageName;
        final String label;

        App(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }
    }

    /** Installed apps other than ownPackage with an available activity, sorted by label. */
    static List<App> installedApps(PackageManager manager, String ownPackage) {
        List<App> apps = new ArrayList<>();
        for (PackageInfo info : manager.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
            if (info.packageName.equals(ownPackage) || available(info).isEmpty()) continue;
            String label = info.applicationInfo == null ? info.packageName
                    : info.applicationInfo.loadLabel(manager).toString();
            apps.add(new App(info.packageName, label));
        }
        apps.sort((left, right) -> left.label.compareToIgnoreCase(right.label));
        return apps;
    }

    static List<ActivityInfo> available(PackageInfo info) {
        List<ActivityInfo> result = new ArrayList<>();
        if (info.activities == null) return result;
        for (ActivityInfo activity : info.activities) {
            if (activity.exported && activity.isEnabled() && activity.permission == null)
                result.add(activity);
        }
        return result;
    }
}
