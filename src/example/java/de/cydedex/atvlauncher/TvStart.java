/*
 * The start. Android loads this app on a TV; here Robolectric plays the TV. This class plays the
 * TV's part only (television UI mode on a 960x540 landscape screen, the leanback feature, the APK
 * signer reading, this installation's signing certificate), starts the stand-in servers of stubs/,
 * creates the real MainActivity, opens the page named by -Dpage through its rail button as a user
 * would, and saves a screenshot of the window under target/.
 *
 *   mvn -q test -Dtest=TvStart -Dpage=Builder
 */
package de.cydedex.atvlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television",
        shadows = {ShadowMappedApk.class, ShadowRealSigningInfo.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvStart {
    /** The TV's part: the device state that Android would have on a TV with this app installed. */
    static void playTv() throws Exception {
        File update = StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager manager = app.getPackageManager();
        shadowOf(manager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        shadowOf(app.getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // The installed app is signed with the same key as its published update.
        PackageInfo installed = manager.getPackageInfo(app.getPackageName(), 0);
        installed.signingInfo = manager.getPackageArchiveInfo(update.getPath(),
                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        shadowOf(manager).installPackage(installed);
    }

    /** The first view below root whose text is exactly the given text, or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                View found = find(((ViewGroup) root).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        playTv();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = System.getProperty("page", "Home");
        View root = activity.getWindow().getDecorView();
        if (!page.equals("Home")) find(root, page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/screenshot-" + page + ".png").getAbsoluteFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + file);
    }
}
