/*
 * The time a Library entry shows: when the builder built it (builtAt), else when the APK was
 * saved (created), with an event that says which and carries the row's icon.
 */
package de.cydedex.atvlauncher;

import android.content.Context;
import android.text.format.DateUtils;

import org.json.JSONObject;

final class LibraryTimestamp {
    enum Event {
        BUILT("Built", R.drawable.ic_generate_apk),
        DOWNLOADED("Downloaded", R.drawable.ic_link),
        IMPORTED("Imported", R.drawable.ic_import_apk),
        SAVED("Saved", R.drawable.ic_tv_shortcut);

        final String label;
        final int icon;

        Event(String label, int icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    final String time;
    final Event event;

    private LibraryTimestamp(String time, Event event) {
        this.time = time;
        this.event = event;
    }

    /** Null when the entry carries no positive time. */
    static LibraryTimestamp read(Context context, JSONObject item) {
        long builtAt = item.optLong("builtAt");
        long millis = builtAt > 0 ? builtAt : item.optLong("created");
        if (millis <= 0) return null;
        Event event = builtAt > 0 ? Event.BUILT
                : "download".equals(item.optString("kind")) ? Event.DOWNLOADED
                : "import".equals(item.optString("kind")) ? Event.IMPORTED : Event.SAVED;
        return new LibraryTimestamp(DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME), event);
    }

    static String describe(Context context, JSONObject item) {
        LibraryTimestamp timestamp = read(context, item);
        return timestamp == null ? "" : timestamp.description();
    }

    String description() {
        return event.label + ": " + time;
    }
}
