/*
 * One test a job of the app, driven through MainActivity and WorkService as a user drives them.
 */
package de.cydedex.atvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

public class JobsTest extends TvCase {
    @Test
    public void startsOnHomeOnlyOnTv() throws Exception {
        Store.write(app, "job", new JSONObject().put("message", "APK ready"));
        start();
        assertTrue(shows("Every app deserves a place."));
        assertTrue(shows("Create a custom shortcut"));
        click("Last job: APK ready");
        assertTrue(shows("TV TOOLKIT  /  LIBRARY"));

        shadowOf(app.getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        start();
        assertEquals("Android TV only", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void generatesAnApkIntoTheLibrary() throws Exception {
        JSONObject entry = buildShortcut("Kodi|Media", "org.xbmc.kodi");
        assertEquals("shortcut", entry.getString("kind"));
        assertEquals("de.eye_interactive.atvl.org_xbmc_kodi", entry.getString("package"));
        assertEquals("Kodi|Media", entry.getString("name"));
        assertTrue(entry.has("builtAt"));
        assertTrue(new java.io.File(Store.directory(app, "apks"), entry.getString("file")).isFile());
        assertTrue(new java.io.File(Store.directory(app, "artwork"), entry.getString("logoFile")).isFile());
        assertTrue(Store.read(app, "job").getBoolean("success"));
        View row = activity.getWindow().getDecorView().findViewWithTag("id:" + entry.getString("id"));
        assertTrue(row.isFocused());
    }
}
