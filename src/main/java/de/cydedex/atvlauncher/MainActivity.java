/*
 * Runs a single-activity Android TV app for building launcher shortcuts, browsing installed apps,
 * sideloading APKs and updating itself. Each page switch goes through navigate, which tears down
 * and rebuilds the whole view tree. The page builders register per-page refresh Runnables that
 * navigate clears again, and async results are dropped when the captured renderGeneration no
 * longer matches or the activity is destroyed. The shortcut form lives in the draft JSONObject,
 * which is persisted through Store on pause, navigation and state save. Builds, downloads and
 * update downloads run as WorkService foreground jobs, and a ticker polls their shared static
 * status every 800 ms to refresh the status line, Library and update panel.
 */
package de.cydedex.atvlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "PMD.AvoidUncheckedExceptionsInSignatures"})
public final class MainActivity extends Activity {

    // Page names in rail order. validPage maps any other string to Home, and navigate's switch
    // keys on these exact spellings.
    private static final String[] PAGES = {
            "Home", "Apps", "Builder", "Library", "Sideload", "Settings"};

    // Request codes for startActivityForResult, each matched in onActivityResult. INSTALL and
    // UPDATE_INSTALL are handled before the result-code check, so their cancellations are still
    // reported.
    private static final int IMAGE_PICK = 41;
    private static final int APK_PICK = 42;
    private static final int EXPORT_APK = 43;
    private static final int INSTALL = 44;
    private static final int UPDATE_INSTALL = 45;

    // Two worker threads for package queries, file copies and network reads. Results come back
    // through runOnUiThread, and onDestroy shuts the pool down; tasks already submitted still run
    // to completion.
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    // Main-thread handler that carries the status ticker and the deferred install posted from
    // onResume. onDestroy clears everything queued on it.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Root row holding the rail and the main column. It is recreated and set as the content view
    // on every navigate.
    private LinearLayout body;
    private LinearLayout rail;
    // Column that receives the current page's views. It stays null when onCreate stops early on a
    // non-TV device, and onNewIntent, onResume and onBackPressed test it to know whether any UI
    // was built.
    private LinearLayout content;
    // Top-right status text. The ticker rewrites it only when the WorkService status string
    // differs.
    private TextView jobText;
    // True between onResume and onPause. It gates the first app scan, the up-to-date toast and the
    // install step after verifying an update.
    private boolean resumed;
    // versionName of this package, compared through UpdateRelease.newerThan. It stays empty if the
    // package lookup fails.
    private String installedVersion = "";
    // Newer release found by the last check, or a fully downloaded one restored from the
    // update_job record; null means no update to offer.
    private UpdateRelease updateRelease;
    // Set while a background update check runs. A second checkForUpdate call returns early instead
    // of starting a parallel check.
    private boolean checkingUpdate;
    // Set while a downloaded update APK is verified. It blocks both new checks and further clicks
    // on the update button.
    private boolean verifyingUpdate;
    // Message from the last failed check; when it is non-empty, the update panel shows it instead
    // of release information.
    private String updateCheckError = "";
    // Remembers that the user asked for a check, so the toast still appears when that request
    // joined a check that was already running.
    private boolean notifyIfUpToDate;
    // elapsedRealtime at the start of the last check, or -1 if none has run since the activity was
    // created. Home uses it to throttle automatic checks to one every five minutes.
    private long lastUpdateCheck = -1L;
    // Rebinds the update panel text and buttons of the current page. It is null on pages without
    // that panel, so refreshUpdates then does nothing.
    private Runnable updateControls;
    private String page = "Home";
    // Which artwork ("logo" or "banner") the pending image picker result belongs to. It is kept in
    // the saved state because the picker can outlive this activity instance.
    private String imageRole = "logo";
    // File name inside the apks directory that is waiting for install permission. It is mirrored
    // in preferences so the queue survives process death, and onResume installs it once permission
    // is granted.
    private String pendingInstall = "";
    // APK file name chosen for export. EXPORT_APK reads it when the document picker returns, so it
    // is also kept in the saved state.
    private String exportFile = "";
    // Id of a started job whose successful result should take focus in Library when it appears. An
    // empty string means no such job.
    private String pendingLibraryFocus = "";
    // Builder form fields. They are non-null only while the Builder page is shown, and saveDraft
    // and showBuilderDraft use nameInput to detect that page.
    private EditText nameInput;
    private EditText packageInput;
    private EditText intentInput;
    private CheckBox gameInput;
    private CheckBox uniqueInput;
    private CheckBox cacheInput;
    // Current shortcut form: name, package, intent, category, flags, banner colour and artwork
    // file names in the draft directory. Boolean flags are stored as the strings "true" and
    // "false".
    private JSONObject draft = new JSONObject();
    // Per-page callbacks set by the page builders and cleared by navigate, so a closure never
    // touches views of a page that is gone.
    private Runnable refreshBuilderArtwork;
    private Runnable refreshInstalledApps;
    private Runnable refreshLibrary;
    private LinearLayout libraryRows;
    // Launchable source apps from the latest completed scan, sorted by label.
    private List<ApplicationInfo> appCache = new ArrayList<>();
    // When true, the Apps list also shows TV apps and apps that already have an installed
    // shortcut.
    private boolean showAllApps;
    // Incremented by every navigate. Async work captures the value and discards its result when it
    // no longer matches, because the views it would fill were replaced.
    private int renderGeneration;
    // Last WorkService.stateVersion the ticker acted on. A different value triggers one refresh of
    // the update panel and Library.
    private long lastStateVersion;

    // Runs a throwing action and turns any exception into an error dialog. The text comes from
    // ActionError.messageFor, which also receives the recovery hint.
    private void attempt(String title, String recovery, Checked action) {
        try {
            action.run();
        } catch (Exception exception) {
            actionError(title, recovery, exception);
        }
    }

    private void actionError(String title, String recovery, Exception exception) {
        error(title, ActionError.messageFor(exception, recovery));
    }

