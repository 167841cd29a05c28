/*
 * HTTPS helpers for the builder, artwork links, APK downloads and the update server. Every read
 * is capped, so an oversized reply fails with an IOException instead of filling memory or
 * storage. The builder request is a single multipart POST that is never retried, because a
 * repeated POST could start a second server build.
 */
package de.cydedex.atvlauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * get and download go through open, which follows redirects by hand; build posts through
 * openDirect, so a redirect reply to the POST is never followed.
 */
final class Net {
    /**
     * Rules.builderLink resolves the builder's download links against this base and rejects any
     * other host or an explicit port.
     */
    static final String BUILDER = "https://builder.example";
    /**
     * 512 << 20 = 536,870,912 bytes, compared with the long content length and the long running
     * count in download.
     */
    private static final long MAX_APK = 512L << 20;
    /**
     * open tries hops 0 to 5, so it makes at most six requests: the first one plus five redirects.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Called after each chunk is written, with the running count and the announced length; an
     * IOException thrown here stops the download the same way as a read failure.
     */
    interface Progress {
        void update(long done, long total) throws IOException;
    }

    /** Reads the whole stream, failing once more than limit bytes arrive. */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The sum is taken as long so it cannot overflow int, and it is checked before
            // writing, so output never holds more than limit bytes; with limit 1 << 20 a stream of
            // exactly 1,048,576 bytes passes and one more byte fails.
            if (output.size() + (long) read > limit) throw new IOException("The reply is too large.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /** Opens one of the app's own fixed HTTPS URLs without following redirects. */
    static HttpsURLConnection openDirect(String url) throws IOException {
        // Rules.https throws IllegalArgumentException, not IOException, for a link that is not
        // https, has no host, or carries credentials or a fragment; for the first URL that
        // exception reaches the caller unchanged.
        HttpsURLConnection connection = (HttpsURLConnection) Rules.https(url).openConnection();
        // Redirects are off so that open can check each Location with Rules.https before going
        // there.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        // Each blocking read may wait 30 s; build raises this to 120 s for the builder's reply.
        connection.setReadTimeout(30000);
        return connection;
    }

    static byte[] get(String url, int limit) throws IOException {
        // open returns only a connection that answered 200; disconnect in finally runs even when
        // read throws on an oversized body.
        HttpsURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream()) {
            return read(input, limit);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the APK into file. Redirects are followed by hand, and only while they stay on
     * HTTPS. total is the announced length, or 0 or less when the server gives none.
     */
    static void download(String url, File file, Progress progress) throws IOException {
        HttpsURLConnection connection = open(url);
        try {
            // getContentLengthLong is -1 when no length is announced, which passes this check and
            // reaches progress as total.
            long total = connection.getContentLengthLong();
            // This check runs before the FileOutputStream is opened, so an announced oversize
            // leaves file untouched.
            if (total > MAX_APK) throw new IOException("The APK is larger than 512 MB.");
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long done = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    done += read;
                    // done counts the bytes before they are written, so file never grows past
                    // MAX_APK even when the server announced less or nothing; at 536,870,913 bytes
                    // the download stops.
                    if (done > MAX_APK) throw new IOException("The APK is larger than 512 MB.");
                    output.write(buffer, 0, read);
                    progress.update(done, total);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Sends the request's fields and the artwork to the builder once and returns its JSON reply. */
    static JSONObject build(JSONObject request, File logo, File banner) throws IOException, JSONException {
        HttpsURLConnection connection = openDirect(BUILDER);
        // The random UUID makes it unlikely that the boundary string occurs inside a field value
        // or a file's bytes.
        String boundary = "----atvl" + UUID.randomUUID();
        connection.setReadTimeout(120000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Chunk length 0 selects the default chunk size, so the body is streamed while it is
        // written instead of being buffered whole first.
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            // Closing the output ends the request body; only then is the response code read.
            try (OutputStream output = connection.getOutputStream()) {
                for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = request.get(key);
                    // Only top-level scalar values become form fields, through String.valueOf:
                    // true is sent as "true", 3 as "3"; nested objects and arrays are left out.
                    if (value instanceof JSONObject || value instanceof JSONArray) continue;
                    part(output, boundary, "name=\"" + key + "\"", null);
                    output.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                    output.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                // logo must not be null, since filePart calls getName on it; banner is optional.
                filePart(output, boundary, "logo", logo);
                if (banner != null) filePart(output, boundary, "banner", banner);
                // The final delimiter is the boundary with two trailing dashes, written once after
                // all parts.
                output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // A reply of 400 or above is read from the error stream, which is null when the server
            // sent no body; that case turns into an IOException naming the code.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) throw new IOException("The builder answered HTTP " + code + ".");
            try (InputStream input = stream) {
                // The reply is capped at 1 MiB and parsed as JSON, so an error reply whose body is
                // JSON is returned like a success and the caller must look inside it; a non-JSON
                // body throws JSONException.
                return new JSONObject(new String(read(input, 1 << 20), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes one part's header, e.g. "--B\r\nContent-Disposition: form-data;
     * name=\"app_name\"\r\n\r\n"; the caller writes the body and the CRLF that ends it.
     */
    private static void part(OutputStream output, String boundary, String disposition, String type)
            throws IOException {
        output.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The file is copied in 16 KiB chunks with no size cap, straight into the request stream.
     */
    private static void filePart(OutputStream output, String boundary, String name, File file)
            throws IOException {
        part(output, boundary, "name=\"" + name + "\"; filename=\"" + file.getName() + "\"",
                "application/octet-stream");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Opens an HTTPS GET and follows up to five redirects that stay on HTTPS. */
    private static HttpsURLConnection open(String url) throws IOException {
        String current = url;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpsURLConnection connection = openDirect(current);
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("Redirect without a location.");
                try {
                    // A target on http, with credentials or with a fragment fails Rules.https and
                    // becomes an IOException; a malformed Location throws MalformedURLException,
                    // which is already an IOException.
                    current = Rules.https(new URL(new URL(current), location).toString()).toString();
                } catch (IllegalArgumentException exception) {
                    throw new IOException("Redirects must stay on HTTPS.", exception);
                }
                continue;
            }
            // Any other code, including 204 or 206, fails; the connection is closed before the
            // exception.
            if (code != 200) {
                connection.disconnect();
                throw new IOException("The server answered HTTP " + code + ".");
            }
            // The caller owns this connection and must disconnect it, as get and download do in
            // their finally blocks.
            return connection;
        }
        // Reached after six redirect replies in a row.
        throw new IOException("Too many redirects.");
    }
}
