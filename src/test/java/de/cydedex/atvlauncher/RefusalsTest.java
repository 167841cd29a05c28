/*
 * The error paths the jobs rest on: what WorkService, AppUpdate, ApkProvider and the artwork
 * picker refuse, and what each refusal leaves behind.
 */
package de.cydedex.atvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Runs the app's refusal paths and checks both the message the user sees and what each refusal
 * leaves behind. Download and build jobs go through the private job helper, which starts
 * WorkService directly, polls until its busy flag clears and reads the message from the stored job
 * record; the test then checks that no APK file or Library entry was kept. Update checks call
 * AppUpdate directly and expect exceptions. The provider test calls a Robolectric-built
 * ApkProvider, and the artwork test drives the Builder screen with picker results.
 */
public class RefusalsTest extends TvCase {
    /** Runs one WorkService job with the given action and payload; returns the job's message. */
    private String job(String action, JSONObject payload) throws Exception {
        Robolectric.buildService(WorkService.class, new Intent(app, WorkService.class)
                .setAction(action).putExtra("payload", payload.toString())).create().startCommand(0, 1);
        // Polls until WorkService clears its busy flag, running due main-thread work each round;
        // TvCase.await fails the test after 400 rounds.
        await(() -> !WorkService.busy);
        // The outcome is read from the persisted job record, not from the service; optString
        // yields an empty string when no message was stored, which the last download assertion
        // relies on.
        return Store.read(app, "job").optString("message");
    }

