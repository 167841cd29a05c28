/*
 * One test a job of the app, driven through MainActivity and WorkService as a user drives them.
 */
package de.cydedex.atvlauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test drives the app through helpers inherited from TvCase and checks what a user would see:
 * visible texts, dialog titles, the JSON kept by Store and the intents the activity starts.
 */
public class JobsTest extends TvCase {
    @Test
    public void startsOnHomeOnlyOnTv() throws Exception {
        // The job record is written before start, so Home is expected to show its message as "Last
        // job: APK ready", and clicking that line is expected to open the Library.
        Store.write(app, "job", new JSONObject().put("message", "APK ready"));
        start();
        assertTrue(shows("Every app deserves a place."));
        assertTrue(shows("Create a custom shortcut"));
        click("Last job: APK ready");
        assertTrue(shows("TV TOOLKIT  /  LIBRARY"));

        // Switched to the normal UI mode, the next start is expected to show only the "Android TV
        // only" dialog, whose positive button finishes the activity.
        shadowOf(app.getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        start();
        assertEquals("Android TV only", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void generatesAnApkIntoTheLibrary() throws Exception {
        // The expected package shows how the source package is mapped: Rules.SHORTCUT_PREFIX plus
        // "org.xbmc.kodi" with dots turned into underscores; the name keeps its "|".
        JSONObject entry = buildShortcut("Kodi|Media", "org.xbmc.kodi");
        assertEquals("shortcut", entry.getString("kind"));
        assertEquals("de.eye_interactive.atvl.org_xbmc_kodi", entry.getString("package"));
        assertEquals("Kodi|Media", entry.getString("name"));
        // A positive builtAt is what makes LibraryTimestamp label the entry as Built.
        assertTrue(entry.has("builtAt"));
        assertTrue(new java.io.File(Store.directory(app, "apks"), entry.getString("file")).isFile());
        assertTrue(new java.io.File(Store.directory(app, "artwork"), entry.getString("logoFile")).isFile());
        assertTrue(Store.read(app, "job").getBoolean("success"));
        // Library rows carry the tag "id:" plus the entry id, and the new entry's row is expected
        // to have focus.
        View row = activity.getWindow().getDecorView().findViewWithTag("id:" + entry.getString("id"));
        assertTrue(row.isFocused());
    }
    @Test
    public void movesBetweenPages() throws Exception {
        start();
        // The header shows the page name in upper case, e.g. "Sideload" gives "TV TOOLKIT  /
        // SIDELOAD", and Back from each page is expected to return to Home.
        for (String page : new String[]{"Apps", "Builder", "Library", "Sideload", "Settings"}) {
            click(page);
            assertTrue(shows("TV TOOLKIT  /  " + page.toUpperCase()));
            activity.onBackPressed();
            idle();
            assertTrue(shows("TV TOOLKIT  /  HOME"));
        }
        // Back on Home itself asks before leaving, and the positive button finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals("Leave ATV Launcher?", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // The "page" extra is expected to choose the page both when the activity starts and when a
        // new intent reaches the running one.
        start(new Intent(app, MainActivity.class).putExtra("page", "Settings"));
        assertTrue(shows("TV TOOLKIT  /  SETTINGS"));
        activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("page", "Library"));
        idle();
        assertTrue(shows("TV TOOLKIT  /  LIBRARY"));
        click("Builder");
        fields(activity.getWindow().getDecorView()).get(0).setText("Draft name");
        // After recreate the old instance is gone, so activity is read again from the controller;
        // the text typed in the first field must survive.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(shows("TV TOOLKIT  /  BUILDER"));
        assertEquals("Draft name", fields(activity.getWindow().getDecorView()).get(0).getText().toString());
    }

    @Test
    public void listsSourceAppsWithFilterSearchAndActions() throws Exception {
        // The third package carries Rules.SHORTCUT_PREFIX, so Rules.isSourceAppPackage excludes
        // it, like this app's own package, whatever the filter shows.
        install("org.example.phone", "Phone Player", false);
        install("org.example.tv", "TV Player", true);
        install("de.eye_interactive.atvl.org_example_phone", "Phone Player shortcut", true);
        start();
        click("Apps");
        await(() -> shows("Phone Player\norg.example.phone"));
        // By default the list leaves out apps that already have a TV shortcut; the toggle below
        // brings them back, marked "• TV".
        assertFalse(shows("TV Player\norg.example.tv  • TV"));
        assertFalse(shows(app.getPackageName()));
        click("Showing apps without TV shortcuts");
        assertTrue(shows("TV Player\norg.example.tv  • TV"));
        assertFalse(shows("Phone Player shortcut\nde.eye_interactive.atvl.org_example_phone  • TV"));
        // The search text "example.tv" matches only the TV app's package, so the phone app's row
        // is expected to disappear.
        fields(activity.getWindow().getDecorView()).get(0).setText("example.tv");
        idle();
        assertFalse(shows("Phone Player\norg.example.phone"));
        click("TV Player\norg.example.tv  • TV");
        // The action dialog is expected to list exactly these five items in this order.
        assertEquals(java.util.Arrays.asList("Create TV shortcut", "Quick build with this icon",
                "Open app", "App info", "Uninstall app"), java.util.Arrays.asList(shadowOf(dialog()).getItems()));
        choose("Open app");
        assertEquals("org.example.tv", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        click("TV Player\norg.example.tv  • TV");
        choose("Uninstall app");
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
        click("TV Player\norg.example.tv  • TV");
        choose("App info");
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        click("TV Player\norg.example.tv  • TV");
        choose("Create TV shortcut");
        // On failure the assertion message carries the dialog title and message, which tells why
        // the Builder did not open.
        assertTrue(shadowOf(dialog()).getTitle() + ": " + message(), shows("TV TOOLKIT  /  BUILDER"));
        assertEquals("TV Player", fields(activity.getWindow().getDecorView()).get(0).getText().toString());
        assertTrue(shows("Logo  ·  Installed app icon"));
    }

    @Test
    public void keepsTheBuilderDraftAndValidatesIt() throws Exception {
        start();
        click("Builder");
        java.util.List<android.widget.EditText> inputs = fields(activity.getWindow().getDecorView());
        // The input is cut at Rules.NAME_MAX: "A name that is far too long" keeps its first 20
        // characters, "A name that is far t".
        inputs.get(0).setText("A name that is far too long");
        assertEquals("A name that is far t", inputs.get(0).getText().toString());
        inputs.get(1).setText("not a package");
        click("Place in Games instead of Apps");
        click("Generate my APK");
        assertEquals("Check shortcut details", shadowOf(dialog()).getTitle().toString());
        // The name passes Rules.validate (20 characters after trim), so the first error returned
        // is the package one.
        assertEquals("Enter a valid package name, for example com.example.app.", message());
        click("Home");
        // Leaving the Builder is expected to save the draft, with the name under app_name and the
        // chosen category stored as "games".
        JSONObject draft = Store.read(app, "draft");
        assertEquals("A name that is far t", draft.getString("app_name"));
        assertEquals("games", draft.getString("app_category"));
        click("Builder");
        assertEquals("not a package", fields(activity.getWindow().getDecorView()).get(1).getText().toString());
        click("Start a new shortcut");
        // The new shortcut only starts after confirmation, which empties both the field and the
        // saved app_name.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", fields(activity.getWindow().getDecorView()).get(0).getText().toString());
        assertEquals("", Store.read(app, "draft").optString("app_name"));
    }
    @Test
    public void setsArtworkColourAndPreview() throws Exception {
        pages.put("/banner.jpg", image(320, 180, "jpg"));
        install("org.example.tv", "TV Player", true);
        start();
        click("Builder");
        fields(activity.getWindow().getDecorView()).get(0).setText("Movie|Night");
        // The banner preview's content description is expected to follow the name field as it is
        // typed.
        assertEquals("TV banner preview: Movie|Night", find(BannerPreview.class).getContentDescription());
        click("Logo  ·  Default ATV icon");
        choose("Choose image from device / USB");
        File logo = File.createTempFile("logo", ".png");
        Files.write(logo.toPath(), image(64, 64, "png"));
        pick(logo);
        await(() -> shows("Logo  ·  Custom"));
        // A picked logo is kept in the draft under a file name of the form logo-….png, not under
        // the picked file's name.
        assertTrue(Store.read(app, "draft").getString("logo").matches("logo-.*\\.png"));

        java.util.ArrayList<View> swatch = new java.util.ArrayList<>();
        // The swatch is found by its content description; choosing it stores the lowercase key
        // "cobalt" and updates the label.
        activity.getWindow().getDecorView().findViewsWithText(swatch, "Banner background: Cobalt",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatch.get(0).performClick();
        assertEquals("cobalt", Store.read(app, "draft").getString("app_banner_color"));
        assertTrue(shows("Banner background · Cobalt"));

        click("Banner  ·  Automatic");
        choose("Load image from HTTPS URL");
        answer("https://builder.example:8443/banner.jpg");
        await(() -> shows("Banner  ·  Custom"));
        // While a custom banner is set, the colour picker is hidden.
        assertEquals(View.GONE, find(BannerColorPicker.class).getVisibility());
        click("Banner  ·  Custom");
        choose("Use automatic banner");
        assertTrue(shows("Banner  ·  Automatic"));

        // Once the package field names an installed app, the logo menu is expected to offer that
        // app's icon.
        fields(activity.getWindow().getDecorView()).get(1).setText("org.example.tv");
        click("Logo  ·  Custom");
        choose("Use selected app icon");
        assertTrue(shows("Logo  ·  Installed app icon"));
        click("Logo  ·  Installed app icon");
        choose("Use default logo");
        assertTrue(shows("Logo  ·  Default ATV icon"));
    }

    @Test
    public void fillsTheDraftFromTemplates() throws Exception {
        install("org.example.tv", "TV Player", true);
        start();
        click("Builder");
        click("Website, activity & settings templates");
        choose("Website bookmark");
        answer("https://example.com/tv");
        JSONObject draft = Store.read(app, "draft");
        assertEquals("Website", draft.getString("app_name"));
        assertEquals("de.cydedex.web", draft.getString("app_package"));
        // The saved intent is expected to equal what Rules.websiteIntent makes, and the third
        // field shows the same text.
        assertEquals(Rules.websiteIntent("https://example.com/tv"), draft.getString("app_intent"));
        assertEquals(draft.getString("app_intent"), fields(activity.getWindow().getDecorView()).get(2).getText().toString());

        click("Website, activity & settings templates");
        choose("YouTube video");
        // "too-short" has 9 characters, so it fails the 11-character check and the error appears
        // on the dialog's field; the valid ID that follows is accepted.
        answer("too-short");
        assertEquals("A video ID has 11 letters, digits, - or _.",
                fields(dialog().getWindow().getDecorView()).get(0).getError().toString());
        answer("dQw4w9WgXcQ");
        assertEquals("com.google.android.youtube.tv", Store.read(app, "draft").getString("app_package"));

        click("Website, activity & settings templates");
        choose("An exported app activity");
        // The app list fills in later, so the test waits until it is visible; org.example.tv is
        // expected as the first row.
        await(() -> find(dialog().getWindow().getDecorView(), ExportedAppList.class).getVisibility() == View.VISIBLE);
        ExportedAppList list = find(dialog().getWindow().getDecorView(), ExportedAppList.class);
        assertEquals("org.example.tv", ((ExportedActivities.App) list.getAdapter().getItem(0)).packageName);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        // Choosing the activity stores a component intent,
        // "intent:#Intent;component=org.example.tv/org.example.tv.Main;end".
        choose("org.example.tv.Main");
        assertEquals("intent:#Intent;component=org.example.tv/org.example.tv.Main;end",
                Store.read(app, "draft").getString("app_intent"));

        click("Website, activity & settings templates");
        choose("Wi-Fi settings");
        draft = Store.read(app, "draft");
        // The template stores the name "WiFi settings", without a hyphen, and an intent that names
        // only the settings action.
        assertEquals("WiFi settings", draft.getString("app_name"));
        assertEquals("intent:#Intent;action=android.settings.WIFI_SETTINGS;end", draft.getString("app_intent"));

        click("Website, activity & settings templates");
        choose("File / content URI");
        answer("file:///sdcard/movie.mp4");
        assertEquals("Couldn't create the file shortcut", shadowOf(dialog()).getTitle().toString());
        click("Website, activity & settings templates");
        choose("File / content URI");
        answer("content://media/external/video/1");
        assertTrue(Store.read(app, "draft").getString("app_intent").startsWith("intent://media/external/video/1#Intent;scheme=content;"));

        click("Website, activity & settings templates");
        choose("Android intent / deep link");
        assertEquals("Intent shortcut", shadowOf(dialog()).getTitle().toString());
        // The check uses the name read after the Wi-Fi step together with the current package and
        // intent, and expects Rules.validate to accept them.
        assertNull(Rules.validate(draft.getString("app_name"), Store.read(app, "draft").getString("app_package"),
                Store.read(app, "draft").getString("app_intent")));
    }
    @Test
    public void showsLibraryRowsAndTheRunningJob() throws Exception {
        // Only a.apk exists on disk, so the entry for b.apk is expected to show "APK file
        // removed", and its download kind shows the "↓" mark.
        Files.write(new File(Store.directory(app, "apks"), "a.apk").toPath(), new byte[]{1});
        Store.add(app, new JSONObject().put("id", "b").put("name", "Other").put("kind", "download")
                .put("package", "org.example.other").put("file", "b.apk"));
        JSONObject built = new JSONObject().put("id", "a").put("name", "Kodi").put("kind", "shortcut")
                .put("package", "de.eye_interactive.atvl.kodi").put("file", "a.apk")
                .put("builtAt", 1767225600000L);
        Store.add(app, built);
        Store.write(app, "job", new JSONObject().put("message", "SHA-256 mismatch.").put("success", false));
        start();
        click("Library");
        View row = activity.getWindow().getDecorView().findViewWithTag("id:a");
        LibraryTimestamp time = LibraryTimestamp.read(app, built);
        assertEquals(LibraryTimestamp.Event.BUILT, time.event);
        // The row's content description joins name and status, package, and LibraryTimestamp's
        // "Built: " text on three lines.
        assertEquals("Kodi   • Ready to install\nde.eye_interactive.atvl.kodi\nBuilt: " + time.time,
                row.getContentDescription().toString());
        assertTrue(shows(time.time));
        assertTrue(shows("↓  Other   • APK file removed\norg.example.other"));
        assertTrue(shows("SHA-256 mismatch."));
        // The job panel is the Cancel button's parent, and it stays hidden while no job runs.
        View panel = (View) view("Cancel current job").getParent();
        assertEquals(View.GONE, panel.getVisibility());

        // The static state of WorkService is set directly and stateVersion is raised; after the
        // looper idles the panel is expected to show the status text.
        WorkService.busy = true;
        WorkService.status = "Downloading • 40%";
        WorkService.stateVersion++;
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(shows("Downloading • 40%"));
        click("Cancel current job");
        // Cancelling is expected to start WorkService with the action "cancel".
        assertEquals("cancel", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void reviewsOpensAndUninstallsALibraryEntry() throws Exception {
        JSONObject entry = buildShortcut("Kodi", "org.xbmc.kodi");
        View row = activity.getWindow().getDecorView().findViewWithTag("id:" + entry.getString("id"));
        row.performClick();
        choose("Review & install APK");
        // The review dialog is expected to show the generated package and version 1.0 at the start
        // of its message.
        assertTrue(message().startsWith("Package: de.eye_interactive.atvl.org_xbmc_kodi\nVersion: 1.0"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Allow APK installation", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // Without permission to install packages the app first asks, then opens the
        // unknown-sources settings.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(packages).setCanRequestPackageInstalls(true);
        // After permission is granted, pause and resume are expected to start the system installer
        // for a result, with the URI that ApkProvider.uri gives for the entry's file name.
        controller.pause().resume();
        idle();
        Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals(ApkProvider.uri(new File(entry.getString("file"))), installer.getData());

        row.performClick();
        choose("App info");
        assertEquals("App info for \"Kodi\"", shadowOf(dialog()).getTitle().toString());
        // The artwork cards load after the dialog opens, so the test waits; findViewsWithText
        // matches content descriptions that contain "preview".
        await(() -> find(dialog().getWindow().getDecorView(), ApkArtworkCard.class) != null);
        java.util.ArrayList<View> cards = new java.util.ArrayList<>();
        dialog().getWindow().getDecorView().findViewsWithText(cards, "preview", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(2, cards.size());
        dialog().dismiss();

        // The package name is read from the saved APK itself and then installed, so the row offers
        // Open and Uninstall for that package.
        PackageInfo shortcut = packages.getPackageArchiveInfo(
                new File(Store.directory(app, "apks"), entry.getString("file")).getPath(), 0);
        install(shortcut.packageName, "Kodi", true);
        shadowOf(activity).clearNextStartedActivities();
        row.performClick();
        choose("Open installed app / shortcut");
        assertEquals(shortcut.packageName, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        row.performClick();
        choose("Uninstall shortcut");
        // Uninstalling is expected to start an activity whose data is "package:" plus the
        // shortcut's package.
        assertEquals("package:" + shortcut.packageName, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void exportsRebuildsDownloadsAgainAndDeletesAnEntry() throws Exception {
        JSONObject entry = buildShortcut("Kodi", "org.xbmc.kodi");
        File apk = new File(Store.directory(app, "apks"), entry.getString("file"));
        String tag = "id:" + entry.getString("id");
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        choose("Export APK to device / USB");
        File exported = File.createTempFile("export", ".apk");
        pick(exported);
        // The export is written in the background, so the test waits until the picked file is as
        // long as the saved APK.
        await(() -> exported.length() == apk.length());

        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        choose("Rebuild shortcut");
        assertTrue(shows("TV TOOLKIT  /  BUILDER"));
        assertEquals("Kodi", fields(activity.getWindow().getDecorView()).get(0).getText().toString());
        // Rebuilding fills the Builder and copies the entry's logo into the draft directory as
        // logo.png.
        assertEquals("logo.png", Store.read(app, "draft").getString("logo"));
        assertTrue(new File(Store.directory(app, "draft"), "logo.png").isFile());

        click("Library");
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        choose("Download again");
        press(AlertDialog.BUTTON_POSITIVE);
        // Download again adds a second entry at index 0 with the same sha256 as the built one.
        runJob();
        assertEquals(2, library().length());
        assertEquals(entry.getString("sha256"), library().getJSONObject(0).getString("sha256"));

        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        choose("Delete saved APK & history");
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting removes the APK and its logo artwork but keeps the entry that was downloaded
        // again.
        assertFalse(apk.exists());
        assertFalse(new File(Store.directory(app, "artwork"), entry.getString("logoFile")).exists());
        assertEquals(1, library().length());
        activity.getWindow().getDecorView().findViewWithTag("id:" + library().getJSONObject(0).getString("id")).performClick();
        choose("Rebuild shortcut");
        // The remaining entry is the downloaded one, and rebuilding it is expected to fail with a
        // dialog.
        assertEquals("Couldn't rebuild the shortcut", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void sideloadsFromALinkAndFromTheDevice() throws Exception {
        // The built entry's own download link is used as the sideload URL.
        String link = buildShortcut("Kodi", "org.xbmc.kodi").getString("download");
        click("Sideload");
        click("Enter APK URL");
        answer(link);
        assertEquals("Download Downloaded APK?", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        runJob();
        JSONObject downloaded = library().getJSONObject(0);
        assertEquals("download", downloaded.getString("kind"));
        assertEquals(link, downloaded.getString("download"));
        // The downloaded entry keeps its link and reads its package from the APK, the same
        // generated package as the build.
        assertEquals("de.eye_interactive.atvl.org_xbmc_kodi", downloaded.getString("package"));

        click("Sideload");
        click("Import an APK from device / USB");
        pick(updateApk());
        await(() -> shows("TV TOOLKIT  /  LIBRARY"));
        JSONObject imported = library().getJSONObject(0);
        assertEquals("import", imported.getString("kind"));
        // The update APK carries this app's own package and versionCode 2, and the imported entry
        // records both.
        assertEquals(app.getPackageName(), imported.getString("package"));
        assertEquals(2, imported.getLong("versionCode"));

        // A library file that can't be read stays as it is, and the import fails.
        File stored = new File(app.getFilesDir(), "library.json");
        Files.write(stored.toPath(), "{\"items\": [".getBytes());
        click("Sideload");
        click("Import an APK from device / USB");
        pick(updateApk());
        await(() -> "Couldn't import the APK".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals("{\"items\": [", new String(Files.readAllBytes(stored.toPath())));
    }

    @Test
    public void updatesTheAppThroughTheSystemInstaller() throws Exception {
        // The update check is expected to announce 1.0.1, download it as a job and leave a job
        // record marked ready, which AppUpdate.parse reads back.
        start();
        click("Settings");
        click("Check for updates");
        await(() -> shows("ATV Launcher 1.0.1 is available."));
        click("Update to 1.0.1");
        runJob();
        assertTrue(Store.read(app, AppUpdate.JOB).getBoolean("ready"));
        UpdateRelease release = AppUpdate.parse(Store.read(app, AppUpdate.JOB));
        await(() -> shows("Install update"));
        click("Install update");
        // Without install permission the app first asks for it and opens the unknown-sources
        // settings for its own package.
        assertEquals("Allow ATV Launcher to install the update", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clearNextStartedActivities();
        shadowOf(packages).setCanRequestPackageInstalls(true);
        // With permission granted and systemInstaller in place, the install intent is expected to
        // target com.android.packageinstaller with ApkProvider.updateUri of the cached update.
        systemInstaller();
        click("Install update");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("com.android.packageinstaller", installer.getComponent().getPackageName());
        assertEquals(ApkProvider.updateUri(AppUpdate.file(app, release)), installer.getData());
    }

    @Test
    public void settingsOpenInstallPermissionDeleteApksImportAndHelp() throws Exception {
        JSONObject entry = buildShortcut("Kodi", "org.xbmc.kodi");
        click("Settings");
        click("Allow installing unknown apps");
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        // The permission screen is opened for this app's own package through a "package:" data
        // URI.
        assertEquals("package:" + app.getPackageName(), permission.getDataString());

        click("Delete all APKs saved by this app");
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting all APKs removes the files but keeps the history: the toast counts one file and
        // the library still has one entry.
        assertEquals("Deleted 1 saved APK files.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Store.directory(app, "apks"), entry.getString("file")).exists());
        assertEquals(1, library().length());

        click("Help & compatibility");
        assertEquals("Good to know", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        // The Settings entry for importing a local APK is expected to lead to the Sideload page.
        click("Import local APK");
        assertTrue(shows("TV TOOLKIT  /  SIDELOAD"));
    }

    @Test
    public void cancelsADownloadFromTheNotification() throws Exception {
        pages.put("/slow.apk", bytes(updateApk()));
        // The latch is counted down and cleared in finally, so whatever waits on it is released
        // even when an assertion fails, and later tests see no latch.
        hold = new CountDownLatch(1);
        try {
            start();
            click("Sideload");
            click("Enter APK URL");
            answer("https://builder.example:8443/slow.apk");
            press(AlertDialog.BUTTON_POSITIVE);
            startJob();
            await(() -> WorkService.status.contains("%"));
            // Progress notification 7 is expected to open the Library page, and its first action
            // to carry the "cancel" intent, which is handed straight to the service.
            Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
            assertEquals("Library", shadowOf(progress.contentIntent).getSavedIntent().getStringExtra("page"));
            Intent cancel = shadowOf(progress.actions[0].actionIntent).getSavedIntent();
            assertEquals("cancel", cancel.getAction());
            service.withIntent(cancel).startCommand(0, 2);
        } finally {
            hold.countDown();
            hold = null;
        }
        await(() -> !WorkService.busy);
        // After the cancel the job message begins with "Cancelled.", no entry is added and the
        // apks directory is empty.
        assertTrue(Store.read(app, "job").getString("message").startsWith("Cancelled."));
        assertEquals(0, library().length());
        assertEquals(0, Store.directory(app, "apks").list().length);
    }

    @Test
    public void servesSavedAndUpdateApksReadOnly() throws Exception {
        File update = updateApk();
        File saved = new File(Store.directory(app, "apks"), "a.apk");
        // A copy is kept as a saved APK and another as a cached update file named in the
        // atv-update-….apk form, so both URI kinds are served.
        File cached = AppUpdate.cachedFile(app, "atv-update-" + "0".repeat(64) + ".apk");
        Files.copy(update.toPath(), saved.toPath());
        Files.copy(update.toPath(), cached.toPath());
        // The provider is registered under the authority that the URIs from ApkProvider are
        // expected to use.
        Robolectric.setupContentProvider(ApkProvider.class, "de.cydedex.atvlauncher.apks");
        ContentResolver resolver = app.getContentResolver();
        for (File file : new File[]{saved, cached}) {
            Uri uri = file == saved ? ApkProvider.uri(file) : ApkProvider.updateUri(file);
            try (InputStream input = resolver.openInputStream(uri)) {
                assertArrayEquals(bytes(update), input.readAllBytes());
            }
            assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
            // The query is expected to give the file name in column 0 and the size in bytes in
            // column 1.
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals(file.getName(), cursor.getString(0));
                assertEquals(update.length(), cursor.getLong(1));
            }
        }
    }
}