    // Skipped while finishing or destroyed, because a dialog cannot be attached to a window that
    // is going away; late async failures are silently dropped.
    private void error(String title, String message) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    private void info(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Got it", null)
                .show();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Same "settings" preference file that clearLegacyData edits. It holds the pendingInstall
    // queue.
    private SharedPreferences prefs() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    // Rethrows JSONException unchecked so lambdas and non-throwing methods can write into JSON
    // objects; JSONObject.put throws for a null key or a non-finite number.
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On a non-TV device only a blocking dialog is shown, and Close finishes the activity.
        if (!WorkService.isTv(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Android TV only")
                    .setMessage("ATV Launcher requires Android TV or Google TV running "
                            + "Android 11 or later. Phones and tablets are not supported.")
                    .setCancelable(false)
                    .setPositiveButton("Close", (dialog, which) -> finish())
                    .show();
            // Returning here leaves content null, so onResume skips the pending install and
            // onBackPressed simply finishes.
            return;
        }
        // Runs on every creation; removing keys that are already absent does nothing.
        clearLegacyData(this);
        try {
            installedVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // The package is part of the running activity context.
        }
        // Draft from the previous session, or whatever Store.read returns when none was saved.
        draft = Store.read(this, "draft");
        // These values only matter across recreation, so they come from the instance state rather
        // than from preferences.
        if (saved != null) {
            imageRole = saved.getString("imageRole", "logo");
            exportFile = saved.getString("exportFile", "");
            pendingLibraryFocus = saved.getString("pendingLibraryFocus", "");
        }
        // Read from preferences, not the bundle, so a queued install survives process death as
        // well as rotation.
        pendingInstall = prefs().getString("pendingInstall", "");
        JSONObject pending = Store.read(this, "job");
        // A job record still marked running while no WorkService job is busy belongs to a process
        // that is gone. It is rewritten as failed with the same id, so Library shows why it
        // stopped. Example: {id:"a1", running:true} becomes {id:"a1", success:false, message:"The
        // previous job was interrupted…"}.
        if (pending.optBoolean("running") && !WorkService.busy) {
            attempt("Couldn't restore job status",
                    "Check Library before retrying the interrupted job.",
                    () -> Store.write(this, "job", new JSONObject()
                            .put("id", pending.optString("id"))
                            .put("success", false)
                            .put("message", "The previous job was interrupted. Check Library before "
                                    + "retrying; a server build may already have finished.")));
        }
        // Saved state wins over the launching intent's page extra; either may be null, which falls
        // back to Home on the next line.
        String saved_page = saved != null ? saved.getString("page", "Home")
                : getIntent().getStringExtra("page");
        navigate(saved_page != null ? saved_page : "Home");
        // Restores the focused Library row by its key tag, unless the page already placed focus in
        // the rows, for instance on a just-completed build.
        if (saved != null && libraryRows != null && !libraryRows.hasFocus()
                && saved.containsKey("libraryFocus")) {
            View focused = libraryRows.findViewWithTag(saved.getString("libraryFocus"));
            if (focused != null) focused.requestFocus();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent rather than the one that created
        // the activity.
        setIntent(intent);
        // Navigates only when the UI exists; on a non-TV device content is null and the blocking
        // dialog stays.
        if (content != null) {
            navigate(intent.getStringExtra("page") == null ? "Home"
                    : intent.getStringExtra("page"));
        }
    }

    // Self-reposting poll of WorkService's static state. It runs while resumed, and onPause and
    // onDestroy remove it.
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            String status = WorkService.busy ? "●  " + WorkService.status : "●  READY TO BUILD";
            // Writes the text only when it changed, so an unchanged status does not reset the
            // TextView every tick.
            if (jobText != null && !status.contentEquals(jobText.getText())) {
                jobText.setText(status);
            }
            // One refresh per state change rather than per tick keeps Library and the update panel
            // from redrawing every 800 ms.
            if (lastStateVersion != WorkService.stateVersion) {
                lastStateVersion = WorkService.stateVersion;
                refreshUpdates();
                if (refreshLibrary != null) refreshLibrary.run();
            }
            handler.postDelayed(this, 800);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Removing before posting keeps a single ticker chain even if onResume runs twice without
        // an onPause in between.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        refreshUpdates();
        // A queued APK is installed only after the user has granted install permission in Settings
        // and returned. Otherwise the visible page rechecks installed packages, which may have
        // changed while another app was in front.
        if (content != null && !pendingInstall.isEmpty()
                && getPackageManager().canRequestPackageInstalls()) {
            // The queue is cleared before the install is posted, so a second resume cannot start
            // the same install twice.
            String file = pendingInstall;
            pendingInstall = "";
            prefs().edit().remove("pendingInstall").apply();
            // Posted to the handler so the installer launch runs after onResume returns; failures
            // go through attempt.
            handler.post(() -> attempt("Couldn't install the APK",
                    "Try Review & install APK again from Library.",
                    () -> install(new File(Store.directory(this, "apks"), file))));
        } else if (refreshInstalledApps != null) {
            refreshInstalledApps.run();
        } else if (refreshLibrary != null) {
            refreshLibrary.run();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so async callbacks arriving during or after the pause see the activity as
        // not resumed.
        resumed = false;
        // Persists unsaved form edits, since the process may be killed while paused.
        saveDraft();
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every callback and message, including the ticker and any posted
        // install.
        handler.removeCallbacksAndMessages(null);
        io.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putString("page", page);
        state.putString("imageRole", imageRole);
        state.putString("exportFile", exportFile);
        state.putString("pendingLibraryFocus", pendingLibraryFocus);
        // Library rows carry their entry key as a String tag, and onCreate looks that tag up again
        // to restore focus.
        View focused = libraryRows == null ? null : libraryRows.findFocus();
        if (focused != null && focused.getTag() instanceof String) {
            state.putString("libraryFocus", (String) focused.getTag());
        }
        saveDraft();
        super.onSaveInstanceState(state);
    }

    // Copies the Builder fields into draft only when the form exists, then writes the draft. Write
    // failures are ignored because this runs from lifecycle callbacks, where a dialog would not
    // help.
    private void saveDraft() {
        if (nameInput != null) {
            put(draft, "app_name", nameInput.getText().toString().trim());
            put(draft, "app_package", packageInput.getText().toString().trim());
            put(draft, "app_intent", intentInput.getText().toString().trim());
            put(draft, "app_category", gameInput.isChecked() ? "games" : "apps");
            put(draft, "unique", uniqueInput.isChecked() ? "true" : "false");
            put(draft, "no_cache", cacheInput.isChecked() ? "true" : "false");
        }
        try {
            Store.write(this, "draft", draft);
        } catch (Exception ignored) {
            // Best effort only.
        }
    }

    // Static so it can run with any Context. It drops two preference keys and the catalog store
    // entry that the app no longer reads.
    static void clearLegacyData(Context context) {
        // Removes preferences and stored data that are no longer used.
        context.getSharedPreferences("settings", MODE_PRIVATE).edit()
                .remove("repository").remove("autoUpdates").apply();
        Store.delete(context, "catalog");
    }

    // Exact, case-sensitive match against PAGES. Null or unknown input yields Home, e.g. "library"
    // becomes "Home".
    static String validPage(String saved) {
        for (String knownPage : PAGES) if (knownPage.equals(saved)) return knownPage;
        return "Home";
    }

    // Rebuilds the whole screen for a page. The draft is saved while the old form fields still
    // exist, all per-page references are dropped, the generation is bumped, the rail and status
    // row are recreated, and the page builder fills content.
    private void navigate(String target) {
        // Must run before the field references are nulled, or edits typed on the Builder page
        // would be lost when leaving it.
        saveDraft();
        nameInput = null;
        packageInput = null;
        intentInput = null;
        refreshBuilderArtwork = null;
        refreshInstalledApps = null;
        refreshLibrary = null;
        libraryRows = null;
        updateControls = null;
        // Any async result captured with the old generation is ignored from here on.
        renderGeneration++;
        page = validPage(target);
        // Re-applied on each rebuild so the system bars stay hidden in immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        body = Ui.row(this);
        body.setBackgroundColor(Ui.BG);
        body.setPadding(Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 20));
        setContentView(body);

        rail = Ui.column(this);
        rail.setPadding(0, Ui.dp(this, 4), Ui.dp(this, 18), 0);
        // The rail has a fixed 168 dp width; the main column below takes the remaining width
        // through weight 1.
        body.addView(rail, new LinearLayout.LayoutParams(
                Ui.dp(this, 168), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout brandRow = Ui.brand(this);
        rail.addView(brandRow);
        Ui.gap(rail, 8);
        rail.addView(Ui.brandSubtitle(this, brandRow));
        Ui.gap(rail, 25);
        Button selected = null;
        for (String item : PAGES) {
            // Each lambda captures its own page name; the selected page's button is highlighted
            // and remembered for focus.
            Button button = Ui.navigationButton(this, item, item.equals(page), () -> navigate(item));
            button.setTextSize(13);
            button.setMinHeight(Ui.dp(this, 38));
            button.setMinimumHeight(Ui.dp(this, 38));
            button.setPadding(Ui.dp(this, 14), Ui.dp(this, 7),
                    Ui.dp(this, 12), Ui.dp(this, 7));
            rail.addView(button);
            if (item.equals(page)) selected = button;
        }

        LinearLayout main = Ui.column(this);
        main.setPadding(Ui.dp(this, 18), 0, 0, 0);
        body.addView(main, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        LinearLayout status = Ui.row(this);
        status.setGravity(Gravity.CENTER_VERTICAL);
        TextView crumb = Ui.text(this,
                "TV TOOLKIT  /  " + page.toUpperCase(Locale.ROOT), 10, Ui.MUTED);
        crumb.setLetterSpacing(0.14f);
        status.addView(crumb, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Shows the job status at once instead of waiting up to 800 ms for the first tick.
        jobText = Ui.text(this, WorkService.busy ? WorkService.status : "●  READY TO BUILD",
                10, Ui.ACCENT);
        jobText.setMaxLines(1);
        jobText.setMaxWidth(Ui.dp(this, 340));
        status.addView(jobText);
        main.addView(status);
        Ui.gap(main, 16);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        content = Ui.column(this);
        content.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 8), Ui.dp(this, 16));
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view all space below the status row.
        main.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        switch (page) {
            case "Apps":
                apps();
                break;
            case "Builder":
                builder();
                break;
            case "Library":
                library();
                break;
            case "Sideload":
                sideload();
                break;
            case "Settings":
                settings();
                break;
            default:
                home();
                break;
        }
        // Focus goes to the current page's rail button unless a page builder already focused a
        // Library row.
        if (selected != null && (libraryRows == null || !libraryRows.hasFocus())) {
            selected.requestFocus();
        }
        // Auto-checks on Home when no check has run yet or at least 300,000 ms have passed.
        // Example: a check at 1,000,000 ms elapsed skips a Home visit at 1,200,000 and runs at
        // 1,300,000. It is non-interactive, so no toast unless one was requested.
        if ("Home".equals(page) && (lastUpdateCheck < 0L
                || SystemClock.elapsedRealtime() - lastUpdateCheck >= 5 * 60_000L)) {
            checkForUpdate(false);
        }
    }

    private void heading(String title, String subtitle) {
        content.addView(Ui.title(this, title, 30));
        Ui.gap(content, 6);
        Ui.paragraph(content, subtitle);
    }

    private void action(LinearLayout parent, String text, Runnable callback) {
        parent.addView(Ui.button(this, text, false, callback));
    }

    // Adds a bordered column with a 12 dp bottom margin to the parent and returns it for the
    // caller to fill.
    private LinearLayout panel(LinearLayout parent) {
        LinearLayout panel = Ui.column(this);
        panel.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16));
        panel.setBackground(Ui.shape(Ui.SURFACE, Ui.BORDER));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Ui.dp(this, 12);
        parent.addView(panel, params);
        return panel;
    }

    private void home() {
        heading("Every app deserves a place.",
                "Bring sideloaded apps, websites and deep links to your TV home screen.");
        LinearLayout hero = Ui.row(this);
        LinearLayout copy = Ui.column(this);
        copy.setPadding(0, 0, Ui.dp(this, 22), 0);
        hero.addView(copy, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView kicker = Ui.text(this, "MADE FOR THE BIG SCREEN", 10, Ui.ACCENT);
        kicker.setLetterSpacing(0.16f);
        copy.addView(kicker);
        Ui.gap(copy, 12);
        copy.addView(Ui.title(this, "Your apps.\nFront and center.", 32));
        Ui.gap(copy, 10);
        Ui.paragraph(copy, "Choose an installed app. Make it yours.\n"
                + "Build a tiny launcher, without changing the original app.");

        LinearLayout update = Ui.column(this);
        hero.addView(update, new LinearLayout.LayoutParams(Ui.dp(this, 230),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Compact variant without a check button; Home relies on the automatic check above.
        addUpdateControls(update, false);
        content.addView(hero);

        LinearLayout row = Ui.row(this);
        LinearLayout actions = Ui.column(this);
        actions.setPadding(0, 0, Ui.dp(this, 22), 0);
        row.addView(actions, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(Ui.button(this, "＋  Choose an app", true, () -> navigate("Apps")));
        actions.addView(Ui.iconButton(this, "Create a custom shortcut", R.drawable.ic_templates,
                this::templates));
        BannerView preview = new BannerView(this, "YOUR NEXT\nFAVORITE APP");
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                Ui.dp(this, 230), -1);
        previewParams.topMargin = Ui.dp(this, 4);
        previewParams.bottomMargin = Ui.dp(this, 6);
        row.addView(preview, previewParams);
        content.addView(row);
        Ui.gap(content, 12);
        content.addView(Ui.quickStartCard(this));

        // The last job's message links to Library; it is shown only when a message was stored.
        JSONObject last = Store.read(this, "job");
        if (!last.optString("message").isEmpty()) {
            action(content, "Last job: " + last.optString("message"), () -> navigate("Library"));
        }
    }

    // Builds the Apps page. Views are created at once, but the list is drawn only after a
    // background scan fills appCache, and later filter toggles or search edits redraw from that
    // cache without rescanning.
    private void apps() {
        heading("Find the apps missing from home.",
                "Select an app to launch it, manage it, or create a TV shortcut using its existing icon.");
        LinearLayout filterRow = Ui.row(this);
        Button filter = Ui.button(this, showAllApps
                ? "Showing all launchable apps" : "Showing apps without TV shortcuts", false,
                () -> {});
        LinearLayout.LayoutParams filterParams =
                (LinearLayout.LayoutParams) filter.getLayoutParams();
        filterParams.width = 0;
        filterParams.weight = 1;
        filterRow.addView(filter, filterParams);
        content.addView(filterRow);
        Ui.gap(content, 16);
        EditText search = Ui.input(content, "Search installed apps", "", "Name or package", 100);
        LinearLayout apps = Ui.column(this);
        content.addView(apps);
        apps.addView(Ui.text(this, "Reading installed applications…", 14, Ui.MUTED));
        // Captured so a scan finishing after the user left this page does not draw into detached
        // views.
        int generation = renderGeneration;
        // Single-element arrays let the lambdas update these values. The counter numbers each
        // scan, and only the newest is applied: if scans 1 and 2 overlap and 1 finishes last, its
        // result is dropped.
        int[] cacheRequest = {0};
        // Keeps the loading text in place until the first scan has finished, even if the user
        // types into search before then.
        boolean[] cacheReady = {false};
        Runnable rebuild = () -> {
            // Both the page and the data must be current, otherwise drawing is skipped.
            if (generation != renderGeneration || !cacheReady[0]) return;
            drawApps(apps, filter, search.getText().toString());
        };
        filter.setOnClickListener(view -> {
            showAllApps = !showAllApps;
            filter.setText(showAllApps
                    ? "Showing all launchable apps" : "Showing apps without TV shortcuts");
            rebuild.run();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                // No pre-change state is required.
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Redraws on every keystroke from the live field text; the cached list makes this
                // a filtering pass, not a rescan.
                rebuild.run();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The complete state is read from the live field when rebuilding.
            }
        });
        refreshInstalledApps = () -> {
            int request = ++cacheRequest[0];
            io.execute(() -> {
                // The package scan runs on a worker thread; label loading for the sort is
                // included.
                List<ApplicationInfo> loaded = installedSourceApps();
                runOnUiThread(() -> {
                    // The result is applied only if it belongs to the current page render and is
                    // the latest scan request.
                    if (generation != renderGeneration || request != cacheRequest[0]
                            || isDestroyed()) return;
                    appCache = loaded;
                    cacheReady[0] = true;
                    rebuild.run();
                });
            });
        };
        // When the page is built before onResume, as on first creation, the scan is left to
        // onResume, which calls this callback.
        if (resumed) refreshInstalledApps.run();
    }

    // Returns apps accepted by Rules.isSourceAppPackage that have a regular or a Leanback launch
    // intent, sorted by label ignoring case. It is used from worker threads, and the comparator
    // loads labels again for each comparison.
    private List<ApplicationInfo> installedSourceApps() {
        PackageManager manager = getPackageManager();
        List<ApplicationInfo> parsed = new ArrayList<>();
        for (ApplicationInfo app : manager.getInstalledApplications(0)) {
            if (Rules.isSourceAppPackage(app.packageName, getPackageName())
                    && (manager.getLaunchIntentForPackage(app.packageName) != null
                    || manager.getLeanbackLaunchIntentForPackage(app.packageName) != null)) {
                parsed.add(app);
            }
        }
        parsed.sort((left, right) -> label(left).compareToIgnoreCase(label(right)));
        return parsed;
    }

    private String label(ApplicationInfo app) {
        return app.loadLabel(getPackageManager()).toString();
    }

    // Collects the target packages of Library entries whose generated launcher package is
    // currently installed. The Apps filter hides those targets, because they already have a
    // shortcut.
    private Set<String> shortcutTargets() {
        Set<String> result = new HashSet<>();
        JSONArray apks = Store.read(this, "library").optJSONArray("items");
        if (apks != null) {
            for (int index = 0; index < apks.length(); index++) {
                JSONObject item = apks.optJSONObject(index);
                if (item != null && installed(item.optString("package"))) {
                    result.add(item.optString("target"));
                }
            }
        }
        return result;
    }

    // Filters appCache and draws one row per visible app. Rows are updated in place when the same
    // packages appear in the same order, so focus is kept. Otherwise the list is rebuilt and focus
    // is restored by package name or by nearest position.
    private void drawApps(LinearLayout apps, Button filter, String query) {
        // With showAllApps the library is not read at all.
        Set<String> shortcuts = showAllApps ? Collections.emptySet() : shortcutTargets();
        String needle = query.toLowerCase(Locale.ROOT);
        List<ApplicationInfo> visibleApps = new ArrayList<>();
        List<String> visibleLabels = new ArrayList<>();
        for (ApplicationInfo app : appCache) {
            boolean tv = getPackageManager()
                    .getLeanbackLaunchIntentForPackage(app.packageName) != null;
            // The default view hides apps with a Leanback launcher and apps that already have an
            // installed shortcut.
            if (!showAllApps && (tv || shortcuts.contains(app.packageName))) continue;
            String appLabel = label(app);
            // Matches a substring of label and package in lower case, so an empty query keeps
            // every app. Example: query "XBMC" matches label "Kodi" with package "org.xbmc.kodi".
            String haystack = (appLabel + " " + app.packageName).toLowerCase(Locale.ROOT);
            if (!haystack.contains(needle)) continue;
            visibleApps.add(app);
            visibleLabels.add(appLabel + "\n" + app.packageName + (tv ? "  • TV" : ""));
        }
        // Rows can be reused only if the count and every row's package tag match the new list in
        // order.
        boolean reusable = apps.getChildCount() == visibleApps.size();
        for (int index = 0; reusable && index < visibleApps.size(); index++) {
            reusable = visibleApps.get(index).packageName.equals(apps.getChildAt(index).getTag());
        }
        // Focus sits on a row's button, so the parent row's index and tag identify the focused
        // app.
        View focused = apps.findFocus();
        int focusedIndex = focused == null || !(focused.getParent() instanceof View)
                ? -1 : apps.indexOfChild((View) focused.getParent());
        Object focusedPackage = focusedIndex < 0 ? null : apps.getChildAt(focusedIndex).getTag();
        // With reuse, existing rows keep their views and focus; without it, everything is removed
        // and recreated below.
        if (!reusable) apps.removeAllViews();
        Button focusedButton = null;
        for (int index = 0; index < visibleApps.size(); index++) {
            ApplicationInfo app = visibleApps.get(index);
            ImageView icon;
            Button button;
            if (reusable) {
                // Child 0 is the icon and child 1 the button, matching the construction in the
                // branch below.
                LinearLayout row = (LinearLayout) apps.getChildAt(index);
                icon = (ImageView) row.getChildAt(0);
                button = (Button) row.getChildAt(1);
            } else {
                LinearLayout row = Ui.row(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // The package tag is what the reuse check and focus restore compare against.
                row.setTag(app.packageName);
                icon = new ImageView(this);
                row.addView(icon, new LinearLayout.LayoutParams(
                        Ui.dp(this, 38), Ui.dp(this, 38)));
                button = Ui.button(this, "", false, () -> {});
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) button.getLayoutParams();
                params.width = 0;
                params.weight = 1;
                params.leftMargin = Ui.dp(this, 12);
                row.addView(button, params);
                apps.addView(row);
            }
            icon.setImageDrawable(app.loadIcon(getPackageManager()));
            String rowLabel = visibleLabels.get(index);
            // Text is set only when it differs, so reused rows are not rewritten.
            if (!rowLabel.contentEquals(button.getText())) button.setText(rowLabel);
            // Rebound on every draw so a reused row opens the ApplicationInfo of the current scan.
            button.setOnClickListener(view -> appDetails(app));
            if (app.packageName.equals(focusedPackage)) focusedButton = button;
        }
        if (visibleApps.isEmpty()) {
            Ui.paragraph(apps, "No matching apps. Switch to all apps, or sideload the original APK first.");
        }
        // Focus is restored only after a rebuild that removed the focused row. The same package
        // gets it back if still listed; otherwise the row at the old index clamped to the last
        // one, or the filter button when nothing is listed. Example: focus at index 5, now 3 rows,
        // so index 2.
        if (!reusable && focusedIndex >= 0) {
            if (focusedButton == null) {
                focusedButton = visibleApps.isEmpty() ? filter : (Button)
                        ((LinearLayout) apps.getChildAt(Math.min(
                                focusedIndex, visibleApps.size() - 1))).getChildAt(1);
            }
            focusedButton.requestFocus();
        }
    }

    // The item positions in the click handler follow the order of the options array, so both must
    // change together.
    private void appDetails(ApplicationInfo app) {
        String[] options = {"Create TV shortcut", "Quick build with this icon", "Open app",
                "App info", "Uninstall app"};
        new AlertDialog.Builder(this)
                .setTitle(label(app))
                .setItems(options, (dialog, item) -> {
                    if (item == 0) selectAppForBuilder(app, false);
                    else if (item == 1) selectAppForBuilder(app, true);
                    else if (item == 2) launchPackage(app.packageName, false);
                    else if (item == 3) openInstalledAppInfo(app.packageName);
                    else if (item == 4) uninstall(app.packageName, false);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // With build true the app is loaded into the draft and submitBuild runs at once; submitBuild
    // still validates and asks for confirmation.
    private void selectAppForBuilder(ApplicationInfo app, boolean build) {
        attempt("Couldn't use the selected app",
                "ATV Launcher couldn't prepare this app's icon. Check the TV's free storage and try again.",
                () -> {
                    selectApp(app);
                    if (build) submitBuild();
                });
    }

    // Replaces the whole draft with a fresh one for the app, so any intent, artwork, banner colour
    // and flags from the previous draft are dropped. The app's icon is saved as the logo, then the
    // Builder shows it.
    private void selectApp(ApplicationInfo app) throws Exception {
        if (WorkService.busy) {
            throw new ActionError("Wait for the current job to finish before choosing another app.");
        }
        JSONObject selected = new JSONObject();
        put(selected, "app_name", Rules.limitShortcutName(label(app)));
        put(selected, "app_package", app.packageName);
        // Counts as a game when either the legacy game flag or the game category is set.
        put(selected, "app_category", (app.flags & ApplicationInfo.FLAG_IS_GAME) != 0
                || app.category == ApplicationInfo.CATEGORY_GAME ? "games" : "apps");
        useInstalledAppIcon(this, selected);
        draft = selected;
        showBuilderDraft();
    }

    // If the Builder is not shown, navigating there lets builder() read the new draft. Otherwise
    // the fields are filled from draft before artworkChanged, whose saveDraft reads them back, so
    // the two stay equal.
    private void showBuilderDraft() {
        if (nameInput == null) {
            navigate("Builder");
            return;
        }
        nameInput.setText(draft.optString("app_name"));
        packageInput.setText(draft.optString("app_package"));
        intentInput.setText(draft.optString("app_intent"));
        gameInput.setChecked("games".equals(draft.optString("app_category")));
        uniqueInput.setChecked("true".equals(draft.optString("unique")));
        cacheInput.setChecked("true".equals(draft.optString("no_cache")));
        artworkChanged();
    }

    // Lists source apps in a dialog. The scan and labels run on a worker thread, and the dialog
    // appears only if the same page render is still showing.
    private void chooseInstalled() {
        int generation = renderGeneration;
        io.execute(() -> {
            List<ApplicationInfo> apps = installedSourceApps();
            String[] labels = new String[apps.size()];
            for (int index = 0; index < apps.size(); index++) labels[index] = label(apps.get(index));
            runOnUiThread(() -> {
                if (generation != renderGeneration || isFinishing() || isDestroyed()) return;
                if (apps.isEmpty()) {
                    info("Use an installed app", "No launchable source apps were found.");
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle("Use an installed app")
                        .setItems(labels, (dialog, index) ->
                                selectAppForBuilder(apps.get(index), false))
                        .setNegativeButton("Cancel", null)
                        .show();
            });
        });
    }

    // Builds the Builder page. Form fields and checkboxes are created from draft, and the preview
    // column gets a banner preview, artwork buttons and a colour picker, all driven by
    // refreshBuilderArtwork. The build button calls submitBuild.
    private void builder() {
        heading("Make it look at home.",
                "The original app stays untouched. A tiny launcher adds your destination to"
                + " the TV home screen.");
        LinearLayout row = Ui.row(this);
        LinearLayout form = Ui.column(this);
        form.setPadding(0, 0, Ui.dp(this, 24), 0);
        row.addView(form, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout preview = Ui.column(this);
        row.addView(preview, new LinearLayout.LayoutParams(Ui.dp(this, 215),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(row);

        form.addView(Ui.iconButton(this, "Choose installed app", R.drawable.ic_choose_app, this::chooseInstalled));
        nameInput = Ui.shortcutNameInput(form, draft.optString("app_name"));
        packageInput = Ui.builderInput(form, "Target package", draft.optString("app_package"),
                "com.example.app", 80);
        intentInput = Ui.builderInput(form, "Android intent  ·  optional",
                draft.optString("app_intent"), "intent:…;end", 300);
        form.addView(Ui.iconButton(this, "Website, activity & settings templates",
                R.drawable.ic_templates, this::templates));
        gameInput = Ui.checkBox(form, "Place in Games instead of Apps",
                "games".equals(draft.optString("app_category")));
        uniqueInput = Ui.checkBox(form, "Unique package (keep multiple versions)",
                "true".equals(draft.optString("unique")));
        cacheInput = Ui.checkBox(form, "Fresh build (skip server cache)",
                "true".equals(draft.optString("no_cache")));
        Ui.gap(form, 12);

        TextView label = Ui.text(this, "HOME-SCREEN PREVIEW", 10, Ui.ACCENT);
        preview.addView(label);
        Ui.gap(preview, 10);
        BannerPreview bannerPreview = new BannerPreview(this, nameInput.getText().toString(),
                null, false);
        preview.addView(bannerPreview,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Ui.dp(this, 121)));
        Ui.gap(preview, 12);
        TextView bannerStatus = Ui.paragraph(preview, "");
        Button logo = Ui.button(this, "", false, () -> artworkMenu("logo"));
        Button banner = Ui.button(this, "", false, () -> artworkMenu("banner"));
        preview.addView(logo);
        preview.addView(banner);
        // A colour choice is stored by id and saved at once, because no form field carries it.
        BannerColorPicker colorPicker = new BannerColorPicker(this, color -> {
            put(draft, "app_banner_color", color.id);
            bannerPreview.setColor(color);
            saveDraft();
            Ui.revealVerticallyIfNeeded(bannerPreview);
        });
        preview.addView(colorPicker, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Chooses the preview image: a custom banner if set, else the logo, else the default logo.
        // Example: banner "" and logo "logo-x.png" show the logo with the colour picker visible. A
        // null bitmap means the file could not be decoded here, which changes the status text.
        refreshBuilderArtwork = () -> {
            String bannerPath = draft.optString("banner");
            String logoPath = draft.optString("logo");
            boolean customBanner = !bannerPath.isEmpty();
            String chosenBanner = customBanner ? bannerPath : logoPath;
            Bitmap bannerImage = chosenBanner.isEmpty()
                    ? BannerPreview.defaultLogo(this) : loadBitmap(chosenBanner);
            BannerPalette color = BannerPalette.fromId(draft.optString("app_banner_color"));
            bannerPreview.setArtwork(bannerImage, customBanner, color);
            colorPicker.setColor(color);
            // The colour choice is offered only while the banner is automatic.
            colorPicker.setVisibility(customBanner ? View.GONE : View.VISIBLE);
            bannerStatus.setText((bannerImage == null
                    ? "320 × 180 TV banner\nThis TV cannot preview the selected image. "
                    + "The server still uses your uploaded artwork."
                    : "320 × 180 TV banner\nServer layout preview. "
                    + "Text smoothing may vary slightly."));
            // Three logo states: none (default icon), an installed app's icon, or custom artwork.
            logo.setText("Logo  ·  " + (logoPath.isEmpty() ? "Default ATV icon"
                    : (draft.optBoolean("installed_logo")
                    ? "Installed app icon" : "Custom")));
            banner.setText("Banner  ·  " + (customBanner ? "Custom" : "Automatic"));
        };
        refreshBuilderArtwork.run();
        Ui.gap(preview, 10);
        Ui.paragraph(preview, "PNG, JPG, WebP or AVIF\nUnder 5 MB • Up to 12 MP\n\n"
                + "App names and artwork are sent to builder.example when you build.");

        // While a job runs, the button label says so; tapping it still reaches submitBuild, which
        // refuses with an error.
        Button build = WorkService.busy
                ? Ui.button(this, "Job in progress…", true, this::submitBuild)
                : Ui.generateApkButton(this, this::submitBuild);
        form.addView(build);
        Ui.paragraph(form, "Usually about 20 seconds. Review the downloaded APK in Library before installing.");
        // Clearing is refused while a job runs. Otherwise nameInput is nulled before navigate, so
        // navigate's saveDraft cannot copy the old fields into the fresh empty draft.
        action(form, "Start a new shortcut", () -> {
            if (WorkService.busy) {
                error("Can't clear the draft yet",
                        "Wait for the current job to finish before starting a new shortcut.");
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Clear this draft?")
                    .setMessage("Saved APKs in Library will not be changed.")
                    .setPositiveButton("Clear", (dialog, choice) -> {
                        nameInput = null;
                        draft = new JSONObject();
                        navigate("Builder");
                    })
                    .setNegativeButton("Keep draft", null)
                    .show();
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                // No pre-change state is required.
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Keeps the preview label in step with each edit without touching the draft.
                bannerPreview.setLabel(text.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The preview is updated while the text changes.
            }
        });
    }

    // Offers destination templates that fill the draft's intent and package. The draft is saved
    // first so typed values survive when a template edits draft and showBuilderDraft rewrites the
    // fields.
    private void templates() {
        saveDraft();
        String[] choices = {"Website bookmark", "YouTube video", "An exported app activity",
                "Android intent / deep link", "Wi-Fi settings", "Bluetooth settings",
                "Device settings", "File / content URI"};
        new AlertDialog.Builder(this)
                .setTitle("Where should it take you?")
                .setItems(choices, (dialog, choice) -> {
                    switch (choice) {
                        case 0:
                            // Rules.websiteIntent rejects bad links by throwing, which attempt
                            // reports. The name is filled in only when the user has not typed one.
                            prompt("Website bookmark", "HTTPS website", "https://", value ->
                                    attempt("Invalid website link",
                                            "Enter a full HTTPS address without credentials or a fragment.",
                                            () -> {
                                                put(draft, "app_intent",
                                                        Rules.websiteIntent(value));
                                                put(draft, "app_package", "de.cydedex.web");
                                                if (draft.optString("app_name").isEmpty()) {
                                                    put(draft, "app_name", "Website");
                                                }
                                                showBuilderDraft();
                                            }));
                            break;
                        case 1:
                            // Uses the validating prompt, so an invalid video id keeps the dialog
                            // open with Rules' error on the field.
                            prompt("YouTube video", "Video ID · 11 characters", "",
                                    Rules::youtubeVideoIdError,
                                    videoId -> {
                                        put(draft, "app_intent",
                                                Rules.youtubeVideoIntent(videoId));
                                        put(draft, "app_package", "com.google.android.youtube.tv");
                                        if (draft.optString("app_name").isEmpty()) {
                                            put(draft, "app_name", "YouTube video");
                                        }
                                        showBuilderDraft();
                                    });
                            break;
                        case 2:
                            activityPicker();
                            break;
                        case 3:
                            // Sets a package only when none is present; the user then types the
                            // intent into the form.
                            if (draft.optString("app_package").isEmpty()) {
                                put(draft, "app_package", "de.cydedex.intent");
                            }
                            showBuilderDraft();
                            info("Intent shortcut", "Enter an Android intent URI, 20–300 characters, "
                                    + "beginning with intent: and ending with ;end. Only exported "
                                    + "activities can be opened. Some apps or TV vendors may "
                                    + "block particular actions.");
                            break;
                        case 4:
                            // Presets always overwrite the name, package and intent.
                            preset("WiFi settings", "android.settings.WIFI_SETTINGS");
                            break;
                        case 5:
                            preset("Bluetooth", "android.settings.BLUETOOTH_SETTINGS");
                            break;
                        case 6:
                            preset("TV settings", "android.settings.SETTINGS");
                            break;
                        case 7:
                            // Only content and https schemes pass. The URI is wrapped in an
                            // ACTION_VIEW intent and serialized with URI_INTENT_SCHEME into an
                            // "intent:" string for the draft.
                            prompt("File shortcut", "URI (https:// or content://)", "content://",
                                    value -> attempt("Couldn't create the file shortcut",
                                            "Check the file address and try again.", () -> {
                                                Uri uri = Uri.parse(value);
                                                if (!"content".equals(uri.getScheme())
                                                        && !"https".equals(uri.getScheme())) {
                                                    throw new ActionError("Use a content:// or "
                                                            + "https:// address. Android blocks "
                                                            + "file:// links.");
                                                }
                                                put(draft, "app_intent",
                                                        new Intent(Intent.ACTION_VIEW, uri)
                                                                .toUri(Intent.URI_INTENT_SCHEME));
                                                put(draft, "app_package",
                                                        "de.cydedex.file");
                                                put(draft, "app_name", "My file");
                                                showBuilderDraft();
                                                info("File access",
                                                        "The destination app must already have "
                                                                + "access to this URI. Permissions "
                                                                + "granted to ATV Launcher cannot "
                                                                + "be transferred permanently to a "
                                                                + "separately generated shortcut.");
                                            }));
                            break;
                        default:
                            break;
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Encodes a settings action as an intent URI for the settings package. Example:
    // "android.settings.WIFI_SETTINGS" gives
    // "intent:#Intent;action=android.settings.WIFI_SETTINGS;end".
    private void preset(String name, String value) {
        put(draft, "app_name", name);
        put(draft, "app_package", "com.android.settings");
        put(draft, "app_intent", "intent:#Intent;action=" + value + ";end");
        showBuilderDraft();
    }

    // Shows a dialog with a package field and a list of apps with exported activities. The list
    // loads on a worker thread while the field is already usable.
    private void activityPicker() {
        LinearLayout dialogContent = Ui.column(this);
        dialogContent.setPadding(Ui.dp(this, 24), Ui.dp(this, 8), Ui.dp(this, 24), Ui.dp(this, 8));
        EditText packageInput = Ui.input(dialogContent, "Package name", draft.optString("app_package"),
                "e.g. com.android.tv.settings", 2000);
        dialogContent.addView(Ui.title(this, "Or choose an installed app", 15));
        Ui.gap(dialogContent, 10);
        TextView status = Ui.paragraph(dialogContent, "Finding apps with exported activities…", 6);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Exported activity")
                .setView(dialogContent)
                .setPositiveButton("Continue", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Created with the dialog's context so the list picks up the dialog theme.
        ExportedAppList picker = new ExportedAppList(dialog.getContext());
        picker.setVisibility(View.GONE);
        dialogContent.addView(picker, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The keyboard starts hidden so the remote can move to the list; ADJUST_RESIZE shrinks the
        // dialog if the keyboard opens.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnShowListener(shown -> {
            packageInput.requestFocus();
            // The click listener is replaced after the dialog is shown, so an empty package keeps
            // the dialog open instead of the default dismiss-on-click.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                String packageName = packageInput.getText().toString().trim();
                if (packageName.isEmpty()) {
                    packageInput.setError("Enter a package name or choose an app below.");
                    return;
                }
                chooseExportedActivity(packageName, dialog);
            });
        });
        dialog.show();
        io.execute(() -> {
            List<ExportedActivities.App> apps;
            try {
                apps = ExportedActivities.installedApps(getPackageManager(), getPackageName());
            } catch (RuntimeException ignored) {
                runOnUiThread(() -> {
                    if (dialog.isShowing() && !isDestroyed()) {
                        status.setText("Couldn't read installed apps. You can still enter a "
                                + "package name above.");
                    }
                });
                return;
            }
            runOnUiThread(() -> {
                // The user may have closed the dialog while the scan ran.
                if (!dialog.isShowing() || isFinishing() || isDestroyed()) return;
                if (apps.isEmpty()) {
                    status.setText("No installed apps with available exported activities were found.");
                    return;
                }
                picker.showApps(apps);
                picker.setOnItemClickListener((parent, view, position, id) ->
                        chooseExportedActivity(apps.get(position).packageName, dialog));
                status.setVisibility(View.GONE);
                picker.setVisibility(View.VISIBLE);
            });
        });
    }

    // Lists the package's activities that ExportedActivities.available accepts and stores the
    // chosen one as an explicit component intent. Example: package "com.example.app" and activity
    // "com.example.app.Main" give
    // "intent:#Intent;component=com.example.app/com.example.app.Main;end".
    private void chooseExportedActivity(String packageName, AlertDialog dialog) {
        attempt("Couldn't list app activities",
                "Return to the package picker and try another app.", () -> {
                    PackageInfo info;
                    try {
                        info = getPackageManager().getPackageInfo(packageName,
                                PackageManager.GET_ACTIVITIES);
                    } catch (PackageManager.NameNotFoundException missing) {
                        // For com.android.settings a hint to the TV settings package is added.
                        error("App package not found", "Android couldn't find \"" + packageName
                                + "\" on this TV. "
                                + ("com.android.settings".equals(packageName)
                                ? "For TV Settings, try com.android.tv.settings."
                                : "Check the package name or install the app first."));
                        return;
                    }
                    List<ActivityInfo> activities = ExportedActivities.available(info);
                    if (activities.isEmpty()) {
                        error("No activities available", "\"" + packageName + "\" is installed, "
                                + "but it doesn't expose any enabled activities that ATV Launcher "
                                + "can open directly.");
                        return;
                    }
                    String[] labels = new String[activities.size()];
                    for (int index = 0; index < labels.length; index++) {
                        labels[index] = activities.get(index).name;
                    }
                    // Hides the keyboard of the package dialog so it does not cover the activity
                    // chooser.
                    getSystemService(InputMethodManager.class).hideSoftInputFromWindow(
                            dialog.getWindow().getDecorView().getWindowToken(), 0);
                    new AlertDialog.Builder(this)
                            .setTitle("Choose an activity")
                            .setItems(labels, (chooser, value) -> {
                                ActivityInfo activity = activities.get(value);
                                put(draft, "app_intent", "intent:#Intent;component=" + packageName
                                        + '/' + activity.name + ";end");
                                put(draft, "app_package", packageName);
                                if (draft.optString("app_name").isEmpty()) {
                                    put(draft, "app_name", "My activity");
                                }
                                showBuilderDraft();
                                // The package dialog is dismissed only after an activity was
                                // chosen; cancelling the chooser returns to it.
                                dialog.dismiss();
                            })
                            .show();
                });
    }

    private void prompt(String title, String hint, String initial, TextResult callback) {
        // A validator that always returns null accepts any non-empty text.
        prompt(title, hint, initial, value -> null, callback);
    }

    // Input dialog that trims the text, rejects empty input and any text for which the validator
    // returns a message. Errors appear on the field and the dialog stays open.
    private void prompt(String title, String hint, String initial, Function<String, String> valid,
            TextResult callback) {
        LinearLayout dialogContent = Ui.column(this);
        dialogContent.setPadding(Ui.dp(this, 24), Ui.dp(this, 8), Ui.dp(this, 24), Ui.dp(this, 8));
        EditText input = Ui.input(dialogContent, hint, initial, "", 2000);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogContent)
                .setPositiveButton("Continue", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(shown -> dialog
                .getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) {
                        input.setError("Enter a value");
                        return;
                    }
                    String validationError = valid.apply(value);
                    if (validationError != null) {
                        input.setError(validationError);
                        return;
                    }
                    // Dismissed before the callback so dialogs the callback opens are not shown
                    // beneath it.
                    dialog.dismiss();
                    callback.accept(value);
                }));
        dialog.show();
    }

    // Saves and validates the draft, refuses while a job runs, then asks for confirmation before
    // sending anything.
    private void submitBuild() {
        saveDraft();
        String problem = Rules.validate(draft.optString("app_name"),
                draft.optString("app_package"), draft.optString("app_intent"));
        if (problem != null) {
            error("Check shortcut details", problem);
            return;
        }
        if (WorkService.busy) {
            error("Can't start the build yet", "Wait for the current build or download to finish.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Generate " + draft.optString("app_name") + "?")
                .setMessage("Send this name, target package, optional intent and artwork to "
                        + "https://builder.example?\n\nThe server generates and signs "
                        + "a separate launcher APK. The original app is not uploaded or modified. "
                        + "Nothing is installed automatically.")
                .setPositiveButton("Build APK", (dialog, choice) -> attempt(
                        "Couldn't start the build",
                        "Check the TV's free storage and try Generate my APK again.", () -> {
                            // Without a chosen logo, the app's own icon is rendered to logo.png in
                            // the draft directory so the build always has a logo file.
                            if (draft.optString("logo").isEmpty()) {
                                savePng(getDrawable(R.drawable.icon),
                                        new File(Store.directory(this, "draft"), "logo.png"));
                                put(draft, "logo", "logo.png");
                            }
                            // The payload is a copy made through toString, so later draft edits do
                            // not change the submitted job.
                            startJob("build", new JSONObject(draft.toString()), true);
                        }))
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Starts a WorkService job with a fresh random id. The busy check is repeated because another
    // job may have started while a confirmation dialog was open.
    private void startJob(String action, JSONObject payload, boolean openLibrary) throws Exception {
        if (WorkService.busy) {
            throw new ActionError("Wait for the current job to finish and try again.");
        }
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(body.getWindowToken(), 0);
        // Set before the service starts so the ticker shows a status at once.
        WorkService.status = "Preparing…";
        String jobId = UUID.randomUUID().toString();
        startForegroundService(new Intent(this, WorkService.class)
                .setAction(action)
                .putExtra("payload", payload.toString())
                .putExtra("jobId", jobId));
        // Only jobs started with openLibrary get their finished row focused in Library.
        pendingLibraryFocus = openLibrary ? jobId : "";
        toast("Started. You can keep browsing; progress is shown at the top.");
        // Library refreshes in place when shown; any other page navigates there.
        if (refreshLibrary != null) refreshLibrary.run();
        else navigate("Library");
    }

    // Offers artwork sources for "logo" or "banner". The option indexes in the handler follow the
    // list: picker, URL, reset, and for the logo only the app icon.
    private void artworkMenu(String role) {
        saveDraft();
        // Recorded before the busy check and before the picker starts, because the picker result
        // arrives later in onActivityResult.
        imageRole = role;
        if (WorkService.busy) {
            error("Can't change artwork yet",
                    "Wait for the current job to finish before changing the " + role + ".");
            return;
        }
        boolean logo = role.equals("logo");
        List<String> options = new ArrayList<>(Arrays.asList(
                "Choose image from device / USB", "Load image from HTTPS URL",
                logo ? "Use default logo" : "Use automatic banner"));
        if (logo) options.add("Use selected app icon");
        new AlertDialog.Builder(this)
                .setTitle("Custom " + role)
                .setItems(options.toArray(new String[0]), (dialog, choice) -> {
                    if (choice == 0) {
                        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("image/*")
                                .addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            // The picked image comes back as IMAGE_PICK and is stored under
                            // imageRole.
                            startActivityForResult(request, IMAGE_PICK);
                        } catch (ActivityNotFoundException missing) {
                            error("No image picker available",
                                    "Use an HTTPS image URL instead, or install a TV-compatible file picker.");
                        }
                    } else if (choice == 1) {
                        prompt("Load " + role, "Image URL", "https://", value ->
                                loadArtwork(value, role));
                    } else if (choice == 2) {
                        // An empty value resets the role to the default logo or the automatic
                        // banner.
                        applyArtwork(role, "");
                    } else if (choice == 3 && logo) {
                        attempt("Couldn't use the app icon",
                                "Choose a custom image or use the default logo.",
                                MainActivity.this::restoreAppIcon);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Stores an artwork file name under its role. A new logo clears the installed-icon flag; a new
    // banner clears bannerSource and bannerCommons.
    private void applyArtwork(String role, String value) {
        if (role.equals("logo")) draft.remove("installed_logo");
        else if (role.equals("banner")) {
            draft.remove("bannerSource");
            draft.remove("bannerCommons");
        }
        put(draft, role, value);
        artworkChanged();
    }

    // Saves first so the preview reflects exactly what is persisted; the preview refresh is
    // skipped when the Builder is not shown.
    private void artworkChanged() {
        saveDraft();
        if (refreshBuilderArtwork != null) refreshBuilderArtwork.run();
    }

    private void restoreAppIcon() throws IOException {
        if (WorkService.busy) {
            throw new ActionError("Wait for the current job to finish before changing the logo.");
        }
        useInstalledAppIcon(this, draft);
        artworkChanged();
        // A custom banner takes precedence in the preview, so the restored logo would not be
        // visible there.
        if (!draft.optString("banner").isEmpty()) {
            toast("App icon restored. Choose “Use automatic banner” to see it in the preview.");
        }
    }

    // Renders the installed icon of the form's package into a 192 px PNG with a random name, so
    // earlier artwork files are not overwritten, and marks the logo as an installed icon.
    static void useInstalledAppIcon(Context context, JSONObject form) throws IOException {
        String packageName = form.optString("app_package").trim();
        if (packageName.isEmpty()) {
            throw new ActionError("Choose an installed app or enter its package name first.");
        }
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException missing) {
            throw new ActionError("Android couldn't find \"" + packageName
                    + "\" on this TV. Choose an installed app or use the default logo.");
        }
        String file = "app-icon-" + UUID.randomUUID() + ".png";
        savePng(icon, new File(Store.directory(context, "draft"), file));
        put(form, "logo", file);
        put(form, "installed_logo", true);
    }

    // Downloads artwork on a worker thread. Rules.https validates the link, Net.get applies its
    // byte cap, and saveArtwork checks format and size before the result is applied on the main
    // thread.
    private void loadArtwork(String source, String role) {
        toast("Loading artwork…");
        io.execute(() -> {
            try {
                byte[] image = Net.get(Rules.https(source).toString(), 5242879);
                String file = saveArtwork(image, role);
                runOnUiThread(() -> applyArtwork(role, file));
            } catch (Exception exception) {
                runOnUiThread(() -> actionError("Couldn't load the " + role + " from the link",
                        "Check the HTTPS image link and your network connection, or choose an image from your device.",
                        exception));
            }
        });
    }

    // Accepts only PNG, JPG, WebP or AVIF, identified from the leading bytes. Decodable formats
    // must report positive dimensions, no image may exceed 12,000,000 pixels, and the bytes are
    // written unchanged to a new file named role-uuid.type in the draft directory.
    private String saveArtwork(byte[] bytes, String role) throws Exception {
        String type;
        if (bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 0x50
                && bytes[2] == 0x4e && bytes[3] == 0x47) {
            type = "png";
        } else if (bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            type = "jpg";
        } else if (bytes.length > 12 && new String(bytes, 0, 4, "US-ASCII").equals("RIFF")
                && new String(bytes, 8, 4, "US-ASCII").equals("WEBP")) {
            type = "webp";
        } else if (bytes.length > 16 && new String(bytes, 4, 4, "US-ASCII").equals("ftyp")
                && new String(bytes, 8, Math.min(bytes.length - 8, 48), "US-ASCII").contains("avif")) {
            type = "avif";
        } else {
            throw new ActionError("Choose a valid PNG, JPG, WebP or AVIF image.");
        }
        // inJustDecodeBounds reads only the header, so no full bitmap is allocated for the checks.
        BitmapFactory.Options measured = new BitmapFactory.Options();
        measured.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, measured);
        // AVIF is exempt because this device may lack a decoder for it; BitmapFactory reports -1
        // dimensions when it cannot decode.
        if (!type.equals("avif") && (measured.outWidth <= 0 || measured.outHeight <= 0)) {
            throw new ActionError("This image couldn't be opened. Try another image.");
        }
        // The long cast avoids int overflow. Example: 4000 × 3000 = 12,000,000 passes, 4000 × 3001
        // fails.
        if ((long) measured.outWidth * measured.outHeight > 12_000_000L) {
            throw new ActionError("Choose an image with no more than 12 megapixels.");
        }
        String file = role + "-" + UUID.randomUUID() + '.' + type;
        try (OutputStream output = new FileOutputStream(
                new File(Store.directory(this, "draft"), file))) {
            output.write(bytes);
        }
        return file;
    }

    // Decodes a draft artwork file scaled down for preview. An empty name or an undecodable file
    // yields null.
    private Bitmap loadBitmap(String file) {
        if (file.isEmpty()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        String path = new File(Store.directory(this, "draft"), file).getAbsolutePath();
        BitmapFactory.decodeFile(path, bounds);
        // Sample size is the longest side divided by 480, at least 1. Example: a 4000 px side
        // gives 8, so about 500 px; a 479 px side gives 0, raised to 1.
        bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 480);
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, bounds);
    }

    // Rasterizes any drawable into a 192 × 192 ARGB bitmap, writes it as PNG and frees the bitmap
    // even if writing fails.
    private static void savePng(Drawable drawable, File destination) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, 192, 192);
        drawable.draw(canvas);
        try (OutputStream output = new FileOutputStream(destination)) {
            // compress returns false when encoding fails; turning that into an IOException lets
            // callers report it.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IOException("Cannot save icon.");
            }
        } finally {
            bitmap.recycle();
        }
    }

    // Builds the Library page: a job panel that shows only while a build or download runs, the
    // last job's message, and the saved entries drawn by drawLibraryRows. refreshLibrary redraws
    // all three and is called by the ticker, onResume and job actions.
    private void library() {
        heading("Your shortcut library.",
                "Review, install, export or rebuild your APKs. Android always asks you to confirm"
                + " installation.");
        LinearLayout currentJob = panel(content);
        currentJob.addView(Ui.title(this, "Building better worlds...", 20));
        TextView jobStatus = Ui.paragraph(currentJob, "");
        ProgressBar progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        currentJob.addView(progress);
        action(currentJob, "Cancel current job", () -> {
            startService(new Intent(this, WorkService.class).setAction("cancel"));
            toast("Cancellation requested. A submitted server build cannot be recalled.");
        });
        action(currentJob, "Refresh library", () -> refreshLibrary.run());
        TextView history = Ui.text(this, "", 14, Ui.ACCENT);
        LinearLayout.LayoutParams historyParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        historyParams.bottomMargin = Ui.dp(this, 12);
        content.addView(history, historyParams);
        libraryRows = Ui.column(this);
        content.addView(libraryRows, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        refreshLibrary = () -> {
            // Update downloads also set busy but are excluded here; the update panel reports them
            // instead.
            boolean building = WorkService.busy && !WorkService.updating;
            // The job panel is about to be hidden while it holds focus.
            boolean focused = !building && currentJob.hasFocus();
            currentJob.setVisibility(building ? View.VISIBLE : View.GONE);
            if (building) jobStatus.setText(WorkService.status);
            JSONObject job = Store.read(this, "job");
            String message = job.optString("message");
            if (!message.contentEquals(history.getText())) history.setText(message);
            // Success uses the accent colour; failure uses a fixed warm colour.
            history.setTextColor(job.optBoolean("success") ? Ui.ACCENT : 0xffffc499);
            history.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
            // Computed before the pending id is cleared below, so the finished row is focused
            // exactly once.
            String completedTag = completedLibraryFocusKey(pendingLibraryFocus, job, building);
            // Cleared whether the job succeeded or failed, as soon as its record is no longer
            // building.
            if (!building && pendingLibraryFocus.equals(job.optString("id"))) {
                pendingLibraryFocus = "";
            }
            drawLibraryRows(libraryRows, focused, completedTag);
        };
        refreshLibrary.run();
    }

    // Returns the Library key of the pending job's entry when that job has finished successfully,
    // else "". The "id:" prefix matches libraryEntryKey. Example: pending "abc", job {id:"abc",
    // running:false, success:true}, not building, gives "id:abc".
    static String completedLibraryFocusKey(String pendingJobId, JSONObject job, boolean building) {
        return !building && !job.optBoolean("running") && !pendingJobId.isEmpty()
                && pendingJobId.equals(job.optString("id")) && job.optBoolean("success")
                ? "id:" + pendingJobId : "";
    }

    // Draws one row per saved entry with reuse, a one-row prepend path and focus handling. Focus
    // goes first to a just-completed build, then to the first row when the hidden job panel held
    // it, then back to the previously focused entry.
    private void drawLibraryRows(LinearLayout rows, boolean keepJobFocus, String completedTag) {
        JSONArray saved = Store.read(this, "library").optJSONArray("items");
        List<JSONObject> items = new ArrayList<>();
        if (saved != null) {
            for (int index = 0; index < saved.length(); index++) {
                JSONObject item = saved.optJSONObject(index);
                if (item != null) items.add(item);
            }
        }
        View focused = rows.findFocus();
        // Rows are focusable themselves, so only a focused direct child yields an index here.
        int focusIndex = focused == null ? -1 : rows.indexOfChild(focused);
        Object focusTag = focusIndex < 0 ? null : focused.getTag();
        if (items.isEmpty()) {
            LinearLayout empty;
            // The empty-state panel is the only untagged child, so it is reused rather than
            // rebuilt on every refresh.
            if (rows.getChildCount() == 1 && rows.getChildAt(0).getTag() == null) {
                empty = (LinearLayout) rows.getChildAt(0);
            } else {
                rows.removeAllViews();
                empty = panel(rows);
                empty.addView(Ui.title(this, "A fresh start for your home screen.", 22));
                Ui.paragraph(empty, "Your generated shortcuts and imported APKs will "
                        + "appear here, even when you're offline.");
                action(empty, "Create your first shortcut", () -> navigate("Apps"));
            }
            if (keepJobFocus || focusIndex >= 0) {
                // The last child of the empty panel is the "Create your first shortcut" action.
                empty.getChildAt(empty.getChildCount() - 1).requestFocus();
            }
            return;
        }
        // Every row is reused only when each row's tag equals the entry key at the same position.
        boolean reusable = rows.getChildCount() == items.size();
        for (int index = 0; reusable && index < items.size(); index++) {
            reusable = libraryEntryKey(items.get(index), index)
                    .equals(rows.getChildAt(index).getTag());
        }
        // When one completed build was added at the top, existing rows are kept and only the new
        // row is created and inserted at index 0.
        boolean prepended = libraryBuildPrepended(rows, items, completedTag);
        if (prepended) Ui.animateLibraryInsertion(rows);
        else if (!reusable) rows.removeAllViews();
        File apkDirectory = Store.directory(this, "apks");
        View focusButton = null;
        View completedButton = null;
        for (int index = 0; index < items.size(); index++) {
            JSONObject item = items.get(index);
            // Key used as the row tag and for focus matching.
            String item_key = libraryEntryKey(item, index);
            boolean installed = installed(item.optString("package"));
            boolean hasApk = new File(apkDirectory, item.optString("file")).isFile();
            String caption = item.optString("name")
                    + (installed ? "   • Installed"
                    : (hasApk ? "   • Ready to install" : "   • APK file removed"))
                    + "\n" + item.optString("package");
            LibraryTimestamp timestamp = LibraryTimestamp.read(this, item);
            boolean shortcut =
                    Rules.isLibraryShortcut(item.optString("kind"), item.optString("package"));
            if (!shortcut)
                caption = "↓  " + caption;
            View row;
            // After a prepend, index 0 is created and inserted first, which shifts the old rows so
            // that row index again matches item index for every later entry.
            if (reusable || (prepended && index > 0)) {
                row = rows.getChildAt(index);
                Ui.updateLibraryRow(row, caption, timestamp);
                // Rebound on reuse so the click opens the entry object of this read.
                row.setOnClickListener(view -> libraryDetails(item));
            } else {
                // Entries with a readable timestamp get the timestamped row layout; others get a
                // plain button.
                row = timestamp != null
                        ? Ui.libraryRow(this, caption, timestamp, () -> libraryDetails(item))
                        : Ui.libraryButton(this, caption, shortcut, () -> libraryDetails(item));
                row.setTag(item_key);
                rows.addView(row, index);
            }
            if (item_key.equals(focusTag)) focusButton = row;
            if (item_key.equals(completedTag)) completedButton = row;
        }
        if (completedButton != null) {
            completedButton.requestFocus();
            Ui.revealNewLibraryRow(completedButton);
        } else if (keepJobFocus) {
            rows.getChildAt(0).requestFocus();
        } else if (!reusable && focusIndex >= 0) {
            // A vanished entry hands focus to the row at the same position, clamped to the last
            // one.
            if (focusButton == null)
                focusButton = rows.getChildAt(Math.min(focusIndex, items.size() - 1));
            focusButton.requestFocus();
        }
    }

    // True only when the list grew by exactly one, the new first entry is the completed build, and
    // every other entry's key equals the existing row tag one position earlier. Entries keyed by
    // position ("row:") get a new key after shifting, so they make this return false.
    static boolean libraryBuildPrepended(LinearLayout rows, List<JSONObject> items,
                                         String completedTag) {
        int oldCount = rows.getChildCount();
        if (oldCount == 0 || items.size() != oldCount + 1 || completedTag.isEmpty()
                || !completedTag.equals(libraryEntryKey(items.get(0), 0))) {
            return false;
        }
        for (int index = 0; index < oldCount; index++) {
            if (!libraryEntryKey(items.get(index + 1), index + 1)
                    .equals(rows.getChildAt(index).getTag())) {
                return false;
            }
        }
        return true;
    }

    // Stable row key: "id:" plus the id if present, else "file:" plus the APK file name, else
    // "row:" plus the position. Example: {file:"x.apk"} at index 3 gives "file:x.apk"; {} at index
    // 3 gives "row:3".
    static String libraryEntryKey(JSONObject item, int index) {
        String id = item.optString("id");
        if (!id.isEmpty()) return "id:" + id;
        String file = item.optString("file");
        return file.isEmpty() ? "row:" + index : "file:" + file;
    }

    // Lists the actions for one Library entry; the switch cases must follow the order of the
    // options array.
    private void libraryDetails(JSONObject item) {
        boolean shortcut = Rules.isLibraryShortcut(
                item.optString("kind"), item.optString("package"));
        String[] options = {"Review & install APK", "Open installed app / shortcut",
                "App info", shortcut ? "Uninstall shortcut" : "Uninstall app",
                "Export APK to device / USB", "Rebuild shortcut",
                "Delete saved APK & history", "Download again"};
        new AlertDialog.Builder(this)
                .setTitle(item.optString("name"))
                .setItems(options, (dialog, choice) -> {
                    switch (choice) {
                        case 0:
                            attempt("Couldn't review the APK",
                                    "Try downloading or rebuilding this APK again.",
                                    () -> reviewInstall(libraryApk(item)));
                            break;
                        case 1:
                            launchPackage(item.optString("package"), shortcut);
                            break;
                        case 2:
                            attempt("Couldn't open App info",
                                    "Try reopening this entry from Library.",
                                    () -> showLibraryAppInfo(item, libraryApk(item)));
                            break;
                        case 3:
                            uninstall(item.optString("package"), shortcut);
                            break;
                        case 4:
                            attempt("Couldn't export the APK",
                                    "Check that the destination is connected and has enough space, "
                                            + "then try again.",
                                    () -> {
                                        File file = libraryApk(item);
                                        if (!file.isFile()) {
                                            throw new ActionError("The saved APK is missing. "
                                                    + "Download or rebuild it first.");
                                        }
                                        // Recorded before the picker opens because the copy
                                        // happens when EXPORT_APK returns.
                                        exportFile = file.getName();
                                        try {
                                            startActivityForResult(new Intent(
                                                    Intent.ACTION_CREATE_DOCUMENT)
                                                    .setType("application/vnd.android.package-archive")
                                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                                    .putExtra(Intent.EXTRA_TITLE,
                                                            item.optString("name").replaceAll(
                                                            "[^\\p{L}\\p{N} ._-]", "") + ".apk"),
                                                    EXPORT_APK);
                                        } catch (ActivityNotFoundException missing) {
                                            throw new ActionError("This TV has no file picker "
                                                    + "that can save APKs.");
                                        }
                                    });
                            break;
                        case 5:
                            attempt("Couldn't rebuild the shortcut",
                                    "The saved draft or its artwork couldn't be restored. "
                                            + "Create a new shortcut from Builder instead.",
                                    () -> {
                                        if (!item.has("form")) {
                                            throw new ActionError("Only shortcuts generated in "
                                                    + "Builder can be rebuilt. This entry is a "
                                                    + "downloaded or imported APK.");
                                        }
                                        if (WorkService.busy) {
                                            throw new ActionError("Wait for the current job to "
                                                    + "finish before rebuilding this shortcut.");
                                        }
                                        // Nulled so navigate's saveDraft does not overwrite the
                                        // restored draft with the current form fields.
                                        nameInput = null;
                                        // Copied through toString so edits in the Builder do not
                                        // change the stored entry.
                                        draft = new JSONObject(
                                                item.getJSONObject("form").toString());
                                        for (String role : new String[]{"logo", "banner"}) {
                                            String file = item.optString(role + "File");
                                            if (file.isEmpty()) continue;
                                            // Artwork is copied into the draft directory as the
                                            // role name plus the original extension, e.g.
                                            // "banner.webp", and the draft points at that copy.
                                            String copiedName = role
                                                    + file.substring(file.lastIndexOf('.'));
                                            try (InputStream input = new FileInputStream(new File(
                                                    Store.directory(this, "artwork"), file));
                                                 OutputStream output = new FileOutputStream(
                                                            new File(Store.directory(this, "draft"),
                                                                    copiedName))) {
                                                copy(input, output);
                                            }
                                            put(draft, role, copiedName);
                                        }
                                        navigate("Builder");
                                    });
                            break;
                        case 6:
                            new AlertDialog.Builder(this)
                                    .setTitle("Delete this saved APK?")
                                    .setMessage("The installed app and its target will not be uninstalled.")
                                    .setPositiveButton("Delete", (confirmation, value) ->
                                            attempt("Couldn't delete the Library entry",
                                                    "Refresh Library to check what was removed, then try again.",
                                                    () -> {
                                                        File file = libraryApk(item);
                                                        // Deleting a file that is already gone counts as
                                                        // success; only a failed delete of an existing APK
                                                        // aborts.
                                                        if (file.exists() && !file.delete()) {
                                                            throw new ActionError("ATV Launcher "
                                                                    + "couldn't remove the saved "
                                                                    + "APK. Try again.");
                                                        }
                                                        for (String role : new String[]{"logoFile",
                                                                "bannerFile"}) {
                                                            String artwork = item.optString(role);
                                                            if (!artwork.isEmpty()) {
                                                                // Artwork deletions are best effort; their results
                                                                // are ignored.
                                                                new File(Store.directory(this,
                                                                        "artwork"), artwork)
                                                                        .delete();
                                                            }
                                                        }
                                                        // Removes the entry by id; the list is redrawn
                                                        // afterwards if Library is still shown.
                                                        Store.remove(this, item.getString("id"));
                                                        if (refreshLibrary != null)
                                                            refreshLibrary.run();
                                                    }))
                                    .setNegativeButton("Keep", null)
                                    .show();
                            break;
                        case 7:
                            String download = item.optString("download");
                            // Only downloaded entries store a link; imported files must be
                            // imported again.
                            if (download.isEmpty()) {
                                error("No download link saved",
                                        "This entry was imported from a file. Import the APK "
                                                + "again from Sideload.");
                                break;
                            }
                            confirmDownload(download, item.optString("name"),
                                    item.optString("package"), item.optString("sha256"),
                                    shortcut);
                            break;
                        default:
                            break;
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    // getString throws for an entry without a file name; every caller runs inside attempt.
    private File libraryApk(JSONObject item) throws JSONException {
        return new File(Store.directory(this, "apks"), item.getString("file"));
    }

    // Installed packages open Android's App info. Otherwise a dialog shows the saved metadata,
    // with a review button when the APK still exists, and for shortcuts the logo and banner are
    // extracted on a worker thread.
    private void showLibraryAppInfo(JSONObject item, File apk) {
        Intent installSettings = AppInfo.installedSettings(this, item.optString("package"));
        if (installSettings != null) {
            openAppInfoSettings(installSettings);
            return;
        }
        boolean hasApk = apk.isFile();
        // Artwork previews need the APK file, so a missing file falls back to the text-only
        // dialog.
        boolean shortcut = hasApk
                && Rules.isLibraryShortcut(item.optString("kind"), item.optString("package"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(AppInfo.savedTitle(item))
                .setNegativeButton("Close", null);
        if (hasApk) {
            builder.setPositiveButton("Review & install", (dialog, choice) -> attempt(
                    "Couldn't review the APK",
                    "Try downloading or rebuilding this APK again.",
                    () -> reviewInstall(apk)));
        }
        if (!shortcut) {
            builder.setMessage(AppInfo.savedMetadata(this, item, apk)).show();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setFocusable(true);
        LinearLayout details = Ui.column(this);
        details.setPadding(Ui.dp(this, 24), Ui.dp(this, 4), Ui.dp(this, 24), Ui.dp(this, 12));
        scroll.addView(details);
        LinearLayout artwork = Ui.column(this);
        details.addView(artwork, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Ui.paragraph(artwork, "Loading logo and banner…", 6);
        details.addView(Ui.text(this, AppInfo.savedMetadata(this, item, apk), 15, Ui.TEXT));
        AlertDialog dialog = builder.setView(scroll).show();
        String packageName = item.optString("package");
        io.execute(() -> {
            AppInfo.Artwork images = AppInfo.savedArtwork(this, apk, packageName);
            runOnUiThread(() -> {
                // The dialog may have been closed while the artwork was read.
                if (isFinishing() || isDestroyed() || !dialog.isShowing()) return;
                artwork.removeAllViews();
                artwork.addView(ApkArtworkCard.previews(this, images.logo, images.banner),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                Ui.gap(artwork, 12);
            });
        });
    }

    private void openInstalledAppInfo(String packageName) {
        Intent settings = AppInfo.installedSettings(this, packageName);
        if (settings == null) {
            error("App isn't installed",
                    "Android App info is only available for apps installed on this TV.");
            return;
        }
        openAppInfoSettings(settings);
    }

    private void openAppInfoSettings(Intent settings) {
        safeStart(settings, "Couldn't open App info",
                "Open the app's details from your TV's Settings menu instead.");
    }

    // Any failure, not only a missing package, counts as not installed.
    private boolean installed(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Prefers the Leanback launcher, falls back to the regular one, and otherwise tells apart "not
    // installed" from "installed without a launchable screen".
    private void launchPackage(String packageName, boolean shortcut) {
        String kind = shortcut ? "shortcut" : "app";
        String title = "Couldn't open the " + kind;
        Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            safeStart(intent, title, "Android couldn't open this " + kind + " on your TV.");
            return;
        }
        if (!installed(packageName)) {
            error(shortcut ? "Shortcut isn't installed" : "App isn't installed",
                    shortcut
                            ? "Choose Review & install APK in Library to install this shortcut first."
                            : "Install this app on your TV before trying to open it.");
            return;
        }
        error(title, "This " + kind + " is installed, but it doesn't have a launchable screen.");
    }

    private void uninstall(String packageName, boolean shortcut) {
        if (!installed(packageName)) {
            if (shortcut) {
                error("Shortcut isn't installed",
                        "There's nothing to uninstall. To remove the saved APK, choose "
                                + "Delete saved APK & history in Library.");
            } else {
                error("App isn't installed", "There's no installed copy of this app to uninstall.");
            }
            return;
        }
        // ACTION_DELETE hands the request to Android, which asks the user to confirm.
        safeStart(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)),
                shortcut ? "Couldn't uninstall the shortcut" : "Couldn't uninstall the app",
                "Open the TV's Settings to uninstall it there.");
    }

    // Starts an activity and turns a missing handler or a SecurityException into an error dialog.
    private void safeStart(Intent intent, String title, String recovery) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            error(title, recovery);
        } catch (SecurityException denied) {
            error(title, "Android or the destination app blocked this request.");
        }
    }

    // Reads the archive with signing certificates; a null result or missing signing info rejects
    // the file before any installer is shown.
    private void reviewInstall(File apk) throws Exception {
        if (!apk.isFile()) {
            throw new ActionError("The saved APK is missing. Download, import, or rebuild it first.");
        }
        PackageInfo info = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || info.signingInfo == null) {
            throw new ActionError("Android couldn't read this as a signed APK. Get a fresh copy "
                    + "from a source you trust.");
        }
        // Size is whole kilobytes by integer division, e.g. 1,500,000 bytes shows 1464 KB.
        String message = "Package: " + info.packageName + "\nVersion: " + info.versionName
                + "\nSize: " + apk.length() / 1024 + " KB\n\nOnly install APKs from sources you "
                + "trust. Android verifies the signature and asks for final confirmation.";
        new AlertDialog.Builder(this)
                .setTitle("Install this APK?")
                .setMessage(message)
                .setPositiveButton("Continue", (dialog, choice) -> attempt(
                        "Couldn't install the APK",
                        "Try Review & install APK again from Library.",
                        () -> install(apk)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Without install permission the file name is queued in the field and preferences and the user
    // is sent to Settings; onResume then starts the install. "Later" clears the queue.
    private void install(File apk) throws Exception {
        if (!apk.isFile()) {
            throw new ActionError("The saved APK is missing. Download, import, or rebuild it first.");
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            pendingInstall = apk.getName();
            prefs().edit().putString("pendingInstall", pendingInstall).apply();
            new AlertDialog.Builder(this)
                    .setTitle("Allow APK installation")
                    .setMessage("Enable “Allow from this source” for ATV Launcher in the next "
                            + "screen, then press Back. Your APK remains queued.")
                    .setPositiveButton("Open settings", (dialog, choice) -> openInstallSettings())
                    .setNegativeButton("Later", (dialog, choice) -> {
                        pendingInstall = "";
                        prefs().edit().remove("pendingInstall").apply();
                    })
                    .show();
            return;
        }
        launchInstaller(ApkProvider.uri(apk), INSTALL);
    }

    // Launches ACTION_INSTALL_PACKAGE with a read grant on the content URI, and the ClipData
    // carries that grant to the installer. EXTRA_RETURN_RESULT makes the installer report a result
    // code to onActivityResult.
    private void launchInstaller(Uri uri, int requestCode) throws IOException {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        intent.setClipData(ClipData.newRawUri("APK", uri));
        // Update installs are limited to system installer activities and pinned to the first
        // match.
        if (requestCode == UPDATE_INSTALL) {
            List<ResolveInfo> installers = getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY);
            if (installers.isEmpty()) {
                throw new ActionError("This TV has no accessible system APK installer.");
            }
            ActivityInfo installer = installers.get(0).activityInfo;
            intent.setClassName(installer.packageName, installer.name);
        }
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException missing) {
            throw new ActionError("This TV has no accessible APK installer.");
        } catch (SecurityException denied) {
            throw new ActionError("Android blocked the APK installer on this TV.");
        }
    }

    private void openInstallSettings() {
        safeStart(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())),
                "Couldn't open installation settings",
                "Look for Install unknown apps in your TV's Settings.");
    }

    private void sideload() {
        heading("More ways to bring apps to TV.",
                "Download an APK over HTTPS or import a file from your device.");
        LinearLayout download = panel(content);
        download.addView(Ui.title(this, "Download from a link", 21));
        Ui.paragraph(download, "Use a direct HTTPS APK URL. Redirects must also stay on HTTPS. Downloads are limited to 512 MB.");
        download.addView(Ui.iconButton(this, "Enter APK URL", R.drawable.ic_link, () -> prompt(
                "Download APK", "Direct HTTPS APK URL", "https://", value -> confirmDownload(
                        value, "Downloaded APK", "", "", false))));
        download.addView(Ui.iconButton(this, "Import an APK from device / USB", R.drawable.ic_import_apk, () -> {
            try {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/vnd.android.package-archive"), APK_PICK);
            } catch (ActivityNotFoundException missing) {
                error("No APK file picker available", "Use a direct HTTPS APK URL instead.");
            }
        }));
        LinearLayout note = panel(content);
        // The bottom padding is set equal to the left padding.
        note.setPadding(note.getPaddingLeft(), note.getPaddingTop(), note.getPaddingRight(),
                note.getPaddingLeft());
        note.addView(Ui.title(this, "A launcher is not the original app.", 19));
        Ui.paragraph(note, "Install the original app first, then build and install its TV shortcut. Mobile apps may still require a mouse or have layouts that do not work with a remote.", 0);
    }

    // Validates the link with Rules.https, asks for confirmation, then starts a download job.
    // Manual downloads pass empty expectedPackage and sha256; library re-downloads pass the saved
    // values, and shortcut decides whether the finished row takes focus.
    private void confirmDownload(String url, String name, String expectedPackage, String sha256,
            boolean shortcut) {
        try {
            Rules.https(url);
        } catch (IllegalArgumentException invalid) {
            error("Invalid APK download link",
                    "Enter a direct HTTPS link to an APK, without credentials or a fragment.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Download " + name + "?")
                .setMessage(url + "\n\nThe APK is saved to Library for review. Nothing is "
                        + "installed automatically." + (sha256.isEmpty()
                        ? "\nNo published SHA-256 is available."
                        : "\nThe published SHA-256 will be checked."))
                .setPositiveButton("Download", (dialog, choice) -> attempt(
                        "Couldn't start the download",
                        "Return to Sideload or Library and try downloading the APK again.",
                        () -> startJob("download", new JSONObject()
                                .put("url", url)
                                .put("name", name)
                                .put("expectedPackage", expectedPackage)
                                .put("sha256", sha256), shortcut)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Adds the update panel, compact on Home and expanded with a check button in Settings, and
    // installs updateControls to redraw it. The status text follows a fixed priority: downloading,
    // verifying, checking, check error, known release, then up to date or never checked.
    private void addUpdateControls(LinearLayout parent, boolean expanded) {
        parent.addView(expanded ? Ui.title(this, "App updates", 20)
                : Ui.text(this, "APP UPDATES", 10, Ui.ACCENT));
        Ui.gap(parent, 4);
        TextView updateStatus = Ui.paragraph(parent, "");
        Button check = expanded
                ? Ui.button(this, "Check for updates", false, () -> checkForUpdate(true)) : null;
        if (check != null) parent.addView(check);
        Button install = expanded
                ? Ui.button(this, "", false, this::updateAction)
                : Ui.edgeAlignedButton(this, "", this::updateAction);
        parent.addView(install);
        updateControls = () -> {
            // Before any check has run this session, a fully downloaded update recorded in
            // update_job is offered if it is newer and its file is ready.
            if (lastUpdateCheck < 0L && updateRelease == null && !WorkService.updating) {
                try {
                    JSONObject pending = Store.read(this, AppUpdate.JOB);
                    if (pending.optBoolean("ready")) {
                        UpdateRelease pendingRelease = AppUpdate.parse(pending);
                        if (pendingRelease.newerThan(installedVersion)
                                && AppUpdate.ready(this, pendingRelease)) {
                            updateRelease = pendingRelease;
                        }
                    }
                } catch (IOException | IllegalArgumentException ignored) {
                    // An invalid leftover manifest is ignored.
                }
            }
            boolean ready = updateRelease != null && AppUpdate.ready(this, updateRelease);
            String text;
            if (WorkService.updating) {
                text = "Downloading and verifying the update…";
            } else if (verifyingUpdate) {
                text = "Verifying the APK before installation…";
            } else if (checkingUpdate) {
                text = "Checking for updates…";
            } else if (!updateCheckError.isEmpty()) {
                text = updateCheckError;
            } else if (updateRelease != null) {
                JSONObject pending = Store.read(this, AppUpdate.JOB);
                // An error is shown only when the update record belongs to this release's sha256;
                // a record still marked running without an error is reported as interrupted.
                String pendingError = updateRelease.sha256.equals(pending.optString("sha256"))
                        ? pending.optString("error", pending.optBoolean("running")
                        ? "Download interrupted. Try again." : "") : "";
                text = ready
                        ? "ATV Launcher " + updateRelease.version + " is ready to install."
                        : "ATV Launcher " + updateRelease.version + " is available."
                        + (pendingError.isEmpty() ? "" : '\n' + pendingError);
            } else {
                text = lastUpdateCheck >= 0L
                        ? "ATV Launcher is up to date." : "Check for a newer version of ATV Launcher.";
            }
            updateStatus.setText(text);
            if (check != null)
                check.setText(checkingUpdate ? "Checking for updates…" : "Check for updates");
            // The button is hidden when no update is known and none is downloading.
            boolean showInstall = WorkService.updating || updateRelease != null;
            install.setVisibility(showInstall ? View.VISIBLE : View.GONE);
            install.setText(WorkService.updating ? "Cancel update download"
                    : ready ? "Install update"
                    : "Update to " + (updateRelease == null ? "" : updateRelease.version));
        };
        refreshUpdates();
    }

    private void refreshUpdates() {
        if (updateControls != null) updateControls.run();
    }

    // Starts a background check unless one is already running or an update is being verified. An
    // interactive call during a running check only sets the toast flag, so the user still gets
    // feedback when that check ends.
    private void checkForUpdate(boolean interactive) {
        if (verifyingUpdate) return;
        if (interactive) notifyIfUpToDate = true;
        if (checkingUpdate) return;
        // Timestamped at the start, so a failed check also resets Home's five-minute throttle.
        lastUpdateCheck = SystemClock.elapsedRealtime();
        checkingUpdate = true;
        updateCheckError = "";
        refreshUpdates();
        io.execute(() -> {
            UpdateRelease latest = null;
            // Any failure leaves this generic message; only a completed check clears it.
            String error = "Couldn’t check for updates. Try again later or check your Wi-Fi connection.";
            try {
                UpdateRelease release = AppUpdate.check();
                // Releases that are not newer than the installed version are treated as no update.
                latest = release.newerThan(installedVersion) ? release : null;
                error = "";
            } catch (Exception ignored) {
                // Reported through the generic status text.
            }
            UpdateRelease found = latest;
            String failure = error;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                updateRelease = found;
                updateCheckError = failure;
                checkingUpdate = false;
                // The toast appears only for a requested check that succeeded and found nothing,
                // and only while resumed.
                boolean announceUpToDate =
                        notifyIfUpToDate && found == null && failure.isEmpty();
                notifyIfUpToDate = false;
                refreshUpdates();
                if (announceUpToDate && resumed) {
                    Toast.makeText(this,
                            "No update available. You’re up to date.", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    // The update button's meaning depends on state: cancel a running download, start the download,
    // ask for install permission, or verify and install the downloaded APK.
    private void updateAction() {
        if (WorkService.updating) {
            startService(new Intent(this, WorkService.class).setAction("cancel-update"));
            return;
        }
        UpdateRelease release = updateRelease;
        if (release == null || checkingUpdate || verifyingUpdate) return;
        if (WorkService.busy) {
            error("Can't start the update yet",
                    "Wait for the current job to finish before updating ATV Launcher.");
            return;
        }
        // A release whose file is not ready is downloaded by WorkService using the encoded release
        // as payload.
        if (!AppUpdate.ready(this, release)) {
            attempt("Couldn't start the update download",
                    "Try downloading the ATV Launcher update again from Home or Settings.",
                    () -> startForegroundService(new Intent(this, WorkService.class)
                            .setAction("update")
                            .putExtra("payload", AppUpdate.encode(release).toString())));
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setTitle("Allow ATV Launcher to install the update")
                    .setMessage("Enable “Allow from this source” for ATV Launcher, press Back, "
                            + "then choose Install update again.")
                    .setPositiveButton("Open settings", (dialog, choice) -> {
                        // Clears any queued Library install so returning from Settings does not
                        // install that APK instead of the update.
                        pendingInstall = "";
                        prefs().edit().remove("pendingInstall").apply();
                        openInstallSettings();
                    })
                    .setNegativeButton("Later", null)
                    .show();
            return;
        }
        // Verification runs on a worker thread; a failure deletes the file so the next click
        // downloads it again.
        verifyingUpdate = true;
        refreshUpdates();
        File apk = AppUpdate.file(this, release);
        io.execute(() -> {
            String failure = null;
            try {
                AppUpdate.verify(this, apk, release);
            } catch (Exception exception) {
                apk.delete();
                failure = ActionError.messageFor(exception,
                        "The downloaded update couldn't be verified.");
            }
            String verificationFailure = failure;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                verifyingUpdate = false;
                refreshUpdates();
                // Installs only if the user is still on a page with the update panel, so the
                // installer does not appear after the user left.
                if (!resumed || updateControls == null) return;
                if (verificationFailure != null) {
                    error("Update verification failed",
                            verificationFailure + " Check for updates and download it again.");
                } else if (WorkService.busy) {
                    error("Can't install the update yet",
                            "Wait for the current job to finish, then choose Install update again.");
                } else {
                    attempt("Couldn't install the update",
                            "Choose Install update again from Home or Settings.",
                            () -> launchInstaller(ApkProvider.updateUri(apk), UPDATE_INSTALL));
                }
            });
        });
    }

    // Builds the Settings page: the expanded update panel, install permission, storage actions,
    // and about and help text.
    private void settings() {
        heading("A toolkit that stays yours.", "Android TV & Google TV • Android 11+ • Version "
                + installedVersion);
        addUpdateControls(panel(content), true);
        LinearLayout installation = panel(content);
        installation.addView(Ui.title(this, "Installation", 20));
        action(installation, "Allow installing unknown apps", this::openInstallSettings);

        LinearLayout storage = panel(content);
        storage.addView(Ui.title(this, "Storage", 20));
        action(storage, "Delete all APKs saved by this app", () -> new AlertDialog.Builder(this)
                .setTitle("Delete saved APKs?")
                .setMessage("Only this app's saved APK files are deleted. Installed apps, your "
                        + "draft, and build history remain untouched. Export anything you want "
                        + "to keep first.")
                .setPositiveButton("Delete APK files", (dialog, choice) -> attempt(
                        "Couldn't delete saved APKs", "Check your TV's storage and try again.",
                        () -> {
                            if (WorkService.busy) {
                                throw new ActionError("Wait for the current job to finish before "
                                        + "deleting saved APKs.");
                            }
                            // Deletes only files ending in .apk; Library entries remain and show
                            // the file as removed.
                            File[] apks = Store.directory(this, "apks").listFiles();
                            int deleted = 0;
                            if (apks != null) {
                                for (File apk : apks) {
                                    if (apk.getName().endsWith(".apk") && apk.delete()) {
                                        deleted++;
                                    }
                                }
                            }
                            toast("Deleted " + deleted + " saved APK files.");
                        }))
                .setNegativeButton("Keep files", null)
                .show());
        action(storage, "Import local APK", () -> navigate("Sideload"));
        LinearLayout about = panel(content);
        about.addView(Ui.title(this, "Built for your TV", 20));
        Ui.paragraph(about, "A native frontend for https://builder.example.\n\n"
                + "No ads, analytics, accounts or Firebase. The app reads installed app names and "
                + "icons locally to help create shortcuts. Only the details you confirm are sent "
                + "to the builder. HTTPS is required for all downloads.");
        action(about, "Help & compatibility", () -> info("Good to know",
                "1. Install the original app, then install its launcher.\n\n"
                        + "2. A generated launcher is signed by the server. Existing launchers "
                        + "can only update if the signing key matches. Use a unique package to "
                        + "keep separate copies.\n\n"
                        + "3. Android always confirms installs and uninstalls. Enable “Allow "
                        + "from this source” when requested.\n\n"
                        + "4. Web shortcuts require a TV browser. Activities must be exported. "
                        + "URI access and vendor settings can be restricted by Android.\n\n"
                        + "5. File pickers are optional. Use HTTPS artwork URLs if your TV has "
                        + "no picker.\n\n"
                        + "6. If a build times out, check Library before retrying. POST requests "
                        + "are never retried automatically."));
    }

    // Dispatches activity results by request code. Installer results are handled whatever the
    // result code; the pickers need RESULT_OK and a data URI.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_INSTALL) {
            if (resultCode != RESULT_OK) {
                toast("Update not installed. You can try again from Home or Settings.");
            }
            refreshUpdates();
            return;
        }
        if (requestCode == INSTALL) {
            toast(resultCode == RESULT_OK ? "Installation completed." : "Installer closed. "
                    + "Check Library for installed status.");
            // Library refreshes in place when shown; otherwise the app navigates there to show the
            // installed status.
            if (refreshLibrary != null) refreshLibrary.run();
            else navigate("Library");
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == IMAGE_PICK) {
            // Role and draft are fixed before the async read, because imageRole can change before
            // the worker finishes.
            String role = imageRole;
            saveDraft();
            io.execute(() -> {
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) {
                        throw new ActionError("The selected image couldn't be opened. Choose "
                                + "another file or use an HTTPS link.");
                    }
                    // Net.read applies the same byte cap as URL artwork, then saveArtwork checks
                    // format and pixel count.
                    String file = saveArtwork(Net.read(input, 5242879), role);
                    runOnUiThread(() -> applyArtwork(role, file));
                } catch (Exception exception) {
                    runOnUiThread(() -> actionError("Couldn't import the " + role,
                            "Check that the file is still available, then choose it again or "
                                    + "use an HTTPS image link.",
                            exception));
                }
            });
        } else if (requestCode == APK_PICK) {
            if (WorkService.busy) {
                error("Can't import the APK yet",
                        "Wait for the current job to finish, then select the file again.");
                return;
            }
            toast("Importing APK…");
            io.execute(() -> {
                File file = null;
                try {
                    String id = UUID.randomUUID().toString();
                    file = new File(Store.directory(this, "apks"), id + ".apk");
                    try (InputStream input = getContentResolver().openInputStream(uri);
                            OutputStream output = new FileOutputStream(file)) {
                        if (input == null) {
                            throw new ActionError("The selected file couldn't be opened. Check "
                                    + "that it's still available.");
                        }
                        byte[] chunk = new byte[65536];
                        long total = 0;
                        while (true) {
                            int read = input.read(chunk);
                            if (read == -1) break;
                            total += read;
                            // 512L << 20 is 536,870,912 bytes; the check runs before each chunk is
                            // written, so a larger file fails on the chunk that crosses the limit.
                            if (total > 512L << 20) {
                                throw new ActionError("Choose an APK no larger than 512 MB.");
                            }
                            output.write(chunk, 0, read);
                        }
                    }
                    PackageInfo info = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                            PackageManager.GET_SIGNING_CERTIFICATES);
                    if (info == null || info.signingInfo == null) {
                        throw new ActionError("Android couldn't read this as a signed APK. "
                                + "Choose a different file from a source you trust.");
                    }
                    // No app label is read, so the package name also serves as the entry name.
                    Store.add(this, new JSONObject().put("id", id).put("file", file.getName())
                            .put("name", info.packageName).put("package", info.packageName)
                            .put("kind", "import").put("created", System.currentTimeMillis())
                            .put("sha256", WorkService.hash(file))
                            .put("versionCode", info.getLongVersionCode())
                            .put("version", info.versionName));
                    runOnUiThread(() -> {
                        toast("APK imported. Select it in Library to review and install.");
                        navigate("Library");
                    });
                } catch (Exception exception) {
                    if (file != null) file.delete();
                    runOnUiThread(() -> actionError("Couldn't import the APK",
                            "Check that the file is still available and the TV has enough "
                                    + "free space, then try again.",
                            exception));
                }
            });
        } else if (requestCode == EXPORT_APK) {
            // Read on the main thread before the worker starts, since the field may change later.
            String file = exportFile;
            io.execute(() -> {
                try {
                    File source = new File(Store.directory(this, "apks"), file);
                    if (!source.isFile()) {
                        throw new ActionError("The saved APK is missing. Download or rebuild it "
                                + "before exporting.");
                    }
                    try (InputStream input = new FileInputStream(source);
                            OutputStream output = getContentResolver().openOutputStream(uri)) {
                        copy(input, output);
                    }
                    runOnUiThread(() -> toast("APK exported."));
                } catch (Exception exception) {
                    runOnUiThread(() -> actionError("Couldn't export the APK",
                            "Check that the destination is still connected and has enough "
                                    + "free space, then try again.",
                            exception));
                }
            });
        }
    }

    // Takes ownership of both streams and closes them even when one is null; a null stream, as a
    // content resolver can return, becomes an IOException.
    private static void copy(InputStream input, OutputStream output) throws IOException {
        try (InputStream source = input; OutputStream destination = output) {
            if (source == null || destination == null) throw new IOException("Cannot access this file.");
            byte[] chunk = new byte[65536];
            int read;
            while ((read = source.read(chunk)) != -1) destination.write(chunk, 0, read);
        }
    }

    @Override
    public void onBackPressed() {
        // With no UI built, as on a non-TV device, Back simply finishes.
        if (content == null) {
            finish();
            return;
        }
        // Back from any page returns to Home; on Home, leaving is confirmed first.
        if (!"Home".equals(page)) navigate("Home");
        else new AlertDialog.Builder(this)
                .setTitle("Leave ATV Launcher?")
                .setMessage(WorkService.busy
                        ? "Your job will continue in the background."
                        : "Your saved APKs and draft will be here next time.")
                .setPositiveButton("Leave", (dialog, choice) -> finish())
                .setNegativeButton("Stay", null)
                .show();
    }

    // Callback for prompt's accepted, trimmed text.
    private interface TextResult {
        void accept(String value);
    }

    // Like Runnable but allowed to throw, so attempt can wrap JSON, file and ActionError failures
    // in one place.
    private interface Checked {
        void run() throws Exception;
    }

    // Decorative banner preview drawn entirely on a canvas: a rounded gradient card with rings, an
    // accent icon and up to two label lines.
    static final class BannerView extends View {
        private final String label;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BannerView(Context context, String label) {
            super(context);
            this.label = label;
            // Marked important so the content description below is announced by accessibility
            // services.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        public CharSequence getContentDescription() {
            return "TV banner preview: " + label;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            // The save and restore pair limits the rounded-corner clip to this draw.
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(
                    new RectF(0, 0, width, height),
                    16f,
                    16f,
                    Path.Direction.CW);
            canvas.clipPath(clip);
            paint.setShader(new LinearGradient(0, 0, width, height,
                    new int[]{0xff264e3c, 0xff142c26}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(0x306b9e6d);
            // Four circles centred near the top-right corner, with radii 0.30, 0.48, 0.66 and 0.84
            // of the width, partly clipped by the card.
            for (int ring = 0; ring < 4; ring++) {
                canvas.drawCircle(width * .9f, height * .15f,
                        width * (.30f + ring * .18f), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            drawCompactContent(canvas, width, height);
            canvas.restore();
        }

        /**
         * Union of the ink bounds of the first two lines, the second shifted down by one line
         * height; coordinates are relative to the first baseline.
         */
        private RectF textBounds(String[] lines, float lineHeight) {
            RectF bounds = new RectF();
            Rect measured = new Rect();
            for (int index = 0; index < Math.min(2, lines.length); index++) {
                paint.getTextBounds(lines[index], 0, lines[index].length(), measured);
                RectF line = new RectF(measured);
                line.offset(0, index * lineHeight);
                if (index == 0) bounds.set(line);
                else bounds.union(line);
            }
            return bounds;
        }

        /**
         * Centres the icon and text as one group. The icon is at most 36 dp, and the text starts
         * at up to 18 dp and shrinks in proportion when it is wider than the space left.
         */
        private void drawCompactContent(Canvas canvas, float width, float height) {
            float inset = Ui.dp(getContext(), 16);
            float spacing = Ui.dp(getContext(), 12);
            float iconSize = Math.min(Ui.dp(getContext(), 36), height - inset * 2);
            float availableText = width - inset * 2 - iconSize - spacing;
            // A view too small for the insets draws no icon or text.
            if (iconSize <= 0 || availableText <= 0) return;

            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Also capped by the inner height divided by 2.4. Example: 100 px high with 16 px
            // insets gives (100 − 32) / 2.4 ≈ 28.3 px.
            paint.setTextSize(Math.min(Ui.dp(getContext(), 18), (height - inset * 2) / 2.4f));
            // A '|' in the label also breaks lines; only the first two lines are measured and
            // drawn.
            String[] lines = label.replace('|', '\n').split("\n");
            float lineHeight = paint.getTextSize() * 1.2f;
            RectF measured = textBounds(lines, lineHeight);
            if (measured.width() > availableText) {
                // Scales the size by available over measured width. Example: 18 px text measuring
                // 150 px in 120 px becomes 14.4 px, then bounds are measured again.
                paint.setTextSize(paint.getTextSize() * availableText / measured.width());
                lineHeight = paint.getTextSize() * 1.2f;
                measured = textBounds(lines, lineHeight);
            }

            float groupWidth = iconSize + spacing + measured.width();
            float iconLeft = (width - groupWidth) / 2f;
            float iconTop = (height - iconSize) / 2f;
            paint.setColor(Ui.ACCENT);
            canvas.drawRoundRect(new RectF(iconLeft, iconTop,
                    iconLeft + iconSize, iconTop + iconSize),
                    Ui.dp(getContext(), 7), Ui.dp(getContext(), 7), paint);
            paint.setColor(Ui.BG);
            Path chevron = new Path();
            chevron.moveTo(iconLeft + 0.38f * iconSize, iconTop + 0.27f * iconSize);
            chevron.lineTo(iconLeft + 0.72f * iconSize, iconTop + 0.50f * iconSize);
            chevron.lineTo(iconLeft + 0.38f * iconSize, iconTop + 0.73f * iconSize);
            chevron.close();
            canvas.drawPath(chevron, paint);

            float textLeft = iconLeft + iconSize + spacing;
            // measured.top is negative above the baseline, so subtracting it places the top of the
            // text ink at the vertically centred position.
            float textTop = (height - measured.height()) / 2f - measured.top;
            paint.setColor(Ui.TEXT);
            for (int index = 0; index < Math.min(2, lines.length); index++) {
                // Subtracting measured.left aligns the ink's left edge, not the glyph origin, with
                // the gap after the icon.
                canvas.drawText(lines[index], textLeft - measured.left,
                        textTop + index * lineHeight, paint);
            }
        }
    }
}
