/*
 * Stores app data as JSON files in the app's private files directory, using AtomicFile so a write
 * either replaces the old content completely or leaves it unchanged. The library's "items" array
 * is read, changed and written back by add and remove, all under the class lock.
 */
package de.cydedex.atvlauncher;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {

    /**
     * Creates any missing parent folders, and throws if a regular file already occupies the path.
     */
    static File directory(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Cannot create app storage.");
        return dir;
    }

    static synchronized JSONObject read(Context context, String name) {
        // Any failure, such as a missing file or malformed JSON, yields an empty object instead of
        // an exception.
        try (InputStream input = new AtomicFile(new File(context.getFilesDir(), name + ".json")).openRead()) {
            return new JSONObject(new String(Net.read(input, 4 << 20), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static synchronized void write(Context context, String name, JSONObject object) throws IOException {
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), name + ".json"));
        FileOutputStream output = file.startWrite();
        try {
            output.write(object.toString().getBytes("UTF-8"));
            // finishWrite commits the new content; on error failWrite discards it, keeping the
            // previous file.
            file.finishWrite(output);
        } catch (IOException e) {
            file.failWrite(output);
            throw e;
        }
    }

    static synchronized void delete(Context context, String name) {
        new AtomicFile(new File(context.getFilesDir(), name + ".json")).delete();
    }

    /**
     * The library for add and remove. read falls back to an empty object, so a library file that
     * exists but can't be read throws here instead of being replaced by the change.
     */
    private static JSONObject library(Context context) throws IOException {
        JSONObject library = read(context, "library");
        if (library.length() == 0 && new File(context.getFilesDir(), "library.json").exists())
            throw new IOException("The library cannot be read.");
        return library;
    }

    static synchronized void add(Context context, JSONObject item) throws Exception {
        JSONObject library = library(context);
        JSONArray items = library.optJSONArray("items");
        // The new item goes first, followed by the existing ones.
        JSONArray updated = new JSONArray().put(item);
        if (items != null) for (int i = 0; i < items.length(); i++) updated.put(items.get(i));
        library.put("items", updated);
        write(context, "library", library);
    }

    static synchronized void remove(Context context, String id) throws Exception {
        JSONObject library = library(context);
        JSONArray items = library.optJSONArray("items");
        JSONArray updated = new JSONArray();
        // Every entry with a matching id is dropped, so ids [a, b, a] minus a gives [b]; a
        // non-object entry makes getJSONObject throw before anything is written.
        if (items != null) for (int i = 0; i < items.length(); i++)
            if (!id.equals(items.getJSONObject(i).optString("id"))) updated.put(items.get(i));
        library.put("items", updated);
        write(context, "library", library);
    }
}
