/*
 * Drives the settings screens and checks what they store in preferences and how the rest of the
 * app uses it. Covered are the passcode flow, general options, business details and logo, a drawn
 * signature, invoice defaults and the offline privacy page. Preference screens are driven by
 * calling their click and change listeners directly. Helpers walk the view tree to find fields and
 * buttons, and locate preferences by title, so tests do not depend on preference order.
 */
package droid.apps.invoice.invoicemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import droid.apps.invoice.invoicemaker.settings.IMBusinessSettings;
import droid.apps.invoice.invoicemaker.settings.IMConfirmPasswordActivity;
import droid.apps.invoice.invoicemaker.settings.IMGeneralSettingsActivity;
import droid.apps.invoice.invoicemaker.settings.IMInvoiceSettingsEditTextValue;
import droid.apps.invoice.invoicemaker.settings.IMPasscodeScreen;
import droid.apps.invoice.invoicemaker.settings.IMPasswordActivity;
import droid.apps.invoice.invoicemaker.settings.IMSignatureActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    private IMMainActivity main;

    /** The settings list's row opens its screen. */
    private Intent settingsRow(int row) {
        // Settings entries sit at even child indexes of the list, so row 0 is child 0 and row 2 is
        // child 4.
        main = mainAt(8);
        ((ViewGroup) main.findViewById(R.id.row)).getChildAt(row * 2).performClick();
        return nextStarted();
    }

    private PreferenceFragment preferences(Intent open) {
        IMGeneralSettingsActivity screen = launch(IMGeneralSettingsActivity.class, open);
        // The preference fragment is looked up in the activity's content container.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void tap(Preference preference) {
        // Calls the click listener directly instead of performing a click, then idles so any
        // posted work runs; a preference with no listener throws here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private void keypad(android.app.Activity screen, String digits) {
        int[] keys = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        for (char c : digits.toCharArray()) {
            // c - '0' turns a digit character into its key index, so only the digits 0 to 9 are
            // valid.
            click(screen, keys[c - '0']);
        }
    }

    @Test
    public void passcodeIsTurnedOnConfirmedGivenAQuestionAndTurnedOff() {
        pastFirstStart();
        PreferenceFragment general = preferences(settingsRow(0));
        tap(general.findPreference("kPass"));
        IMPasscodeScreen screen = launch(IMPasscodeScreen.class, nextStarted());
        click(screen, R.id.passcodeCheckBtn);
        IMPasswordActivity setup = launch(IMPasswordActivity.class, nextStarted());
        keypad(setup, "2580");
        IMConfirmPasswordActivity confirm = launch(IMConfirmPasswordActivity.class, nextStarted());
        keypad(confirm, "2581");
        Intent retry = nextStarted();
        // Confirming 2581 after 2580 is a mismatch: the next intent reopens setup with
        // PASSCODE_MISMATCH set, the mismatch text is visible, and nothing is stored yet.
        assertTrue(retry.getBooleanExtra("PASSCODE_MISMATCH", false));
        setup = launch(IMPasswordActivity.class, retry);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.mismatchTV).getVisibility());
        assertFalse(prefs().contains("PASSCODE"));
        keypad(setup, "2580");
        confirm = launch(IMConfirmPasswordActivity.class, nextStarted());
        keypad(confirm, "2580");
        // Two matching entries store the passcode.
        assertEquals("2580", prefs().getString("PASSCODE", ""));

        screen.onResume();
        click(screen, R.id.saveBtn);
        // Saving an empty security question is refused with the missing-input error.
        assertEquals(app.getString(R.string.missing_input), ((EditText) screen.findViewById(R.id.security_Q_ET)).getError());
        type(screen.getWindow().getDecorView(), R.id.security_Q_ET, "Pet?");
        type(screen.getWindow().getDecorView(), R.id.security_A_ET, "Rex");
        click(screen, R.id.saveBtn);
        assertEquals("Rex", prefs().getString("SEC_A", ""));

        launch(IMMainActivity.class, intent(IMMainActivity.class));
        Intent lock = nextStarted();
        // With a passcode set, opening the main screen starts the password screen marked as coming
        // from home.
        assertEquals(IMPasswordActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("FROM_HOME", false));

        screen = launch(IMPasscodeScreen.class, intent(IMPasscodeScreen.class));
        assertTrue(((CheckBox) screen.findViewById(R.id.passcodeCheckBtn)).isChecked());
        click(screen, R.id.passcodeCheckBtn);
        // Unchecking removes the passcode, and the main screen then opens without finishing.
        assertFalse(prefs().contains("PASSCODE"));
        assertFalse(launch(IMMainActivity.class, intent(IMMainActivity.class)).isFinishing());
    }

    @Test
    public void generalSettingsChangeDatesCurrencyAndBackupsKept() {
        pastFirstStart();
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        // One invoice due on 20200115 with a total of 12.5 is stored, so the main list later shows
        // its due date and currency.
        db.insertInvoice(1, "INV", "20200101", 0, "20200115", -1, "", "", 0, 0f, 0, 0f, 1, 12.5f, 12.5f, 1, 0);
        db.close();
        PreferenceFragment general = preferences(settingsRow(0));
        tap(general.findPreference("kDateFormat"));
        dialogItem(4);
        // Choosing item 4 stores index 4 as DateFormat; with it the stored 20200115 is expected to
        // show as 2020-01-15.
        assertEquals(4, prefs().getInt("DateFormat", 0));

        CheckBoxPreference phone = (CheckBoxPreference) general.findPreference("kDefaultCurrency");
        phone.getOnPreferenceChangeListener().onPreferenceChange(phone, false);
        // Calling the change listener by hand does not change the checkbox, so it is unchecked
        // separately.
        phone.setChecked(false);
        tap(general.findPreference("kCurrency"));
        android.app.AlertDialog currency = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        currency.getListView().setItemChecked(1, true);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Checking list item 1 and confirming stores index 1 and the symbol €.
        assertEquals(1, prefs().getInt("CurrencyIndex", -1));
        assertEquals("€", prefs().getString("CustomCurrencySymbol", ""));

        tap(general.findPreference("kNoOfBackup"));
        dialogItem(3);
        assertEquals(3, prefs().getInt("NumberOfBackupToKeep", 2));
        // The backup choice is stored as its index 3, which backupsToKeep is expected to turn into
        // 10 kept backups.
        assertEquals(10, InvoiceUtils.backupsToKeep());

        main = mainAt(1);
        View list = main.findViewById(R.id.row);
        assertTrue(shows(list, "2020-01-15"));
        assertTrue(shows(list, "€"));
    }

    @Test
    public void businessDetailsAndLogoAreEditedAndShownInThePrintout() throws Exception {
        pastFirstStart();
        IMBusinessSettings business = launch(IMBusinessSettings.class, settingsRow(1));
        // The screen starts from the business name already stored before this test.
        assertEquals("Acme Ltd", ((EditText) business.findViewById(R.id.nameET)).getText().toString());
        type(business.getWindow().getDecorView(), R.id.nameET, "Acme Two");
        type(business.getWindow().getDecorView(), R.id.regisNoET, "VAT-9");
        click(business, R.id.logoLay);
        pickImage(business, 0xFF00FFFF, CloudGallery.class, "cloud");
        // An image picked through CloudGallery with the cloud argument leaves the cancel-logo
        // control hidden; an ordinary pick follows before saving.
        assertEquals(View.GONE, business.findViewById(R.id.cancel_logo).getVisibility());
        click(business, R.id.logoLay);
        pickImage(business, 0xFF0000FF);
        menu(business, R.id.saveBtn);
        assertTrue(business.isFinishing());
        assertTrue(new File(InvoiceUtils.storageRoot, "Invoice/logo.jpg").exists());
        // HTML built for an empty invoice with zero amounts must still carry the new business
        // name, the registration number and the logo file name.
        String html = new InvoiceHtmlBuilder(app, new ArrayList<>(), null, null, "INV", 1, "", "", "", 0, 0, 0, 0, 0, 0, 0, "", 1).toHtml();
        assertTrue(html.contains("Acme Two"));
        assertTrue(html.contains("VAT-9"));
        assertTrue(html.contains("logo.jpg"));
    }

    @Test
    public void aDrawnSignatureIsSaved() {
        pastFirstStart();
        IMBusinessSettings business = launch(IMBusinessSettings.class, intent(IMBusinessSettings.class));
        click(business, R.id.signTV);
        IMSignatureActivity pad = launch(IMSignatureActivity.class, nextStarted());
        // The first child of the content view is the screen's root layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
        View canvas = null;
        List<View> buttons = new ArrayList<>();
        collect(root, buttons);
        for (View v : buttons) {
            // The drawing view is found by the simple class name SignatureCanvas; if several match
            // the last one wins, and if none does, canvas stays null.
            if (v.getClass().getSimpleName().equals("SignatureCanvas")) {
                canvas = v;
            }
        }
        // One stroke: down at (10,10), a move to (60,40) and up at (90,50), at times 0, 10 and 20
        // ms.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 50, 0));
        for (View v : buttons) {
            // Every Button whose label equals the save string is clicked; other views yield null,
            // which never equals the label.
            if (app.getString(R.string.save).equals(v instanceof android.widget.Button ? ((android.widget.Button) v).getText().toString() : null)) {
                v.performClick();
            }
        }
        File signature = new File(InvoiceUtils.storageRoot, "Invoice/signature.jpg");
        assertTrue(signature.exists());
        // The saved file must decode as an image, not merely exist.
        assertTrue(BitmapFactory.decodeFile(signature.getPath()) != null);
        assertTrue(pad.isFinishing());
    }

    /**
     * Depth-first with each parent before its children, so views come out in layout order.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * The EditTexts under the row container come in layout order, so indexes 0 and 1 below mean
     * the first and second fields.
     */
    private List<EditText> fields(IMInvoiceSettingsEditTextValue screen) {
        List<View> all = new ArrayList<>();
        collect(screen.findViewById(R.id.row), all);
        List<EditText> edits = new ArrayList<>();
        for (View v : all) {
            if (v instanceof EditText) {
                edits.add((EditText) v);
            }
        }
        return edits;
    }

    private IMInvoiceSettingsEditTextValue editor(PreferenceFragment settings, int position) {
        // Taps the preference at that index and launches the edit screen it started.
        tap(settings.getPreferenceScreen().getPreference(position));
        return launch(IMInvoiceSettingsEditTextValue.class, nextStarted());
    }

    /**
     * Matches each preference's displayed title against the string resource, and throws an
     * AssertionError naming the title when none matches.
     */
    private int position(PreferenceFragment settings, int titleId) {
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
            if (app.getString(titleId).equals(String.valueOf(settings.getPreferenceScreen().getPreference(i).getTitle()))) {
                return i;
            }
        }
        throw new AssertionError("no preference " + app.getString(titleId));
    }

    @Test
    public void invoiceSettingsAreStoredAndUsedByANewInvoice() {
        pastFirstStart();
        PreferenceFragment settings = preferences(settingsRow(2));
        IMInvoiceSettingsEditTextValue prefix = editor(settings, position(settings, R.string.prefix));
        fields(prefix).get(0).setText("BILL");
        fields(prefix).get(1).setText("");
        menu(prefix, R.id.saveBtn);
        // With the second prefix empty, saving stores no invoice_prefix at all.
        assertFalse(prefs().contains("invoice_prefix"));
        prefix = editor(settings, position(settings, R.string.prefix));
        fields(prefix).get(0).setText("BILL");
        // With both prefixes filled, saving goes through.
        fields(prefix).get(1).setText("QUOTE");
        menu(prefix, R.id.saveBtn);
        IMInvoiceSettingsEditTextValue notes = editor(settings, position(settings, R.string.notes));
        fields(notes).get(0).setText("Net 30");
        menu(notes, R.id.saveBtn);
        IMInvoiceSettingsEditTextValue cc = editor(settings, position(settings, R.string.email_cc));
        fields(cc).get(0).setText("a@x.test;b@x.test");
        menu(cc, R.id.saveBtn);
        assertEquals("a@x.test;b@x.test", prefs().getString("email_cc", ""));

        tap(settings.getPreferenceScreen().getPreference(position(settings, R.string.tax)));
        IMTaxInfo tax = launch(IMTaxInfo.class, nextStarted());
        ((Spinner) tax.findViewById(R.id.typeSpinner)).setSelection(2);
        idle();
        // The tax type spinner was set to index 2 above, and the rate is 8.
        type(tax.getWindow().getDecorView(), R.id.rateET, "8");
        click(tax, R.id.saveBtn);
        // The tax screen's result code and intent are handed to the fragment by hand under request
        // code 101.
        settings.onActivityResult(101, shadowOf(tax).getResultCode(), shadowOf(tax).getResultIntent());
        tap(settings.getPreferenceScreen().getPreference(position(settings, R.string.terms)));
        IMInvoiceInfo terms = launch(IMInvoiceInfo.class, nextStarted());
        ((Spinner) terms.findViewById(R.id.terms_Spinner)).setSelection(11);
        // Terms spinner index 11 is saved, and its result is forwarded the same way under 102; the
        // editor later shows dueTerms[11].
        click(terms, R.id.saveBtn);
        settings.onActivityResult(102, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        CheckBoxPreference paid = (CheckBoxPreference) settings.getPreferenceScreen().getPreference(position(settings, R.string.fully_paid));
        // Fully paid is turned on through its change listener alone.
        paid.getOnPreferenceChangeListener().onPreferenceChange(paid, true);
        CheckBoxPreference photo = (CheckBoxPreference) settings.getPreferenceScreen().getPreference(position(settings, R.string.show_client_photo));
        photo.getOnPreferenceChangeListener().onPreferenceChange(photo, false);
        // Turning the photo off stores 0 instead of removing the key.
        assertEquals(0, prefs().getInt("is_show_client_photo", 1));

        IMAddInvoice editor = launch(IMAddInvoice.class, intent(IMAddInvoice.class).putExtra("IS_INVOICE", 1));
        assertTrue(text(editor.getWindow().getDecorView(), R.id.invoiceNoTxt).startsWith("BILL"));
        assertEquals("Net 30", text(editor.getWindow().getDecorView(), R.id.noteET));
        assertTrue(text(editor.getWindow().getDecorView(), R.id.termsTxt).contains(InvoiceUtils.dueTerms[11]));
        // Backing out of the new invoice leaves a stored row, expected to carry tax type 2, rate 8
        // and the fully-paid flag.
        editor.onBackPressed();
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        android.database.Cursor c = db.queryInvoices(null, 0, 1, false);
        c.moveToFirst();
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("inv_tax_type")));
        assertEquals(8f, c.getFloat(c.getColumnIndexOrThrow("inv_tax_rate")), 0.001);
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("inv_is_fully_paid")));
        launch(IMAddInvoice.class, intent(IMAddInvoice.class).putExtra("IS_INVOICE", 0)).onBackPressed();
        c = db.queryInvoices(null, 0, 0, false);
        c.moveToFirst();
        // An estimate made the same way is not marked fully paid and gets no payment row, so the
        // fully-paid default applies only to invoices.
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("inv_is_fully_paid")));
        assertEquals(0, db.getPayment(c.getInt(c.getColumnIndexOrThrow("inv_id"))).getCount());
        db.close();
    }

    @Test
    public void privacyPolicyShowsTheBundledPageOffline() {
        pastFirstStart();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is reported.
        shadowOf(cm).setActiveNetworkInfo(null);
        main = mainAt(9);
        WebView web = main.findViewById(R.id.webView1);
        // Offline, the web view loads the bundled asset page, and a toast asks the user to
        // connect.
        assertEquals("file:///android_asset/Privacypolicy.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please connect to internet!"));
    }
}
