/*
 * Follows the app's own launch path one screen at a time and renders each screen to a PNG. The
 * start test resets the backend and takes the launcher intent. It then builds each activity the
 * app starts, up to three, lets it settle and draws its window and any newly shown dialog. settle
 * and save are the helpers it calls for each screen.
 */
package in.ralrerix.saravanacalltaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host: the manifest's launcher activity under Robolectric, with the backend
 * replacement from stubs/ running. Each screen the app opens in turn is started from the app's own
 * intent, left to settle, and saved as a PNG under target/start/, with each dialog window it
 * shows (e.g. the language chooser of a fresh install).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.freshServer();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Set<Dialog> saved = new HashSet<>();
        // The loop stops after three screens, or earlier as soon as a screen starts no further
        // activity.
        for (int screen = 1; intent != null && screen <= 3; screen++) {
            // The intent must carry an explicit component. asSubclass throws ClassCastException if
            // the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            save(activity.getWindow().getDecorView(), screen + "-" + type.getSimpleName());
            // getShownDialogs holds every dialog shown since the run began, so the saved set skips
            // dialogs already written on an earlier screen. The suffix counts dialogs across all
            // screens: if screen 1 showed one dialog, the first dialog on screen 2 is named
            // "-dialog2".
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && saved.add(dialog)) {
                    save(dialog.getWindow().getDecorView(), screen + "-" + type.getSimpleName() + "-dialog" + saved.size());
                }
            }
            // Only the next started intent is followed; any other intents the screen queued are
            // not read.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    /**
     * Takes about two seconds of real time: 100 rounds of draining the main looper with a 20 ms
     * pause, so replies from the backend have time to post back.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }
    }

    private static void save(View view, String name) throws Exception {
        // The bitmap takes the view's laid-out size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        // Creates target/start on first use, relative to the test's working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
