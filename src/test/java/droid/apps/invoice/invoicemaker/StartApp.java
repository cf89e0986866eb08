/*
 * Walks the app from its splash screen through every screen it opens in turn, and records each
 * one. The class runs under Robolectric with native graphics so that the screenshots hold real
 * pixels. launch drives one activity through its lifecycle and drains the main looper. start sends
 * the permission result, moves the clock forward and then launches each intent that was started. A
 * single counter n numbers both the console line and the file name, so the two agree on the order
 * in which the screens opened.
 */
package droid.apps.invoice.invoicemaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of a start: launches the splash screen, grants its storage permission request,
 * lets its delay run out, then follows each activity the app starts, printing its class name and
 * writing a screenshot of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has a width or height of 0, and createBitmap rejects
        // zero sizes, so each side is clamped to at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The directory is relative to the working directory; mkdirs also creates target/ when it
        // is missing.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts an activity as the system does: one that finishes in onCreate goes no further. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that called finish() in onCreate skips start and resume, so its resume code
        // never runs on a closing screen.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // Runs the work the lifecycle posted to the main thread, so the returned activity has
        // settled.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = launch(IMSplashScreenActivity.class, null);
        int n = 1;
        System.out.println("screen " + n + ": " + activity.getClass().getName());
        screenshot(activity, n + "_" + activity.getClass().getSimpleName());
        // This is null when no permission was requested, and then no result is delivered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Granting in the shadow first makes later permission checks agree with the granted
            // result sent next.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Only tasks due within 3 seconds run; if nothing has been started by then, the loop below
        // ends at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // the system's permission prompt, answered above
            }
            // Throws if the named class is not on the test classpath or is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = launch(type, next);
            // The files sort in the order the screens opened, for example
            // 1_IMSplashScreenActivity.png, then 2_ followed by the next screen's name.
            n++;
            System.out.println("screen " + n + ": " + activity.getClass().getName());
            screenshot(activity, n + "_" + activity.getClass().getSimpleName());
        }
    }
}