    /** The update APK rewritten as a plain zip, without its signature. */
    private static byte[] unsigned() throws IOException {
        // Copies every entry except those under META-INF/, where a signed APK keeps its signature
        // files, so the result is still a readable zip of the same content but carries no
        // signature.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(updateApk()));
             ZipOutputStream output = new ZipOutputStream(bytes)) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                if (entry.getName().startsWith("META-INF/")) continue;
                output.putNextEntry(new ZipEntry(entry.getName()));
                input.transferTo(output);
            }
        }
        // The bytes are taken only after the try block because closing the ZipOutputStream writes
        // the central directory, without which the zip would be incomplete.
        return bytes.toByteArray();
    }

    @Test
    public void downloadJobsKeepNoApkThatFailsACheck() throws Exception {
        pages.put("/u.apk", bytes(updateApk()));
        pages.put("/unsigned.apk", unsigned());
        pages.put("/moved.apk", "redirect:http://builder.example:8443/u.apk".getBytes());
        String link = "https://builder.example:8443/";
        assertEquals("SHA-256 mismatch. This APK was not saved.", job("download",
                new JSONObject().put("url", link + "u.apk").put("sha256", "0".repeat(64))));
        assertEquals("Downloaded APK does not match the expected package.", job("download",
                new JSONObject().put("url", link + "u.apk").put("expectedPackage", "org.example.other")));
        assertEquals("The server did not supply a readable signed APK.", job("download",
                new JSONObject().put("url", link + "unsigned.apk")));
        assertEquals("Redirects must stay on HTTPS.", job("download",
                new JSONObject().put("url", link + "moved.apk")));
        assertEquals("The server answered HTTP 404.", job("download",
                new JSONObject().put("url", link + "missing.apk")));
        // A text file in the draft folder is named as the logo; the expected message has two
        // lines, a general refusal and then the reason for the logo field.
        Files.write(new File(Store.directory(app, "draft"), "logo.txt").toPath(), "x".getBytes());
        assertEquals("The builder rejected this request.\nlogo must be a PNG or JPG image", job("build",
                new JSONObject().put("app_name", "Kodi").put("app_package", "org.xbmc.kodi")
                        .put("logo", "logo.txt")));
        // Each of the refusals above must leave the apks folder and the Library empty.
        assertEquals(0, Store.directory(app, "apks").list().length);
        assertEquals(0, library().length());

        shadowOf(app.getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        // The old record is deleted first so that an empty message can only come from this run,
        // not from the last refusal.
        Store.delete(app, "job");
        assertEquals("", job("download", new JSONObject().put("url", link + "u.apk")));
    }

    @Test
    public void updatesAreDownloadedAndInstalledOnlyWhenEveryCheckHolds() throws Exception {
        UpdateRelease published = AppUpdate.check();
        File apk = new File(app.getCacheDir(), "update.apk");
        UpdateRelease changed = new UpdateRelease(published.version, "0".repeat(64), published.bytes);
        // The checksum here differs from the file that is fetched, so download throws, and the
        // next assertion shows no file is left at the destination.
        assertEquals("The release changed. Check for updates again.", assertThrows(IOException.class,
                () -> AppUpdate.download(changed, apk, (done, total) -> { })).getMessage());
        assertFalse(apk.exists());
        AppUpdate.download(published, apk, (done, total) -> { });
        AppUpdate.verify(app, apk, published);

        UpdateRelease otherVersion = new UpdateRelease("1.0.2", published.sha256, published.bytes);
        assertEquals("The update version does not match or is not newer.", assertThrows(
                ActionError.class, () -> AppUpdate.verify(app, apk, otherVersion)).getMessage());
        // Flipping the lowest bit of the last byte changes the hash but keeps the size.
        byte[] changedBytes = bytes(apk);
        changedBytes[changedBytes.length - 1] ^= 1;
        File tampered = new File(app.getCacheDir(), "tampered.apk");
        Files.write(tampered.toPath(), changedBytes);
        assertEquals("The downloaded file didn't match the published checksum.", assertThrows(
                ActionError.class, () -> AppUpdate.verify(app, tampered, published)).getMessage());
        // The unsigned zip gets a release whose hash and size match it, so the checksum check
        // passes and only the signature check can refuse it.
        Files.write(tampered.toPath(), unsigned());
        UpdateRelease unsignedRelease = new UpdateRelease(published.version,
                WorkService.hash(tampered), tampered.length());
        assertEquals("The update is not an ATV Launcher APK.", assertThrows(
                ActionError.class, () -> AppUpdate.verify(app, tampered, unsignedRelease)).getMessage());
        // With the installed package's signing info cleared, verify has no certificate to match,
        // so it refuses even the APK it accepted above.
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = null;
        assertEquals("The update's signing certificate does not match this installation.", assertThrows(
                ActionError.class, () -> AppUpdate.verify(app, apk, published)).getMessage());
    }

    @Test
    public void apkProviderRefusesWritesOtherModesAndMalformedUris() throws Exception {
        ApkProvider provider = Robolectric.setupContentProvider(ApkProvider.class,
                "de.cydedex.atvlauncher.apks");
        Files.write(new File(Store.directory(app, "apks"), "a.apk").toPath(), new byte[]{1});
        Uri saved = Uri.parse("content://de.cydedex.atvlauncher.apks/a.apk");
        provider.openFile(saved, "r").close();
        // Any mode other than read-only is refused as if the file were missing.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(saved, "rw"));
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(saved, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(saved, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(saved, null, null));
        // Each path breaks one rule: another authority, a non-APK name, a subfolder, an update/
        // folder, or a file that does not exist; openFile must throw and query must return null
        // for each.
        for (String path : new String[]{"other.authority/a.apk", "de.cydedex.atvlauncher.apks/a.txt",
                "de.cydedex.atvlauncher.apks/x/a.apk", "de.cydedex.atvlauncher.apks/update/a.apk",
                "de.cydedex.atvlauncher.apks/b.apk"}) {
            Uri uri = Uri.parse("content://" + path);
            assertThrows(path, FileNotFoundException.class, () -> provider.openFile(uri, "r"));
            assertNull(path, provider.query(uri, null, null, null, null));
        }
    }

    @Test
    public void artworkMustBeAReadableImageOfAtMostTwelveMegapixels() throws Exception {
        start();
        click("Builder");
        File file = File.createTempFile("logo", ".png");
        byte[] header = image(4, 4, "png");
        // The three files fail at different stages, in the same order as messages: text with no
        // image header, a PNG cut to its first 12 bytes, and a 4000 by 3001 PNG of 12,004,000
        // pixels, just over twelve million.
        byte[][] refused = {"GIF89a not allowed".getBytes(), java.util.Arrays.copyOf(header, 12),
                image(4000, 3001, "png")};
        String[] messages = {"Choose a valid PNG, JPG, WebP or AVIF image.",
                "This image couldn't be opened. Try another image.",
                "Choose an image with no more than 12 megapixels."};
        for (int index = 0; index < refused.length; index++) {
            Files.write(file.toPath(), refused[index]);
            click("Logo  ·  Default ATV icon");
            choose("Choose image from device / USB");
            pick(file);
            String expected = messages[index];
            // expected is copied into a local so the lambda captures an effectively final value
            // for this round.
            await(() -> dialog().isShowing() && message().equals(expected));
            dialog().dismiss();
        }
        // After every refusal the draft still has no logo and no image was copied into the draft
        // folder.
        assertTrue(Store.read(app, "draft").optString("logo").isEmpty());
        assertEquals(0, Store.directory(app, "draft").list().length);
    }
}
