/*
 * Fetches a beta release manifest, downloads the APK it names into the app cache and checks that
 * file before it may be installed. The usual order is check(), then download() into file(), then
 * verify() on that same file, with ready() and prune() managing cached copies. The cache name is
 * built from the SHA-256, so each published build has exactly one cache path. UpdateRelease is the
 * shared record, and encode() writes the same keys that parse() reads back.
 */
package de.cydedex.atvlauncher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beta-only update protocol. The manifest describes one complete APK.
 */
final class AppUpdate {
    static final String JOB = "update_job";
    private static final String NAME_PATTERN = "atv-update-[a-f0-9]{64}\\.apk";

    static UpdateRelease check() throws IOException, JSONException {
        HttpsURLConnection connection = Net.openDirect(
            "https://updates.example/frontend-release.json");
        // The manifest body goes through Net.read with an 8192 limit before JSON parsing, so an
        // oversized reply never reaches JSONObject.
        try (InputStream input = connection.getInputStream()) {
            JSONObject manifest = new JSONObject(new String(
                Net.read(input, 8192), StandardCharsets.UTF_8));
            // opt() returns null for a missing key, so a manifest with no channel is rejected the
            // same way as a wrong one.
            if (!"beta".equals(manifest.opt("channel"))) {
                throw new IOException("Unexpected update channel.");
            }
            UpdateRelease release = parse(manifest);
            // The filename is cross-checked against the version; for example version "1.2.0" must
            // come with "atv-launcher-1.2.0-beta.apk".
            String expectedName = "atv-launcher-" + release.version + "-beta.apk";
            if (!expectedName.equals(manifest.opt("filename"))) {
                throw new IOException("Unexpected update filename.");
            }
            return release;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Shared by check() and by callers restoring an encode()d release, so any mismatch in type or
     * value becomes an IOException.
     */
    static UpdateRelease parse(JSONObject manifest) throws IOException {
        Object version = manifest.opt("version");
        Object checksum = manifest.opt("sha256");
        Object size = manifest.opt("bytes");
        // org.json parses integral numbers as Integer or Long, so "bytes": 1.5 or "bytes": "100"
        // fails here.
        if (!(version instanceof String) || !(checksum instanceof String)
            || !(size instanceof Integer) && !(size instanceof Long)) {
            throw new IOException("Invalid update metadata.");
        }
        try {
            return new UpdateRelease((String) version, (String) checksum,
                ((Number) size).longValue());
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid update metadata.", exception);
        }
    }

    static JSONObject encode(UpdateRelease release) throws JSONException {
        return new JSONObject()
            .put("version", release.version)
            .put("sha256", release.sha256)
            .put("bytes", release.bytes);
    }

    /**
     * The name must match NAME_PATTERN, so a checksum with uppercase hex or the wrong length makes
     * this throw IllegalArgumentException.
     */
    static File file(Context context, UpdateRelease release) {
        return cachedFile(context, "atv-update-" + release.sha256 + ".apk");
    }

    static File cachedFile(Context context, String name) {
        if (!name.matches(NAME_PATTERN)) {
            throw new IllegalArgumentException("Invalid update APK name.");
        }
        return new File(context.getCacheDir(), name);
    }

    static boolean ready(Context context, UpdateRelease release) {
        File file = file(context, release);
        // Only existence and size are checked here; the checksum and signer checks happen in
        // verify().
        return file.isFile() && file.length() == release.bytes;
    }

    /**
     * Deletes every cached update APK except keep, so a new download doesn't leave older builds
     * behind; listFiles returns null when the directory can't be read.
     */
    static void prune(Context context, File keep) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File candidate : files) {
            if (!candidate.equals(keep)
                && candidate.getName().matches(NAME_PATTERN)) {
                candidate.delete();
            }
        }
    }

    static void download(UpdateRelease release, File destination,
        Net.Progress progress) throws IOException {
        HttpsURLConnection connection = Net.openDirect(
            "https://updates.example/download-app.php");
        try {
            // The server's checksum header and length are compared before any body is read, so a
            // release published after check() aborts without writing.
            if (!release.sha256.equals(connection.getHeaderField(
                "X-Checksum-SHA256"))
                || connection.getContentLengthLong() != release.bytes) {
                throw new IOException("The release changed. Check for updates again.");
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[65_536];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The limit is checked before the write, so the destination never grows past
                    // release.bytes.
                    if (total > release.bytes) {
                        throw new IOException("The update is larger than expected.");
                    }
                    // Progress is reported with the total received, including the chunk about to
                    // be written.
                    progress.update(total, release.bytes);
                    output.write(buffer, 0, read);
                }
                // A stream that ends early leaves total short, and that case is reported instead
                // of being accepted.
                if (total != release.bytes) {
                    throw new IOException("The update download was incomplete.");
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    static void verify(Context context, File apk, UpdateRelease release)
        throws Exception {
        // Length is compared before hashing, which avoids hashing a file of the wrong size.
        if (!apk.isFile() || apk.length() != release.bytes
            || !release.sha256.equals(WorkService.hash(apk))) {
            throw new ActionError("The downloaded file didn't match the published checksum.");
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo installed = packageManager.getPackageInfo(
            context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo downloaded = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(),
            PackageManager.GET_SIGNING_CERTIFICATES);
        if (downloaded == null
            || !installed.packageName.equals(downloaded.packageName)) {
            throw new ActionError("The update is not an ATV Launcher APK.");
        }
        // Three conditions must all hold: the APK's versionName equals the manifest version, that
        // version is newer than the installed one, and the version code strictly increases.
        if (!release.version.equals(downloaded.versionName)
            || !release.newerThan(installed.versionName)
            || downloaded.getLongVersionCode() <= installed.getLongVersionCode()) {
            throw new ActionError("The update version does not match or is not newer.");
        }
        if (!sameSigners(installed.signingInfo, downloaded.signingInfo)) {
            throw new ActionError("The update's signing certificate does not match this installation.");
        }
    }

    /**
     * Signers are compared as sets, with equal non-zero counts required; missing signing info on
     * either side fails the check.
     */
    private static boolean sameSigners(SigningInfo installed, SigningInfo downloaded) {
        if (installed == null || downloaded == null) {
            return false;
        }
        Signature[] installedSigners = installed.getApkContentsSigners();
        Signature[] downloadedSigners = downloaded.getApkContentsSigners();
        return installedSigners != null && downloadedSigners != null
            && installedSigners.length > 0 && installedSigners.length == downloadedSigners.length
            && new HashSet<>(Arrays.asList(installedSigners)).equals(
            new HashSet<>(Arrays.asList(downloadedSigners)));
    }
}
