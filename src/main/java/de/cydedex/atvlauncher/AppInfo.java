/*
 * Collects details about a saved APK or an app that is installed. savedArtwork loads the icon and
 * banner straight out of the APK file. savedTitle and savedMetadata turn a library entry into
 * dialog text. installedSettings returns the system App Info intent only when the package is
 * installed. Every failure ends in null, empty artwork or a placeholder, never an exception.
 */
package de.cydedex.atvlauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Formatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class AppInfo {
    /**
     * Either bitmap may be null when it is absent or could not be read.
     */
    static final class Artwork {
        final Bitmap logo;
        final Bitmap banner;

        Artwork(Bitmap logo, Bitmap banner) {
            this.logo = logo;
            this.banner = banner;
        }
    }

    /**
     * Both bitmaps are null when the file is missing, cannot be parsed, or belongs to a different
     * package than packageName.
     */
    static Artwork savedArtwork(Context context, File file, String packageName) {
        if (!file.isFile()) return new Artwork(null, null);
        try {
            PackageManager packages = context.getPackageManager();
            PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (archive == null || archive.applicationInfo == null
                    || !archive.packageName.equals(packageName)) {
                return new Artwork(null, null);
            }
            ApplicationInfo application = archive.applicationInfo;
            // Points the application info at the archive itself, so resources are loaded from the
            // uninstalled APK.
            application.sourceDir = application.publicSourceDir = file.getAbsolutePath();
            Resources resources = packages.getResourcesForApplication(application);
            return new Artwork(readArtwork(resources, application.icon),
                    readArtwork(resources, application.banner));
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return new Artwork(null, null);
        }
    }

    /**
     * Returns null when resourceId is 0. The raw bytes are read with a 1024 * 1024 limit. A
     * bounds-only decode runs first, so unusable images are rejected before any pixels are
     * allocated.
     */
    private static Bitmap readArtwork(Resources resources, int resourceId) {
        if (resourceId == 0) return null;
        try (InputStream input = resources.openRawResource(resourceId)) {
            byte[] bytes = Net.read(input, 1024 * 1024);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Resources that are not decodable bitmaps, such as XML drawables, leave the bounds
            // non-positive and are skipped.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            long pixels = (long) bounds.outWidth * bounds.outHeight;
            // The limit is one million pixels: 1000x1000 passes, 1001x1000 is rejected.
            if (pixels > 1_000_000) return null;
            if (!"image/png".equals(bounds.outMimeType)
                    && !"image/jpeg".equals(bounds.outMimeType)
                    && !"image/webp".equals(bounds.outMimeType)) {
                return null;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns null for an empty name or a package that is not installed, so callers can hide the
     * settings action.
     */
    static Intent installedSettings(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return null;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Uses the stored name, then the package name, then a generic title when both are empty.
     */
    static String savedTitle(JSONObject item) {
        String name = item.optString("name");
        if (name.isEmpty()) name = item.optString("package");
        return name.isEmpty() ? "App info" : "App info for \"" + name + "\"";
    }

    /**
     * Builds multi-line text. Example: version "1.2" with versionCode 5 gives "Version: 1.2 (5)".
     * A missing versionCode defaults to -1, and the parenthesised code is then left out.
     */
    static String savedMetadata(Context context, JSONObject item, File file) {
        StringBuilder text = new StringBuilder("Status: Not installed on this TV");
        text.append("\nPackage: ").append(item.optString("package"));
        String version = item.optString("version");
        text.append("\nVersion: ").append(version.isEmpty() ? "Unknown" : version);
        long versionCode = item.optLong("versionCode", -1);
        if (versionCode >= 0) text.append(" (").append(versionCode).append(')');
        String target = item.optString("target");
        if (!target.isEmpty()) text.append("\nLaunches: ").append(target);
        String added = LibraryTimestamp.describe(context, item);
        if (!added.isEmpty()) text.append('\n').append(added);
        if (file.isFile()) {
            text.append("\nAPK size: ").append(Formatter
                    .formatShortFileSize(context, file.length()));
        } else {
            text.append("\nAPK file: No longer saved");
        }
        return text.append("\n\nAndroid's system App Info page is available "
                + "only after this APK is installed.").toString();
    }
}
