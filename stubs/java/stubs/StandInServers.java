/*
 * Stand-in for the two servers that the app names and that can't be had here:
 * https://updates.example (the release manifest and the update APK) and https://builder.example
 * (builds a launcher APK from the Builder's request and serves it). One HTTPS server on
 * 127.0.0.1:443 tells them apart by the Host header; stubs/hosts points both names at this machine
 * and stubs/stand-in.p12 holds the certificate that the JVM is told to trust. APKs are built for
 * real with Debian's aapt, zipalign and apksigner, signed with stubs/apk-signing.p12.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
    private static final String PASSWORD = "stand-in";
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static final String APP = "de.cydedex.atvlauncher";
    private static final String SHORTCUT_PREFIX = "de.eye_interactive.atvl.";
    private static final String PACKAGE = "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+";
    private static final Map<String, Integer> COLORS = Map.of("slate", 0x182F36, "cobalt", 0x244BDE,
            "lime", 0xA8CE43, "orchid", 0xC58CEB, "raspberry", 0xB5285F, "amber", 0xF6C86A,
            "sky", 0xA7DBF4, "pearl", 0xECE8DF);
    private static final Map<String, File> built = new HashMap<>();
    private static File stubs;
    private static File work;
    private static File update;
    private static String updateVersion;

    /**
     * Starts the server once per JVM (Robolectric loads this class again in every sandbox, so the
     * running flag is a system property) and returns the published update APK.
     */
    public static synchronized File start() throws Exception {
        String running = System.getProperty("stubs.update.apk");
        if (running != null) return new File(running);
        stubs = new File(System.getProperty("stubs.dir", "stubs")).getAbsoluteFile();
        work = Files.createTempDirectory("stand-in").toFile();
        update = publishUpdate();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(stubs, "stand-in.p12"))) {
            keys.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", StandInServers::handle);
        server.start();
        System.setProperty("stubs.update.apk", update.getPath());
        return update;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            boolean get = "GET".equals(exchange.getRequestMethod());
            if (host.equals("updates.example") && get && path.equals("/frontend-release.json")) {
                send(exchange, 200, "application/json", ("{\"channel\":\"beta\",\"version\":\"" + updateVersion
                        + "\",\"filename\":\"atv-launcher-" + updateVersion + "-beta.apk\",\"sha256\":\""
                        + sha256(Files.readAllBytes(update.toPath())) + "\",\"bytes\":" + update.length() + "}")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("updates.example") && get && path.equals("/download-app.php")) {
                byte[] apk = Files.readAllBytes(update.toPath());
                exchange.getResponseHeaders().set("X-Checksum-SHA256", sha256(apk));
                send(exchange, 200, "application/vnd.android.package-archive", apk);
            } else if (host.equals("builder.example") && "POST".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "application/json", build(parts(exchange)).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("builder.example") && get && path.matches("/apk/[a-f0-9]{64}\\.apk")
                    && built.containsKey(path.substring(5, 69))) {
                send(exchange, 200, "application/vnd.android.package-archive",
                        Files.readAllBytes(built.get(path.substring(5, 69)).toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception exception) {
            send(exchange, 500, "text/plain", String.valueOf(exception).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** The update: this app's package with the next patch version and a higher versionCode. */
    private static File publishUpdate() throws Exception {
        String manifest = Files.readString(new File(stubs, "../src/main/AndroidManifest.xml").toPath());
        Matcher code = Pattern.compile("versionCode=\"(\\d+)\"").matcher(manifest);
        Matcher name = Pattern.compile("versionName=\"(\\d+)\\.(\\d+)\\.(\\d+)\"").matcher(manifest);
        if (!code.find() || !name.find()) throw new IOException("The app's manifest has no version.");
        updateVersion = name.group(1) + "." + name.group(2) + "." + (Integer.parseInt(name.group(3)) + 1);
        File dir = new File(work, "update");
        dir.mkdirs();
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + APP
                        + "\" android:versionCode=\"" + (Long.parseLong(code.group(1)) + 1)
                        + "\" android:versionName=\"" + updateVersion + "\">\n"
                        + "  <application android:label=\"ATV Launcher\" android:hasCode=\"false\" />\n</manifest>\n");
        return signed(dir, new File(work, "update.apk"));
    }

    /** Reads a multipart/form-data body into its named parts. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) throw new IOException("Expected multipart/form-data.");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(data, delimiter, 0);
        while (start >= 0 && start + delimiter.length + 2 <= data.length
                && data[start + delimiter.length] != '-') {
            int headers = start + delimiter.length + 2;
            int content = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers) + 4;
            int next = indexOf(data, delimiter, content);
            if (content < 4 || next < 0) throw new IOException("Malformed multipart body.");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"")
                    .matcher(new String(data, headers, content - headers, StandardCharsets.UTF_8));
            if (name.find()) parts.put(name.group(1), java.util.Arrays.copyOfRange(data, content, next));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        outer:
        for (int index = from; index <= data.length - wanted.length; index++) {
            for (int offset = 0; offset < wanted.length; offset++) {
                if (data[index + offset] != wanted[offset]) continue outer;
            }
            return index;
        }
        return -1;
    }

    /** Builds (or finds in the cache) the launcher APK for one request and answers the app's JSON. */
    private static synchronized String build(Map<String, byte[]> parts) throws Exception {
        String name = text(parts, "app_name").trim();
        String target = text(parts, "app_package");
        String intent = text(parts, "app_intent");
        List<String> hints = new ArrayList<>();
        if (name.length() < 3 || name.length() > 20) hints.add("app_name must have 3 to 20 characters");
        if (!target.matches(PACKAGE)) hints.add("app_package is not a valid package name");
        if (!intent.isEmpty() && (!intent.startsWith("intent:") || !intent.endsWith(";end")))
            hints.add("app_intent must begin with intent: and end with ;end");
        BufferedImage logo = image(parts.get("logo"));
        if (logo == null) hints.add("logo must be a PNG or JPG image");
        BufferedImage banner = parts.containsKey("banner") ? image(parts.get("banner"))
                : logo == null ? null : banner(logo, text(parts, "app_banner_color"));
        if (parts.containsKey("banner") && banner == null) hints.add("banner must be a PNG or JPG image");
        if (!hints.isEmpty()) {
            return "{\"build_ok\":false,\"error_hints\":[\"" + String.join("\",\"", hints) + "\"]}";
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Map.Entry<String, byte[]> part : new TreeMap<>(parts).entrySet()) {
            if (part.getKey().equals("no_cache")) continue;
            digest.update((part.getKey() + "=" + part.getValue().length + ":").getBytes(StandardCharsets.UTF_8));
            digest.update(part.getValue());
        }
        String key = hex(digest.digest());
        boolean fromCache = built.containsKey(key) && !"true".equals(text(parts, "no_cache"));
        if (!fromCache) {
            String packageName = SHORTCUT_PREFIX + target.toLowerCase().replaceAll("[^a-z0-9]", "_")
                    + ("true".equals(text(parts, "unique")) ? "_" + key.substring(0, 8) : "");
            built.put(key, shortcut(key, packageName, name.replace('|', ' '), target, intent,
                    "games".equals(text(parts, "app_category")), logo, banner));
        }
        return "{\"build_ok\":true,\"app\":{\"download_link\":\"https://builder.example/apk/" + key
                + ".apk\",\"from_cache\":" + fromCache + "}}";
    }

    private static File shortcut(String key, String packageName, String label, String target, String intent,
            boolean game, BufferedImage logo, BufferedImage banner) throws Exception {
        File dir = new File(work, key);
        File drawable = new File(dir, "res/drawable");
        File values = new File(dir, "res/values");
        drawable.mkdirs();
        values.mkdirs();
        ImageIO.write(logo, "png", new File(drawable, "logo.png"));
        ImageIO.write(banner, "png", new File(drawable, "banner.png"));
        Files.writeString(new File(values, "strings.xml").toPath(), "<resources>\n"
                + "  <string name=\"label\">" + resource(label) + "</string>\n"
                + "  <string name=\"target\">" + resource(target) + "</string>\n"
                + "  <string name=\"intent\">" + resource(intent) + "</string>\n</resources>\n");
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                        + packageName + "\" android:versionCode=\"1\" android:versionName=\"1.0\">\n"
                        + "  <application android:label=\"@string/label\" android:icon=\"@drawable/logo\""
                        + " android:banner=\"@drawable/banner\" android:isGame=\"" + game
                        + "\" android:hasCode=\"false\">\n"
                        + "    <meta-data android:name=\"target_package\" android:value=\"@string/target\" />\n"
                        + "    <meta-data android:name=\"target_intent\" android:value=\"@string/intent\" />\n"
                        + "    <activity android:name=\"" + packageName + ".Launch\" android:exported=\"true\">\n"
                        + "      <intent-filter>\n"
                        + "        <action android:name=\"android.intent.action.MAIN\" />\n"
                        + "        <category android:name=\"android.intent.category.LEANBACK_LAUNCHER\" />\n"
                        + "      </intent-filter>\n    </activity>\n  </application>\n</manifest>\n");
        return signed(dir, new File(work, key + ".apk"));
    }

    /** A banner of 320 x 180 in the chosen colour with the logo centred on it. */
    private static BufferedImage banner(BufferedImage logo, String color) {
        BufferedImage banner = new BufferedImage(320, 180, BufferedImage.TYPE_INT_ARGB);
        Graphics2D canvas = banner.createGraphics();
        canvas.setColor(new Color(COLORS.getOrDefault(color, COLORS.get("slate"))));
        canvas.fillRect(0, 0, 320, 180);
        double scale = 128.0 / Math.max(logo.getWidth(), logo.getHeight());
        int width = (int) Math.round(logo.getWidth() * scale);
        int height = (int) Math.round(logo.getHeight() * scale);
        canvas.drawImage(logo, (320 - width) / 2, (180 - height) / 2, width, height, null);
        canvas.dispose();
        return banner;
    }

    private static File signed(File dir, File apk) throws Exception {
        File unsigned = new File(dir, "unsigned.apk");
        File aligned = new File(dir, "aligned.apk");
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-M",
                new File(dir, "AndroidManifest.xml").getPath(), "-I", FRAMEWORK, "-F", unsigned.getPath()));
        if (new File(dir, "res").isDirectory()) aapt.addAll(List.of("-S", new File(dir, "res").getPath()));
        run(aapt);
        run(List.of("zipalign", "-f", "4", unsigned.getPath(), aligned.getPath()));
        run(List.of("apksigner", "sign", "--ks", new File(stubs, "apk-signing.p12").getPath(),
                "--ks-pass", "pass:" + PASSWORD, "--v4-signing-enabled", "false",
                "--out", apk.getPath(), aligned.getPath()));
        return apk;
    }

    private static void run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(command.get(0) + " failed: " + output);
    }

    private static String resource(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;") + "\"";
    }

    private static BufferedImage image(byte[] bytes) throws IOException {
        return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value & 255));
        return text.toString();
    }
}
