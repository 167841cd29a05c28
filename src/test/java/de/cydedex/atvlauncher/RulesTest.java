/*
 * The rules the jobs rest on: accepted links, the Builder's validation and name cap, the banner
 * text layout, update metadata and the Library store.
 */
package de.cydedex.atvlauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Calls Rules, BannerLayout, AppUpdate and Store directly, with no UI, to check the rules behind
 * the jobs. Most tests pair accepted input with a list of refused inputs, and the loops pass each
 * input as the assertion message so a failure names the case that got through. The Library test
 * writes through Store and reads back through TvCase.library.
 */
public class RulesTest extends TvCase {
    @Test
    public void acceptsOnlyHttpsLinksAndBuilderDownloads() {
        // The accepted link comes back unchanged; each refused link below breaks one rule: plain
        // http, user info, a fragment, no host, or not a link at all.
        assertEquals("https://a.example/x.apk", Rules.https("https://a.example/x.apk").toString());
        for (String link : new String[]{"http://a.example/x.apk", "https://user@a.example/x.apk",
                "https://a.example/x.apk#top", "https:///x.apk", "not a link"}) {
            assertThrows(link, IllegalArgumentException.class, () -> Rules.https(link));
        }
        // A path becomes a full HTTPS link on the builder host; full links naming another host,
        // http or an explicit port are refused.
        assertEquals("https://builder.example/apk/k.apk", Rules.builderLink("/apk/k.apk"));
        for (String link : new String[]{"https://other.example/apk/k.apk",
                "http://builder.example/apk/k.apk", "https://builder.example:8443/apk/k.apk"}) {
            assertThrows(link, IllegalArgumentException.class, () -> Rules.builderLink(link));
        }
    }

    @Test
    public void validatesTheDraftAndCapsTheName() {
        // The name is trimmed before its length is checked, so " Kodi " passes with 4 characters
        // and " TV " fails with 2; an empty intent is allowed.
        assertNull(Rules.validate(" Kodi ", "org.xbmc.kodi", ""));
        assertEquals("The shortcut name must have 3–20 characters.",
                Rules.validate(" TV ", "org.xbmc.kodi", ""));
        assertEquals("Enter a valid package name, for example com.example.app.",
                Rules.validate("Kodi", "kodi", ""));
        // This intent does end with ;end but has only 18 characters, two below the minimum.
        assertEquals("The intent must have 20–300 characters, begin with intent: and end with ;end.",
                Rules.validate("Kodi", "org.xbmc.kodi", "intent:#Intent;end"));
        assertNull(Rules.validate("Kodi", "org.xbmc.kodi", Rules.websiteIntent("https://kodi.tv/")));
        assertNull(Rules.validate("Kodi", "org.xbmc.kodi", Rules.youtubeVideoIntent("dQw4w9WgXcQ")));
        // The ID has the right length of 11 but a question mark is not an allowed character.
        assertEquals("A video ID has 11 letters, digits, - or _.", Rules.youtubeVideoIdError("dQw4w9WgXc?"));

        String nineteen = "Nineteen characters";
        // The cap drops the emoji's surrogate pair whole rather than splitting it, and the x after
        // it goes too, leaving 19 characters.
        assertEquals(nineteen, Rules.limitShortcutName(nineteen + "\uD83D\uDE00x"));
        // Traced against a cap of 20: with 18 kept, 2 of abc fit; with 19 kept, the 2-unit emoji
        // has one free slot and is not split, so 0; replacing 3 of 20 characters frees 3, so all
        // of abc fits.
        assertEquals(2, Rules.shortcutNameInsertionEnd("abc", 0, 3, "x".repeat(18), 18, 18));
        assertEquals(0, Rules.shortcutNameInsertionEnd("\uD83D\uDE00", 0, 2, nineteen, 19, 19));
        assertEquals(3, Rules.shortcutNameInsertionEnd("abc", 0, 3, "x".repeat(20), 0, 3));
    }

