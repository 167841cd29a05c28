package de.cydedex.atvlauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the TV-banner text layout: line breaks, fitted point size and baseline.
 */
final class BannerLayout {
    static final int WIDTH = 320;
    static final int HEIGHT = 180;
    static final int LOGO_SIZE = 116;
    static final int TEXT_X = 150;
    static final int TEXT_WIDTH = 156;

    final String[] lines;
    final int pointSize;
    final boolean cjk;
    final int lineHeight;
    final int firstBaseline;

    interface Metrics {
        int width(String text, int pointSize, boolean cjk);
    }

    static int background(int y) {
        double ratio = y / (double) (HEIGHT - 1);
        int blueDelta = (int) (13 * ratio);
        return 0xFF000000 | ((24 - (int) (7 * ratio)) << 16)
            | ((47 - blueDelta) << 8) | (54 - blueDelta);
    }

    static int[] logoBounds(int sourceWidth, int sourceHeight) {
        double scale = Math.min(LOGO_SIZE / (double) sourceWidth,
            LOGO_SIZE / (double) sourceHeight);
        int width = Math.max(1, (int) Math.round(sourceWidth * scale));
        int height = Math.max(1, (int) Math.round(sourceHeight * scale));
        return new int[]{ 16 + (LOGO_SIZE - width) / 2,
            (HEIGHT - height) / 2, width, height };
    }

    static boolean usesCjk(String text) {
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            if (script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
        }
        return false;
    }

    private BannerLayout(List<String> textLines, int pointSize, boolean cjk) {
        this.lines = textLines.toArray(new String[0]);
        this.pointSize = pointSize;
        this.cjk = cjk;
        lineHeight = (int) Math.ceil(pointSize * 1.35);
        int textHeight = (textLines.size() - 1) * lineHeight + pointSize;
        firstBaseline = (int) ((HEIGHT - textHeight) / 2.0) + pointSize;
    }

    private static boolean whitespace(char character) {
        return character == ' ' || character == '\t' || character == '\n'
            || character == '\r' || character == '\u0000' || character == '\u000B';
    }

    private static String trim(String text, boolean pipes, boolean leading) {
        int start = 0;
        int end = text.length();
        while (start < end && (whitespace(text.charAt(start))
            || pipes && text.charAt(start) == '|')) {
            start++;
        }
        if (!leading) {
            while (end > start && (whitespace(text.charAt(end - 1))
                || pipes && text.charAt(end - 1) == '|')) {
                end--;
            }
        }
        return text.substring(start, end);
    }

    private static List<String> wrap(String label, int pointSize, boolean cjk, Metrics metrics) {
        List<String> result = new ArrayList<>();
        for (String source : label.split("\\|", -1)) {
            String paragraph = trim(source, false, false);
            StringBuilder line = new StringBuilder();
            for (int index = 0; index < paragraph.length();) {
                int character = paragraph.codePointAt(index);
                String token = paragraph.substring(index, index + Character.charCount(character));
                index += Character.charCount(character);
                if (line.length() > 0
                    && metrics.width(line.toString() + token, pointSize, cjk) > TEXT_WIDTH) {
                    int space = line.lastIndexOf(" ");
                    if (space > 0) {
                        result.add(trim(line.substring(0, space), false, false));
                        line = new StringBuilder(
                            trim(line.substring(space + 1) + token, false, true));
                    } else {
                        result.add(trim(line.toString(), false, false));
                        line = new StringBuilder(trim(token, false, true));
                    }
                } else {
                    line.append(token);
                }
            }
            if (!trim(line.toString(), false, false).isEmpty()) {
                result.add(trim(line.toString(), false, false));
            }
        }
        return result;
    }

    static BannerLayout create(String rawLabel, Metrics metrics) {
        String text = trim(rawLabel == null ? "" : rawLabel, true, false);
        if (text.isEmpty()) {
            text = "Launcher";
        }
        boolean cjk = usesCjk(text);
        String[] words = text.split("[\\s\\p{Z}|]+");
        List<String> lines = new ArrayList<>();
        int pointSize = 23;
        while (pointSize >= 12) {
            lines = wrap(text, pointSize, cjk, metrics);
            boolean wordsFit = true;
            for (String word : words) {
                if (!word.isEmpty() && metrics.width(word, pointSize, cjk) > TEXT_WIDTH) {
                    wordsFit = false;
                    break;
                }
            }
            if (wordsFit && lines.size() <= 3) {
                break;
            }
            pointSize--;
        }
        // When nothing fits, the lines wrapped at the minimum size are laid out at that size.
        pointSize = Math.max(pointSize, 12);
        if (lines.size() > 3) {
            lines = new ArrayList<>(lines.subList(0, 3));
            String last = lines.get(2);
            while (!last.isEmpty()
                && metrics.width(last + "\u2026", pointSize, cjk) > TEXT_WIDTH) {
                last = last.substring(0, last.offsetByCodePoints(last.length(), -1));
            }
            lines.set(2, trim(last, false, false) + "\u2026");
        }
        return new BannerLayout(lines, pointSize, cjk);
    }
}
