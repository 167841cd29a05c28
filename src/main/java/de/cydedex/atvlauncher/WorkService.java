/*
 * Runs one background job at a time as a foreground service. The job is one of three kinds:
 * building a shortcut APK through a remote builder and downloading the result, downloading an APK
 * from a given URL, or downloading and verifying a launcher update. onStartCommand validates the
 * request, sets the shared static flags and hands the work to a single-thread executor. Progress
 * text goes through update(), which sets status and refreshes notification 7. Every job ends in
 * finishJob, which clears the flags and posts a final notification. A cancel request only sets the
 * cancelled flag; checkCancelled turns that flag into an IOException inside the running job.
 */
package de.cydedex.atvlauncher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkService extends Service {
    /**
     * Intent extra carrying a caller-chosen job id; it is used only when it passes the UUID
     * pattern in onStartCommand.
     */
    static final String JOB_ID = "jobId";

    private static final String CHANNEL = "apk_jobs";
    /**
     * These fields are static so they outlive any single service instance. They are volatile
     * because the executor thread writes them while other threads may read them.
     */
    static volatile boolean busy;
    /**
     * Incremented when a job starts and again when it finishes, so a reader can detect a state
     * change by comparing two values.
     */
    static volatile long stateVersion;
    static volatile boolean updating;
    static volatile String status = "";
    /**
     * A single worker thread runs jobs one after another; together with the busy check, at most
     * one job is in progress.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Per-instance cancel flag; it is reset to false each time a new job is accepted.
     */
    private volatile boolean cancelled;
    /**
     * The id of the latest start request; a finished job stops the service only up to the id it
     * read before clearing busy, so a job accepted after that keeps the service.
     */
    private volatile int lastStartId;

    /**
     * Requires both television UI mode and the leanback feature. A missing UiModeManager yields
     * false, and onStartCommand then refuses the job.
     */
    static boolean isTv(Context context) {
        UiModeManager manager = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound and is driven only by start intents.
        return null;
    }

    /**
     * Tapping the notification opens MainActivity on the Settings page for update jobs and on the
     * Library page otherwise. Progress notifications are ongoing and carry a Cancel action that
     * sends "cancel-update" or "cancel" back to this service. FLAG_UPDATE_CURRENT makes the latest
     * action replace the extras of the earlier PendingIntent with the same request code.
     */
    private Notification notification(String text, boolean progress, boolean update) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .putExtra("page", update ? "Settings" : "Library"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("ATV Launcher")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(progress)
                .setOnlyAlertOnce(true);
        if (progress) {
            Intent cancel = new Intent(this, WorkService.class)
                    .setAction(update ? "cancel-update" : "cancel");
            builder.addAction(new Notification.Action.Builder(null, "Cancel",
                    PendingIntent.getService(this, 1, cancel,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        }
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // The channel is created on every start; recreating it with the same id is harmless.
        notifications.createNotificationChannel(
                new NotificationChannel(CHANNEL, "APK builds & downloads", NotificationManager.IMPORTANCE_LOW));
        String action = intent == null ? null : intent.getAction();
        boolean cancelUpdate = "cancel-update".equals(action);
        if (cancelUpdate || "cancel".equals(action)) {
            // Only cancel the kind of job that is actually running.
            if (busy && cancelUpdate == updating) {
                cancelled = true;
                update(updating ? "Cancelling update download…"
                        : "Cancellation requested • a server build may still finish");
            } else if (!busy) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        // A second request while busy is dropped, not queued.
        if (busy) return START_NOT_STICKY;
        boolean updateRequest = "update".equals(action);
        // The foreground notification goes up before the checks, so a rejected request also shows
        // notification 7 briefly before removing it.
        startForeground(7, notification("Preparing…", true, updateRequest));
        if (intent == null || !isTv(this)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The flags are set before work is submitted, so a start arriving meanwhile already sees
        // busy.
        busy = true;
        updating = updateRequest;
        stateVersion++;
        cancelled = false;
        if (updateRequest) {
            final String payload = intent.getStringExtra("payload");
            // The raw update payload is parsed on the worker thread inside downloadUpdate.
            executor.execute(() -> downloadUpdate(payload, notifications));
            return START_NOT_STICKY;
        }
        // Accept only a well-formed UUID as the job id; otherwise generate one.
        String requestedId = intent.getStringExtra(JOB_ID);
        // The pattern accepts only lowercase hex, so an uppercase UUID is replaced by a random
        // one. The id later names the .part, .apk and artwork files.
        final String id = requestedId != null && requestedId.matches(
                "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}") ? requestedId : UUID.randomUUID().toString();
        try {
            // The initial job record is best effort; if writing it fails, the job still runs.
            Store.write(this, "job", new JSONObject().put("id", id).put("running", true)
                    .put("message", "Job in progress…"));
        } catch (Exception ignored) {
        }
        final String payload = intent.getStringExtra("payload");
        // The "build" action selects the builder path; any other action is treated as a direct URL
        // download.
        final boolean build = "build".equals(intent.getAction());
        executor.execute(() -> {
            // Declared outside try so the finally block can delete a leftover .part file.
            File partial = null;
            try {
                JSONObject request = new JSONObject(payload);
                JSONObject item = new JSONObject();
                String downloadUrl;
                if (build) {
                    File draft = Store.directory(this, "draft");
                    // The banner is optional: an empty value becomes null and no banner file is
                    // passed to the builder.
                    File banner = request.optString("banner").isEmpty() ? null :
                            new File(draft, request.getString("banner"));
                    update("Building your shortcut • usually about 20 seconds");
                    JSONObject result = Net.build(request,
                            new File(draft, request.getString("logo")), banner);
                    // A missing build_ok counts as failure. Any error hints are appended one per
                    // line with double quotes stripped.
                    if (!result.optBoolean("build_ok")) {
                        JSONArray hints = result.optJSONArray("error_hints");
                        throw new IOException("The builder rejected this request."
                                + (hints == null ? "" : "\n" + hints.join("\n").replace("\"", "")));
                    }
                    JSONObject builtApp = result.getJSONObject("app");
                    downloadUrl = Rules.builderLink(builtApp.getString("download_link"));
                    item.put("name", request.getString("app_name"))
                            .put("target", request.getString("app_package"))
                            .put("intent", request.optString("app_intent"))
                            .put("form", request)
                            .put("download", downloadUrl)
                            .put("kind", "shortcut");
                    // builtAt is recorded only when from_cache is explicitly false; a missing flag
                    // leaves it unset.
                    if (Boolean.FALSE.equals(builtApp.opt("from_cache")))
                        item.put("builtAt", System.currentTimeMillis());
                    // Copy the draft artwork into permanent storage under the job id.
                    for (String key : new String[]{"logo", "banner"}) {
                        String entry = request.optString(key);
                        if (entry.isEmpty()) continue;
                        // For example, entry "a1.png" under key "logo" becomes "<id>-logo.png",
                        // keeping the draft file's extension.
                        String stored = id + "-" + key + entry.substring(entry.lastIndexOf('.'));
                        try (InputStream input = new FileInputStream(new File(Store.directory(this, "draft"), entry));
                             OutputStream output = new FileOutputStream(new File(Store.directory(this, "artwork"), stored))) {
                            byte[] bytes = new byte[16384];
                            int read;
                            while ((read = input.read(bytes)) != -1) output.write(bytes, 0, read);
                        }
                        // Records the stored artwork name under "logoFile" or "bannerFile".
                        item.put(key + "File", stored);
                    }
                } else {
                    downloadUrl = Rules.https(request.getString("url")).toString();
                    item.put("name", request.optString("name", "Downloaded APK"))
                            .put("kind", "download").put("download", downloadUrl);
                }
                // Checked here so a cancel during the build stops the job before the download
                // begins.
                checkCancelled();
                update("Downloading APK…");
                partial = new File(Store.directory(this, "apks"), id + ".part");
                // A one-element array, because the lambda cannot reassign a captured local
                // variable.
                long[] lastNotification = {0};
                Net.download(downloadUrl, partial, (done, total) -> {
                    // The cancel check runs on every progress callback, so a cancel takes effect
                    // promptly even while notifications are throttled.
                    checkCancelled();
                    // At most one notification per 600 ms. With a known total the text shows a
                    // percentage, for example done 5,000,000 of 20,000,000 gives 25%; with a total
                    // of 0 or less it shows kilobytes.
                    if (System.currentTimeMillis() - lastNotification[0] <= 600) return;
                    update(total > 0 ? "Downloading • " + done * 100 / total + "%"
                            : "Downloading • " + done / 1024 + " KB");
                    lastNotification[0] = System.currentTimeMillis();
                });
                String expectedSha = request.optString("sha256");
                // The hash check is optional. The comparison ignores case because hash() returns
                // lowercase hex.
                if (!expectedSha.isEmpty() && !expectedSha.equalsIgnoreCase(hash(partial)))
                    throw new IOException("SHA-256 mismatch. This APK was not saved.");
                PackageInfo apk = getPackageManager()
                        .getPackageArchiveInfo(partial.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (apk == null || apk.signingInfo == null)
                    throw new IOException("The server did not supply a readable signed APK.");
                String expectedPackage = request.optString("expectedPackage");
                if (!expectedPackage.isEmpty() && !expectedPackage.equals(apk.packageName))
                    throw new IOException("Downloaded APK does not match the expected package.");
                // Builder output must use the expected shortcut package prefix, whatever
                // expectedPackage said.
                if (build && !apk.packageName.startsWith(Rules.SHORTCUT_PREFIX))
                    throw new IOException("Unexpected shortcut package from builder.");
                File file = new File(Store.directory(this, "apks"), id + ".apk");
                // The .part file becomes .apk only after every check passes, so rejected downloads
                // never get the final name.
                if (!partial.renameTo(file)) throw new IOException("Cannot save the APK.");
                item.put("id", id).put("file", file.getName()).put("package", apk.packageName)
                        .put("versionCode", apk.getLongVersionCode())
                        .put("version", apk.versionName)
                        .put("created", System.currentTimeMillis()).put("sha256", hash(file));
                Store.add(this, item);
                boolean autoInstalled = Rules.isLibraryShortcut(item.optString("kind"), apk.packageName);
                String message = autoInstalled ?
                        "APK ready — " + item.optString("name") + " added to Library." :
                        "APK ready — open Library to review and install.";
                JSONObject outcome = new JSONObject().put("message", message).put("success", true).put("id", id);
                // The success record replaces the in-progress record and carries no running flag.
                Store.write(this, "job", outcome);
                status = outcome.getString("message");
            } catch (Exception exception) {
                // Falls back to a generic message when the exception has none, so status is never
                // null.
                status = exception.getMessage() == null ? "The operation failed. Check your connection and try again."
                        : exception.getMessage();
                try {
                    Store.write(this, "job", new JSONObject().put("id", id).put("message", status).put("success", false));
                } catch (Exception ignored) {
                }
            } finally {
                // Runs on success and failure alike; after a successful rename the .part file no
                // longer exists.
                if (partial != null && partial.exists()) partial.delete();
                finishJob(notifications, false);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Update counterpart of the APK job. It writes its outcome under "update_job" rather than
     * "job" and ends with finishJob in update mode.
     */
    private void downloadUpdate(String payload, NotificationManager notifications) {
        File partial = new File(getCacheDir(), "atv-update.part.apk");
        // Starts empty. It becomes the encoded release once parsing succeeds, so a parse failure
        // leaves only the error in the stored record.
        JSONObject result = new JSONObject();
        try {
            UpdateRelease release = AppUpdate.parse(new JSONObject(payload));
            result = AppUpdate.encode(release);
            // Marks the update as running, keyed by the release hash, before the download starts.
            Store.write(this, AppUpdate.JOB, new JSONObject()
                    .put("sha256", release.sha256).put("running", true));
            update("Downloading ATV Launcher " + release.version + "…");
            long[] lastNotification = {0};
            AppUpdate.download(release, partial, (done, total) -> {
                checkCancelled();
                if (System.currentTimeMillis() - lastNotification[0] <= 600) return;
                lastNotification[0] = System.currentTimeMillis();
                update("Downloading update • " + done * 100 / total + "%");
            });
            // Checked between download, verification and saving, so a late cancel still prevents
            // the file from being kept.
            checkCancelled();
            update("Verifying update…");
            AppUpdate.verify(this, partial, release);
            checkCancelled();
            File destination = AppUpdate.file(this, release);
            // The file moves to its final location only after verification succeeds.
            if (!partial.renameTo(destination)) throw new IOException("Cannot save the verified update.");
            AppUpdate.prune(this, destination);
            result.put("ready", true);
            status = "Update verified — open Settings to install.";
        } catch (Exception exception) {
            status = exception.getMessage() == null ? "The update download failed."
                    : exception.getMessage();
            try {
                result.put("error", status);
            } catch (JSONException ignored) {
            }
        } finally {
            // The temporary file is removed and the result record written on every path; a failed
            // write is ignored so that finishJob still runs.
            if (partial.exists()) partial.delete();
            try {
                Store.write(this, AppUpdate.JOB, result);
            } catch (IOException ignored) {
            }
            finishJob(notifications, true);
        }
    }

    /**
     * Clears the flags and bumps stateVersion before any notification. The final notification uses
     * id 8 rather than the progress id 7, so it stays visible after stopForeground removes the
     * progress one.
     */
    private void finishJob(NotificationManager notifications, boolean update) {
        int startId = lastStartId;
        updating = false;
        busy = false;
        stateVersion++;
        stopForeground(true);
        notifications.notify(8, notification(status, false, update));
        stopSelf(startId);
    }

    private void checkCancelled() throws IOException {
        // Thread interruption also counts as cancellation. The message wording depends on whether
        // an update is running.
        if (cancelled || Thread.currentThread().isInterrupted())
            throw new IOException(updating ? "Update download cancelled."
                    : "Cancelled. A submitted server build may still finish, but no APK will be installed.");
    }

    private void update(String text) {
        status = text;
        // Reuses id 7, the id given to startForeground, so each call replaces the ongoing progress
        // notification.
        getSystemService(NotificationManager.class).notify(7, notification(text, true, updating));
    }

    /**
     * Returns 64 lowercase hex characters. The file is read in 64 KB chunks, so large APKs are not
     * loaded into memory at once.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[65536];
            int read;
            while ((read = input.read(bytes)) != -1) digest.update(bytes, 0, read);
        }
        StringBuilder builder = new StringBuilder();
        // Masking with 255 prevents sign extension, so byte -1 formats as "ff".
        for (byte value : digest.digest()) builder.append(String.format(Locale.US, "%02x", value & 255));
        return builder.toString();
    }

    @Override
    public void onDestroy() {
        // The running job aborts at its next checkCancelled. shutdown() lets that task finish its
        // current step instead of interrupting it.
        cancelled = true;
        executor.shutdown();
        super.onDestroy();
    }
}