    @Test
    public void wrapsShrinksAndShortensTheBannerText() {
        // Each character is modelled as half the point size wide, so n characters at size p
        // measure n × p / 2.
        BannerLayout.Metrics metrics = (text, pointSize, cjk) -> text.length() * pointSize / 2;
        BannerLayout pipes = BannerLayout.create("|Kodi| Media Center ", metrics);
        assertArrayEquals(new String[]{"Kodi", "Media Center"}, pipes.lines);
        assertEquals(23, pipes.pointSize);
        assertArrayEquals(new String[]{"Alpha Beta", "Gamma Delta"},
                BannerLayout.create("Alpha Beta Gamma Delta", metrics).lines);
        // One 20-letter word cannot wrap, so the size drops to 15 instead and the word stays
        // whole, 20 × 15 / 2 = 150 wide in this model.
        BannerLayout longWord = BannerLayout.create("Supercalifragilistic", metrics);
        assertEquals(15, longWord.pointSize);
        assertArrayEquals(new String[]{"Supercalifragilistic"}, longWord.lines);
        // Four forced lines exceed three, so Four is dropped and the third line ends with an
        // ellipsis.
        assertArrayEquals(new String[]{"One", "Two", "Three…"},
                BannerLayout.create("One|Two|Three|Four", metrics).lines);
        assertArrayEquals(new String[]{"Launcher"}, BannerLayout.create(" | ", metrics).lines);
        assertTrue(BannerLayout.create("テレビ", metrics).cjk);
    }

    @Test
    public void readsOnlyWellFormedUpdateMetadata() throws Exception {
        String sha = "a".repeat(64);
        // Versions compare part by part as numbers, so 1.10.0 is newer than 1.9.5 though it sorts
        // lower as a string.
        UpdateRelease release = AppUpdate.parse(new JSONObject().put("version", "1.10.0")
                .put("sha256", sha).put("bytes", 5));
        assertTrue(release.newerThan("1.9.5"));
        assertFalse(release.newerThan("1.10.0"));
        assertEquals(release.sha256, AppUpdate.parse(AppUpdate.encode(release)).sha256);
        // Each manifest breaks one rule: bytes as a string, fractional bytes, a two-part version,
        // an upper-case checksum, zero bytes, and no version.
        JSONObject[] broken = {
            new JSONObject().put("version", "1.0.1").put("sha256", sha).put("bytes", "5"),
            new JSONObject().put("version", "1.0.1").put("sha256", sha).put("bytes", 1.5),
            new JSONObject().put("version", "1.0").put("sha256", sha).put("bytes", 5),
            new JSONObject().put("version", "1.0.1").put("sha256", sha.toUpperCase()).put("bytes", 5),
            new JSONObject().put("version", "1.0.1").put("sha256", sha).put("bytes", 0),
            new JSONObject().put("sha256", sha).put("bytes", 5)};
        for (JSONObject manifest : broken) {
            assertThrows(manifest.toString(), IOException.class, () -> AppUpdate.parse(manifest));
        }
        assertThrows(IllegalArgumentException.class, () -> AppUpdate.cachedFile(app, "../atv-update.apk"));
    }

    @Test
    public void keepsTheNewestLibraryEntryFirstAndRemovesEveryCopy() throws Exception {
        Store.add(app, new JSONObject().put("id", "a"));
        Store.add(app, new JSONObject().put("id", "b"));
        Store.add(app, new JSONObject().put("id", "a"));
        assertEquals("a", library().getJSONObject(0).getString("id"));
        Store.remove(app, "a");
        assertEquals(1, library().length());
        assertEquals("b", library().getJSONObject(0).getString("id"));
        // A corrupt library file reads as an empty object instead of throwing.
        Files.write(new File(app.getFilesDir(), "library.json").toPath(), "{broken".getBytes());
        assertEquals(0, Store.read(app, "library").length());
    }
}
