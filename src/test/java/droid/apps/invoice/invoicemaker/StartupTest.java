/*
 * Checks the app's start-up path under Robolectric: what the splash screen does after the storage
 * permission is answered, how the first start saves the business, the passcode gate, and the home
 * screen's figures, pager, shortcuts and drawer. Activities are launched and inspected through
 * helpers from AppTestBase such as launch, nextStarted, click, menu, type and prefs. Each test
 * reads the started intents in the order they were queued. The two splash tests share setup
 * through splash(int); the other tests put the app past its first start, or rely on its flags,
 * before launching IMMainActivity.
 */
package droid.apps.invoice.invoicemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import droid.apps.invoice.invoicemaker.settings.IMBusinessSettings;
import droid.apps.invoice.invoicemaker.settings.IMPasswordActivity;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartupTest extends AppTestBase {

    /**
     * The shared setup for the splash tests: both storage permissions are denied so the splash has
     * to ask, the same result code goes to both entries, and the splash delay is run out before
     * the activity is returned.
     */
    private IMSplashScreenActivity splash(int result) {
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        IMSplashScreenActivity splash = launch(IMSplashScreenActivity.class, null);
        // This fails early if the splash asked under any other request code, because the result
        // below is sent under 201.
        assertEquals(201, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(201, new String[] {"w", "r"}, new int[] {result, result});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    @Test
    public void launchAsksForStorageAndOpensTheMainScreenWhenGranted() {
        IMSplashScreenActivity splash = splash(PackageManager.PERMISSION_GRANTED);
        // On a grant, the splash finishes itself as well as starting the main screen.
        assertTrue(splash.isFinishing());
        Intent next = nextStarted();
        assertEquals(IMMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void launchClosesWithAMessageWhenRefused() {
        IMSplashScreenActivity splash = splash(PackageManager.PERMISSION_DENIED);
        assertTrue(splash.isFinishing());
        // The toast text is compared exactly, spelling included.
        assertEquals("Premission not granted", ShadowToast.getTextOfLatestToast());
        // A refusal starts no further screen.
        assertNull(nextStarted());
    }

    @Test
    public void firstStartSavesTheBusinessAndOpensHome() throws Exception {
        // With fresh preferences the main screen closes at once and sends the user to the business
        // settings.
        IMMainActivity main = launch(IMMainActivity.class, intent(IMMainActivity.class));
        assertTrue(main.isFinishing());
        Intent next = nextStarted();
        assertEquals(IMBusinessSettings.class.getName(), next.getComponent().getClassName());
        IMBusinessSettings settings = launch(IMBusinessSettings.class, next);

        // Saving with an empty name sets an error on the name field and keeps the screen open.
        menu(settings, R.id.saveBtn);
        assertEquals(app.getString(R.string.missing_input),
                ((EditText) settings.findViewById(R.id.nameET)).getError().toString());
        assertFalse(settings.isFinishing());

        // The logo picked here is the file that the logo.jpg check below expects to find saved.
        click(settings, R.id.logoLay);
        pickImage(settings, 0xFF00FF00);
        type(settings.getWindow().getDecorView(), R.id.nameET, "Acme Ltd");
        type(settings.getWindow().getDecorView(), R.id.emailET, "bill@acme.test");
        menu(settings, R.id.saveBtn);

        assertTrue(settings.isFinishing());
        // One save updates three stores: the preferences, the logo file under
        // InvoiceUtils.storageRoot, and a settings row in the database.
        assertEquals("Acme Ltd", prefs().getString("BUSINESS_NAME", ""));
        assertFalse(prefs().getBoolean("IS_FIRST_TIME", true));
        assertTrue(new File(InvoiceUtils.storageRoot, "Invoice/logo.jpg").exists());
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        Cursor c = db.getSettingsCursor();
        assertTrue(c.moveToFirst());
        assertEquals("INV", c.getString(c.getColumnIndexOrThrow("invoice_prefix")));
        c.close();
        db.close();

        // This is the second started intent: the settings screen reopens the main screen after
        // saving.
        next = nextStarted();
        assertEquals(IMMainActivity.class.getName(), next.getComponent().getClassName());
        main = launch(IMMainActivity.class, next);
        // Once IS_FIRST_TIME is false, the main screen stays open and shows HomeFragment in
        // content_frame.
        assertFalse(main.isFinishing());
        assertNotNull(main.getFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals(HomeFragment.class, main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void passcodeOpensTheMainScreenOnlyWithTheRightDigitsOrAnswer() {
        pastFirstStart();
        // These preferences turn on the passcode gate with code 1234 and the security answer Rex.
        prefs().edit().putBoolean("IS_PASSWORD_SETUP", true).putString("PASSCODE", "1234")
                .putString("SEC_Q", "Pet?").putString("SEC_A", "Rex").commit();
        launch(IMMainActivity.class, intent(IMMainActivity.class));
        Intent next = nextStarted();
        assertEquals(IMPasswordActivity.class.getName(), next.getComponent().getClassName());
        IMPasswordActivity lock = launch(IMPasswordActivity.class, next);

        // Pressing 4, 3, 2, 1 gives a wrong code, so the mismatch text appears and nothing is
        // started.
        for (int id : new int[] {R.id.btn4, R.id.btn3, R.id.btn2, R.id.btn1}) {
            click(lock, id);
        }
        assertEquals(app.getString(R.string.wrong_passcode), text(lock.getWindow().getDecorView(), R.id.mismatchTV));
        assertNull(nextStarted());

        for (int id : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) {
            click(lock, id);
        }
        next = nextStarted();
        // The right digits start the main screen with SUCCESS set to true.
        assertTrue(next.getBooleanExtra("SUCCESS", false));
        // A main screen launched with SUCCESS set stays open instead of redirecting to the lock.
        assertFalse(launch(IMMainActivity.class, next).isFinishing());

        // This time the lock is opened with FROM_HOME, and the test takes the forgot-passcode
        // path.
        lock = launch(IMPasswordActivity.class, new Intent(app, IMPasswordActivity.class).putExtra("FROM_HOME", true));
        click(lock, R.id.forgetPassTV);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText answer = (EditText) shadowOf(dialog).getView();
        answer.setText("Rex");
        // Rex matches the stored SEC_A, so the positive button lets the user through.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(nextStarted().getBooleanExtra("SUCCESS", false));
    }

    /**
     * Sends a single drag at y = 100 as DOWN, a MOVE at the midpoint and then UP, 100 ms apart in
     * total; for example, 300 to 20 moves 280 px left through x = 160.
     */
    private static void swipe(ViewPager pager, float fromX, float toX) {
        long t = 0;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        // The pager settles on its new page only after the posted work runs.
        idle();
    }

    @Test
    public void homeShowsFiguresFromTheDatabaseAndItsShortcutsAndDrawerOpenTheirScreens() {
        pastFirstStart();
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        // The returned row id is cast to int for the client argument of insertInvoice.
        long client = db.addClient("Bob", "", "", "", "", "", "", "", "", "", "", "", "", "");
        String today = InvoiceUtils.todayKey();
        // The two invoices differ only in number and in their 100f and 50f figures, so home should
        // show a count of 2, a total of 150 and a largest of 100.
        db.insertInvoice(1, "INV", today, 0, today, (int) client, "", "", 0, 0, 0, 0, 1, 100f, 100f, 1, 0);
        db.insertInvoice(2, "INV", today, 0, today, (int) client, "", "", 0, 0, 0, 0, 1, 50f, 50f, 1, 0);
        db.close();

        IMMainActivity main = launch(IMMainActivity.class, intent(IMMainActivity.class));
        TextView count = main.findViewById(R.id.noOfInvVal);
        assertEquals("2", count.getText().toString());
        // The check uses contains, so a label around the amount is allowed, and formatCurrency
        // keeps the number format the same as the app's.
        assertTrue(text(main.getWindow().getDecorView(), R.id.totalTV).contains(InvoiceUtils.formatCurrency(150f)));
        assertTrue(text(main.getWindow().getDecorView(), R.id.largestTV).contains(InvoiceUtils.formatCurrency(100f)));

        ViewPager pager = main.findViewById(R.id.viewPager);
        RadioGroup dots = main.findViewById(R.id.radiogroup);
        // Dragging from right to left moves to the second page, and the page dots follow.
        swipe(pager, 300, 20);
        assertEquals(R.id.radioButton2, dots.getCheckedRadioButtonId());
        LinearLayout rows = main.findViewById(R.id.rowLay);
        // On the second page, Bob's row shows 150, the sum of both invoices.
        assertTrue(shows(rowWith(rowWith(rows, "Bob"), "Bob"), InvoiceUtils.formatCurrency(150f)));
        swipe(pager, 20, 300);
        assertEquals(R.id.radioButton, dots.getCheckedRadioButtonId());

        int[] shortcuts = {R.id.addInvoice, R.id.addEstimate, R.id.addClient, R.id.addProduct};
        // The lists pair up by index; the invoice and estimate shortcuts both open IMAddInvoice.
        Class<?>[] screens = {IMAddInvoice.class, IMAddInvoice.class, IMAddClient.class, IMAddProduct.class};
        for (int i = 0; i < shortcuts.length; i++) {
            click(main, shortcuts[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }

        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // The home item opens the drawer through ActionBarDrawerToggle.onOptionsItemSelected.
        menu(main, android.R.id.home);
        assertEquals(android.view.View.VISIBLE, drawer.getVisibility());
        assertEquals(app.getString(R.string.app_name), main.getActionBar().getTitle().toString());
        // The list is indexed by drawer position; InvoiceListFragment fills both positions 1 and
        // 2.
        Class<?>[] pages = {HomeFragment.class, InvoiceListFragment.class, InvoiceListFragment.class,
                InvoiceCalendarFragment.class, ReportsFragment.class, ProductListFragment.class,
                ClientListFragment.class, BackupRestoreFragment.class, SettingsListFragment.class,
                PrivacyPolicyFragment.class};
        // The walk starts at the last item, so the first click already moves away from the Home
        // page shown at launch, and it ends back on Home.
        for (int i = pages.length - 1; i >= 0; i--) {
            shadowOf(drawer).performItemClick(i);
            idle();
            assertEquals(pages[i], main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
        whileLoading(() -> {
            // controller returns the ActivityController, so the test drives teardown itself, which
            // launch would not allow.
            ActivityController<IMMainActivity> left = controller(IMMainActivity.class, intent(IMMainActivity.class));
            swipe(left.get().findViewById(R.id.viewPager), 300, 20);
            swipe(left.get().findViewById(R.id.viewPager), 300, 20);
            left.pause().stop().destroy();
        });
    }
}
