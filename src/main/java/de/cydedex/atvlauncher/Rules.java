/*
 * Input rules shared by the pages and the background jobs: which links are accepted, which
 * packages count as generated shortcuts, the shortcut name cap, the Builder's validation and the
 * intent: URIs that the templates produce. Every intent made here passes validate.
 */
package de.cydedex.atvlauncher;

import android.content.Intent;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.function.Function;

final class Rules {
    /** Package prefix of every launcher APK that the builder generates. */
    static final String SHORTCUT_PREFIX = "de.eye_interactive.atvl.";
    static final int NAME_MAX = 20;
    private static final String PACKAGE = "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+";

    /** An https URL with a host and neither credentials nor a fragment. */
    static URL https(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException("Only HTTPS links with a host are accepted.");
            }
            return uri.toURL();
        } catch (URISyntaxException | MalformedURLException | NullPointerException exception) {
            throw new IllegalArgumentException("Invalid link.", exception);
        }
    }

    /** Resolves the builder's download_link; the result must stay on the builder's host. */
    static String builderLink(String link) {
        URL resolved = https(URI.create(Net.BUILDER + "/").resolve(link).toString());
        if (!"builder.example".equalsIgnoreCase(resolved.getHost()) || resolved.getPort() != -1) {
            throw new IllegalArgumentException("The builder linked to another host.");
        }
        return resolved.toString();
    }

    static boolean isLibraryShortcut(String kind, String packageName) {
        return "shortcut".equals(kind) || packageName != null && packageName.startsWith(SHORTCUT_PREFIX);
    }

    static boolean isSourceAppPackage(String packageName, String ownPackage) {
        return !packageName.equals(ownPackage) && !packageName.startsWith(SHORTCUT_PREFIX);
    }

    static String limitShortcutName(String name) {
        if (name.length() <= NAME_MAX) return name;
        int end = NAME_MAX;
        // A surrogate pair is never split.
        if (Character.isHighSurrogate(name.charAt(end - 1))) end--;
        return name.substring(0, end);
    }

    /**
     * Input filter arithmetic: the end of the part of source[start, end) that still fits when it
     * replaces dest[destStart, destEnd) under the name cap.
     */
    static int shortcutNameInsertionEnd(CharSequence source, int start, int end,
            CharSequence dest, int destStart, int destEnd) {
        int room = NAME_MAX - (dest.length() - (destEnd - destStart));
        if (room >= end - start) return end;
        int accepted = start + Math.max(0, room);
        if (accepted > start && Character.isHighSurrogate(source.charAt(accepted - 1))) accepted--;
        return accepted;
    }

    /** Returns null when the draft can be built, else the message to show. */
    static String validate(String name, String packageName, String intent) {
        String trimmed = name.trim();
        if (trimmed.length() < 3 || trimmed.length() > NAME_MAX)
            return "The shortcut name must have 3–20 characters.";
        if (!packageName.matches(PACKAGE))
            return "Enter a valid package name, for example com.example.app.";
        if (!intent.isEmpty() && (intent.length() < 20 || intent.length() > 300
                || !intent.startsWith("intent:") || !intent.endsWith(";end")))
            return "The intent must have 20–300 characters, begin with intent: and end with ;end.";
        return null;
    }

    static String websiteIntent(String url) {
        return checked(new Intent(Intent.ACTION_VIEW, Uri.parse(https(url).toString())));
    }

    static String youtubeVideoIdError(String id) {
        return id.matches("[A-Za-z0-9_-]{11}") ? null : "A video ID has 11 letters, digits, - or _.";
    }

    static String youtubeVideoIntent(String id) {
        if (youtubeVideoIdError(id) != null) throw new IllegalArgumentException("Invalid video ID.");
        return checked(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=" + id))
                .setPackage("com.google.android.youtube.tv"));
    }

    private static String checked(Intent intent) {
        String value = intent.toUri(Intent.URI_INTENT_SCHEME);
        if (value.length() > 300) throw new IllegalArgumentException("The link is too long.");
        return value;
    }
}
