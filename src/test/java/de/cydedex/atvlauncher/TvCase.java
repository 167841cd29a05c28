/*
 * Shared ground of the tests: the TV's part (TvStart.playTv), the stand-in servers, and the way a
 * user drives MainActivity: rail buttons, dialog items, typed text, picker results and WorkService
 * jobs run to their end. Extra HTTPS pages for a test are served on builder.example:8443.
 */
package de.cydedex.atvlauncher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Base for the app's Robolectric tests, each run on a 960 by 540 landscape television
 * configuration with two custom shadows and native graphics. Before each test the TV state is set
 * up, WorkService's static flags are cleared and, once per JVM, a local HTTPS server is started
 * that answers from the pages map by request path. The helpers act as a user would: start
 * MainActivity, find and click views by their text, pick dialog items, type into dialogs, answer
 * pickers and run the WorkService job the activity started until its busy flag clears. The install
 * helpers register apps in Robolectric's package manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television",
        shadows = {ShadowMappedApk.class, ShadowRealSigningInfo.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class TvCase {
    /** The stand-in's published update APK: a real signed APK of this app, one version newer. */
    static File updateApk() {
        // The path comes from a system property of the test JVM; new File throws
        // NullPointerException if it is unset.
        return new File(System.getProperty("stubs.update.apk"));
    }

    // Request path to response body; it is static and never cleared here, so entries persist
    // across tests, and server worker threads read it, hence a concurrent map.
    static final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /** While set, /slow.apk sends half its body and waits for the latch. */
    static volatile CountDownLatch hold;
    // Started once and kept for the JVM's lifetime, since the port stays bound between tests.
    private static HttpsServer server;

    Application app;
    PackageManager packages;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<WorkService> service;

    @Before
    public void playTv() throws Exception {
        TvStart.playTv();
        app = RuntimeEnvironment.getApplication();
        packages = app.getPackageManager();
        // Robolectric keeps this between tests; a fresh TV has not allowed installs yet.
        shadowOf(packages).setCanRequestPackageInstalls(false);
        // These are static fields that outlive a test in the same JVM; without clearing them one
        // test's job state would carry into the next.
        WorkService.busy = false;
        WorkService.updating = false;
        WorkService.status = "";
        if (server == null) serve();
    }

    private static void serve() throws Exception {
        // The server's key and certificate come from a PKCS12 file in the directory named by a
        // system property; the same password opens the store and its key.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("stubs.dir") + "/stand-in.p12")) {
            keys.load(input, "stand-in".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and random source take the defaults,
        // and no client certificate is requested.
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 8);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // ISO-8859-1 maps each byte to one char, so any binary body can be checked for the
            // redirect: prefix without decoding errors.
            String redirect = body == null ? null : new String(body, "ISO-8859-1");
            if (redirect != null && redirect.startsWith("redirect:")) {
                // Skips the 9 characters of redirect: and uses the rest as the target.
                exchange.getResponseHeaders().set("Location", redirect.substring(9));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            // An unknown path gets 404 with no body; a known one gets 200 with its exact
            // Content-Length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                // Returning inside the try still closes the stream, which ends the exchange.
                if (body == null) return;
                // The volatile field is read once so a test clearing it mid-response cannot change
                // which branch runs.
                CountDownLatch wait = hold;
                if (wait != null && exchange.getRequestURI().getPath().equals("/slow.apk")) {
                    // Half the body is flushed before waiting, so the client sees a download in
                    // progress that stalls until the test counts the latch down; for a 5-byte
                    // body, bytes 0–1 go now and 2–4 after the wait.
                    output.write(body, 0, body.length / 2);
                    output.flush();
                    wait.await();
                    output.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    output.write(body);
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag; the response then closes with only the first half
                // of the declared length written.
                Thread.currentThread().interrupt();
            }
        });
        // A cached pool lets a held slow response wait while other requests are still served.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    MainActivity start(Intent intent) {
        // A TV is driven with a remote, never in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs startup work posted during setup before the test looks at views.
        idle();
        return activity;
    }

    void idle() {
        // Advances the paused main looper's clock by 900 ms, running every task due in that
        // window, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    }

    // Each round runs due main-thread work, checks, then sleeps 50 ms of real time so background
    // threads can progress; 400 rounds are at most 20 s real time and 360 s of looper time.
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 400; round++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("Timed out");
    }

    View view(String text) {
        // Only the activity window's tree is searched, so views inside dialogs, which have their
        // own windows, are not found here.
        View found = TvStart.find(activity.getWindow().getDecorView(), text);
        assertNotNull("No view shows \"" + text + "\"", found);
        return found;
    }

    boolean shows(String text) {
        return TvStart.find(activity.getWindow().getDecorView(), text) != null;
    }

    void click(String text) {
        view(text).performClick();
        idle();
    }

    AlertDialog dialog() {
        // The most recently created AlertDialog, which may already be dismissed; callers check
        // isShowing where that matters.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks a list item of the latest dialog by its text. */
    void choose(String item) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        // Items match by equals on their text, so a label must be given exactly.
        int index = Arrays.asList(items).indexOf(item);
        if (index < 0) fail("No item \"" + item + "\" in " + Arrays.toString(items));
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    void press(int button) {
        // getButton returns null before the dialog is shown, so this needs a showing dialog.
        dialog().getButton(button).performClick();
        idle();
    }

    /** Types into the latest dialog's first text field and presses its positive button. */
    void answer(String text) {
        fields(dialog().getWindow().getDecorView()).get(0).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Answers the activity's last started picker with a file. */
    void pick(File file) {
        // Takes the next recorded startActivityForResult, so each pick consumes one picker
        // request; receiveResult uses that intent to find the request code.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Starts the WorkService job that the activity started, without waiting for it. */
    void startJob() {
        // Takes the next service start the app recorded; each call consumes one.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("No job was started", intent);
        // Builds a new service from that intent and starts it with flags 0 and start id 1, then
        // returns at once.
        service = Robolectric.buildService(WorkService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the WorkService job that the activity started, to its end. */
    void runJob() throws InterruptedException {
        startJob();
        await(() -> !WorkService.busy);
    }

    JSONArray library() {
        // A missing or non-array items field reads as an empty Library.
        JSONArray items = Store.read(app, "library").optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    /** An installed app with a launcher (or TV launcher) activity, as the device would have it. */
    void install(String packageName, String label, boolean tv) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // The category decides whether the app is found as a TV launcher app or a phone launcher
        // app.
        filter.addCategory(tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        install(packageName, label, ApplicationInfo.FLAG_INSTALLED, ".Main", filter);
        shadowOf(packages).setApplicationIcon(packageName, new ColorDrawable(0xff3366cc));
    }

    /** The TV's own package installer, a system app that takes APK content URIs. */
    void systemInstaller() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        // addDataType throws only for a malformed MIME type, which this constant is not, so the
        // checked exception becomes an AssertionError.
        try {
            filter.addDataType("application/vnd.android.package-archive");
        } catch (IntentFilter.MalformedMimeTypeException impossible) {
            throw new AssertionError(impossible);
        }
        install("com.android.packageinstaller", null,
                ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_SYSTEM, ".InstallStart", filter);
    }

    /** An installed package with one exported activity answering the filter. */
    private void install(String packageName, String label, int flags, String activityName,
            IntentFilter filter) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        application.flags = flags;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        // The package is registered before the activity and filter, which attach to it.
        shadowOf(packages).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + activityName);
        // The activity's class name is the package name plus the suffix, so org.example.app with
        // .Main gives org.example.app.Main; it is exported so other packages can resolve it.
        shadowOf(packages).addActivityIfNotPresent(component).exported = true;
        shadowOf(packages).addIntentFilterForActivity(component, filter);
    }

    /** Builds a shortcut through the Builder as a user does and returns its Library entry. */
    JSONObject buildShortcut(String name, String packageName) throws Exception {
        // Fills name and package, generates, confirms the dialog and runs the job; the newest
        // Library entry is at index 0.
        start();
        click("Builder");
        List<EditText> inputs = fields(activity.getWindow().getDecorView());
        inputs.get(0).setText(name);
        inputs.get(1).setText(packageName);
        click("Generate my APK");
        press(AlertDialog.BUTTON_POSITIVE);
        runJob();
        // Runs main-thread work posted when the job ended before the Library is read.
        idle();
        return library().getJSONObject(0);
    }

    /** The text fields below root, in layout order (Builder: name, package, intent). */
    static List<EditText> fields(View root) {
        // Depth-first with children in index order, so fields come back in layout order.
        List<EditText> found = new ArrayList<>();
        if (root instanceof EditText) found.add((EditText) root);
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                found.addAll(fields(((ViewGroup) root).getChildAt(index)));
            }
        }
        return found;
    }

    <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Returns the first match depth-first, the root itself before any child.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                T found = find(((ViewGroup) root).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A real image file's bytes, made on the host. */
    static byte[] image(int width, int height, String format) throws Exception {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        // A blank one-bit image of the given size encoded by ImageIO in the named format, such as
        // png.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_BYTE_BINARY), format, output);
        return output.toByteArray();
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
