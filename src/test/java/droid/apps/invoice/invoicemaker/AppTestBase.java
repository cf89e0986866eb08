/*
 * Sets up the Robolectric environment that every app test starts from, and offers helpers to drive
 * it. Before each test, storage is mounted and granted, InvoiceUtils is pointed at the shadow
 * storage root and the "myPref" preferences, and AsyncTask work is made to run inline. Screens are
 * started through launch or controller, which drain the main looper afterwards, as the click, menu
 * and dialog helpers also do, so assertions see settled state. Results pass between screens by
 * taking started intents off the application's queue with nextStarted and feeding results back
 * with receiveResult, while the Gallery providers answer image picks.
 */
package droid.apps.invoice.invoicemaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: a fresh storage root, granted storage, and screens started as the system does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set anew by setUpApp before each test.
     */
    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Copies the shadow external storage path into InvoiceUtils so the app's files land where
        // the tests look for them; a test may repoint it afterwards, as the empty-card case does.
        InvoiceUtils.storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Hands the app the same preferences file that prefs() reads, so values a test commits are
        // the ones the app sees.
        InvoiceUtils.prefs = prefs();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Makes each AsyncTask run on the calling thread as soon as it is executed, so its
        // background work has finished when the call that started it returns; whileLoading and the
        // cancel test swap this executor for a while.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the name must match the file the app itself reads.
        return app.getSharedPreferences("myPref", 0);
    }

    /** The state after the first start's business details are saved. */
    protected void pastFirstStart() {
        // commit writes synchronously, so the values are in place before any screen is built.
        prefs().edit().putBoolean("IS_FIRST_TIME", false).putString("BUSINESS_NAME", "Acme Ltd").commit();
    }

    protected static void idle() {
        // Runs every task already posted to the main looper, such as handler messages and
        // onPostExecute callbacks queued by the step before.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // If onCreate already finished the activity, the later lifecycle steps are skipped and the
        // finishing activity is still returned.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller.get();
    }

    protected <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in one go; the controller is
        // returned so a test can drive later lifecycle steps itself.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The main screen, moved by its drawer to the item at drawerPosition. */
    protected IMMainActivity mainAt(int drawerPosition) {
        IMMainActivity main = launch(IMMainActivity.class, intent(IMMainActivity.class));
        // The click goes to the drawer's ListView at list_slidermenu; position counts that list's
        // items from zero.
        shadowOf((android.widget.ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(drawerPosition);
        idle();
        return main;
    }

    protected Intent intent(Class<?> type) {
        return new Intent(app, type);
    }

    /** The next activity the app started, skipping system prompts. */
    protected Intent nextStarted() {
        Intent next;
        // Each call consumes entries from the application's started-activity queue; entries with
        // no component whose action starts with android.content.pm, such as permission requests,
        // are dropped, and null comes back once the queue is empty.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && next.getComponent() == null && next.getAction() != null
                && next.getAction().startsWith("android.content.pm"));
        return next;
    }

    /** The gallery app's part: a picked image under content://gallery/, with its file path in _data. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the same path read-only, so a reader that opens the URI rather than the path
            // still gets the bytes.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Picking needs no writes, so insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks a new 20 x 20 image in the gallery for the activity's pick request. */
    /** A cloud gallery's part: it hands out the picked image but no file path for it. */
    public static class CloudGallery extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A _ID column and no rows: a reader looking for _data finds none and has to fall back
            // to the inherited openFile.
            return new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
        }
    }

    protected void pickImage(Activity activity, int color) throws Exception {
        pickImage(activity, color, Gallery.class, "gallery");
    }

    protected void pickImage(Activity activity, int color, Class<? extends Gallery> gallery, String authority) throws Exception {
        // Registers the provider under authority on each call; the authority must match the one in
        // the URI built below.
        Robolectric.setupContentProvider(gallery, authority);
        // Naming by color keeps pictures of different colors in separate files, e.g. picked5.jpg
        // for color 5.
        File picked = new File(app.getCacheDir(), "picked" + color + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + authority + picked.getAbsolutePath())));
        idle();
    }

    /** The child of container that shows text somewhere inside it. */
    protected static View rowWith(View container, String text) {
        // Only direct children count as rows; each is searched to any depth, and the first match
        // wins.
        ViewGroup group = (ViewGroup) container;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (shows(group.getChildAt(i), text)) {
                return group.getChildAt(i);
            }
        }
        // Failing here ends the test with the missing text named.
        throw new AssertionError("no row shows " + text);
    }

    protected static boolean shows(View view, String text) {
        // Only the view's own visibility is checked, not its parents'; EditText counts because it
        // is a TextView, and the match is a substring, so "10" also matches "100".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps item position of the dialog's list, or its button (DialogInterface.BUTTON_*). */
    protected static void dialogItem(int position) {
        // Always acts on the most recent AlertDialog; an earlier dialog still showing is not
        // reached.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
    }

    protected static void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Runs the activity that the caller started for a result and hands its result back. */
    protected <T extends Activity> T callee(Activity caller, Class<T> type) {
        // Launching with the started intent keeps it as the callee's getIntent, which returnTo
        // needs to match the request.
        Intent started = nextStarted();
        // Compared by class name so that a wrong screen fails at once instead of being launched.
        if (!started.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + started);
        }
        return launch(type, started);
    }

    protected static void returnTo(Activity caller, Activity callee) {
        Intent request = callee.getIntent();
        // The callee's own intent is the request, so the caller's shadow can match it to the
        // request code it started with; the result code and data are the ones the callee set with
        // setResult.
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    /** Runs steps while the loads that they start wait, then lets those loads finish in turn. */
    protected static void whileLoading(Runnable steps) {
        List<Runnable> waiting = new ArrayList<>();
        // Tasks executed during steps are only collected here, so steps see the screen while its
        // loads are still pending.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        steps.run();
        // The inline executor is restored before the collected tasks run, so any task they start
        // runs at once instead of being collected.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs them in the order they were queued, then idles to deliver their main-thread
        // callbacks.
        waiting.forEach(Runnable::run);
        idle();
    }

    protected static int rowsShowing(View list, String text) {
        int rows = 0;
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            // Counts direct children only, each at most once however many of its views match.
            rows += shows(((ViewGroup) list).getChildAt(i), text) ? 1 : 0;
        }
        return rows;
    }

    /**
     * Throws ClassCastException if id is not an EditText; no idle follows, so text watchers run
     * but posted work waits.
     */
    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        // Idles after the click so work the handler posted has run before the test reads the
        // screen.
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void menu(Activity activity, int id) {
        // clickMenuItem hands that id to the activity's options-item handling, then idle runs what
        // it posted.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }
}
