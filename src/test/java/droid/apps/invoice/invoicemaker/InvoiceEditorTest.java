/*
 * Robolectric tests that drive the invoice editor screen, and the screens it opens, the way a user
 * would, then read back what was stored through an InvoiceDatabase opened on the same app. Each
 * test first calls seed, which writes one client Bob and one product Widget and sets the shared db
 * field. Screens are chained by clicking in the editor, building the activity it started, filling
 * it in, saving, and then cycling the editor through pause and resume so it shows the result.
 * Leaving the editor with back is what stores the invoice, so database checks come after it.
 */
package droid.apps.invoice.invoicemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Summary rows in the editor are found by integer tag: 1 opens discount, 2 shipping, 3 tax, 4
 * shows the total, 5 opens payments and 6 shows the balance, as the tests below use them.
 */
public class InvoiceEditorTest extends AppTestBase {

    /**
     * Set only by seed, so every helper that reads the database needs seed to have run first in
     * the same test.
     */
    InvoiceDatabase db;

    /**
     * Marks the app as already started once, then stores the client and product that the pick
     * lists in the tests select by name.
     */
    private void seed() {
        pastFirstStart();
        db = new InvoiceDatabase(app).open();
        db.addClient("Bob", "", "1 Main St", "", "", "", "", "", "", "", "", "", "bob@example.test", "");
        db.addProduct("Widget", 100f, 1, "blue");
    }

    /**
     * Opens the editor with IS_INVOICE 1 for an invoice or 0 for an estimate; this extra decides
     * the prefix and counter the saved row gets.
     */
    private ActivityController<IMAddInvoice> editor(int isInvoice) {
        return controller(IMAddInvoice.class, intent(IMAddInvoice.class).putExtra("IS_INVOICE", isInvoice));
    }

    private static View summaryRow(Activity editor, int tag) {
        // Looks the tag up only inside balRowLay, so a view elsewhere with the same tag is never
        // returned.
        return editor.findViewById(R.id.balRowLay).findViewWithTag(tag);
    }

    /**
     * Adds one line item through the product screen by typing, with no pick from the product list.
     */
    private void addTypedItem(ActivityController<IMAddInvoice> editor, String desc, String cost, String qty) {
        click(editor.get(), R.id.addItemBtn);
        IMAddProduct product = launch(IMAddProduct.class, nextStarted());
        View root = product.getWindow().getDecorView();
        type(root, R.id.product_desc, desc);
        type(root, R.id.unitCost, cost);
        type(root, R.id.quanET, qty);
        menu(product, R.id.saveBtn);
        // A finishing product screen is the sign the save was accepted; the mistakes test relies
        // on the opposite case.
        assertTrue(product.isFinishing());
        // The editor only shows the new item after this pause and resume; without it the totals
        // checked later would not include the item.
        editor.pause().resume();
        idle();
    }

    private Cursor invoices(int isInvoice) {
        // Returns invoice rows when isInvoice is 1 and estimate rows when it is 0; the other
        // arguments are the same for every caller here.
        Cursor c = db.queryInvoices(null, 1, isInvoice, false);
        return c;
    }

    @Test
    public void createAnInvoiceWithClientItemsDiscountTaxShippingAndNote() {
        seed();
        ActivityController<IMAddInvoice> editor = editor(1);
        IMAddInvoice a = editor.get();

        // Sets number 42, purchase order PO-7 and terms position 11; the same 11 is later passed
        // to addTermDays to work out the expected due date.
        click(a, R.id.invoiceInfoLay);
        IMInvoiceInfo info = callee(a, IMInvoiceInfo.class);
        type(info.getWindow().getDecorView(), R.id.invoice_no_ET, "42");
        type(info.getWindow().getDecorView(), R.id.po_number_ET, "PO-7");
        ((Spinner) info.findViewById(R.id.terms_Spinner)).setSelection(11);
        click(info, R.id.saveBtn);
        returnTo(a, info);

        // Picks Bob from the client popup by matching the row text.
        click(a, R.id.clientLay);
        IMListPopupActivity clients = callee(a, IMListPopupActivity.class);
        rowWith(clients.findViewById(R.id.row), "Bob").performClick();
        returnTo(a, clients);

        addTypedItem(editor, "Labour", "50", "2");

        // Second item is taken from the product list, so Widget at 100 and quantity 1 come from
        // seed with nothing typed.
        click(a, R.id.addItemBtn);
        IMAddProduct product = launch(IMAddProduct.class, nextStarted());
        click(product, R.id.selectFormProdListTxt);
        IMListPopupActivity products = callee(product, IMListPopupActivity.class);
        rowWith(products.findViewById(R.id.row), "Widget").performClick();
        returnTo(product, products);
        menu(product, R.id.saveBtn);
        editor.pause().resume();
        idle();

        // Discount type position 2 with value 10 gives the 10 % cut in the total below.
        summaryRow(a, 1).performClick();
        IMDiscountInfo discount = callee(a, IMDiscountInfo.class);
        ((Spinner) discount.findViewById(R.id.typeSpinner)).setSelection(2);
        idle();
        type(discount.getWindow().getDecorView(), R.id.editText, "10");
        click(discount, R.id.saveBtn);
        returnTo(a, discount);

        // Tax type position 2 with rate 5, not inclusive, so the 5 % is added on top of the
        // discounted 180.
        summaryRow(a, 3).performClick();
        IMTaxInfo tax = callee(a, IMTaxInfo.class);
        ((Spinner) tax.findViewById(R.id.typeSpinner)).setSelection(2);
        idle();
        type(tax.getWindow().getDecorView(), R.id.rateET, "5");
        ((CheckBox) tax.findViewById(R.id.is_inclusiveChk)).setChecked(false);
        click(tax, R.id.saveBtn);
        returnTo(a, tax);

        // Shipping is launched from the started intent rather than returned to, so the editor
        // needs a pause and resume to pick up the 15.
        summaryRow(a, 2).performClick();
        IMShippingInfo ship = launch(IMShippingInfo.class, nextStarted());
        type(ship.getWindow().getDecorView(), R.id.ship_cost_ET, "15");
        type(ship.getWindow().getDecorView(), R.id.ship_via_ET, "UPS");
        click(ship, R.id.saveBtn);
        editor.pause().resume();
        idle();

        type(a.getWindow().getDecorView(), R.id.noteET, "Thanks");
        // 2 x 50 + 100 = 200, less 10 % = 180, plus 5 % tax = 9, plus 15 shipping
        assertTrue(shows(summaryRow(a, 4), InvoiceUtils.formatCurrency(204f)));
        // Back both saves and leaves, so every check below reads what that save wrote.
        a.onBackPressed();

        Cursor c = invoices(1);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals(42, c.getInt(c.getColumnIndexOrThrow("inv_no")));
        assertEquals("Bob", c.getString(c.getColumnIndexOrThrow("client_name")));
        assertEquals("PO-7", c.getString(c.getColumnIndexOrThrow("inv_po_number")));
        assertEquals("Thanks", c.getString(c.getColumnIndexOrThrow("inv_note")));
        assertEquals(204f, c.getFloat(c.getColumnIndexOrThrow("inv_total")), 0.001);
        // Due date is today's key moved by the term chosen at position 11 in the info screen.
        assertEquals(InvoiceUtils.addTermDays(InvoiceUtils.todayKey(), 11), c.getString(c.getColumnIndexOrThrow("inv_due_date")));
        int id = c.getInt(c.getColumnIndexOrThrow("inv_id"));
        // Both items, the typed Labour and the picked Widget, belong to the saved invoice id, and
        // none remain under id -1.
        assertEquals(2, db.getItems(id).getCount());
        assertEquals(0, db.getItems(-1).getCount());
        Cursor s = db.getShipping(id);
        // The last shipping row is the one the shipping screen just wrote.
        assertTrue(s.moveToLast());
        assertEquals("UPS", s.getString(s.getColumnIndexOrThrow("ship_via")));
        // The invoice counter moved from its default 1 to 2 on this save, even though the number
        // typed was 42.
        assertEquals(2, prefs().getInt("inv_auto_inc_no", 1));
    }

    @Test
    public void createAnEstimateWithItsOwnPrefixAndCounter() {
        seed();
        ActivityController<IMAddInvoice> editor = editor(0);
        addTypedItem(editor, "Design", "300", "1");
        editor.get().onBackPressed();
        Cursor c = invoices(0);
        assertTrue(c.moveToFirst());
        // An estimate saves with prefix EST, a total of 300 from one item of 300, and leaves the
        // invoice list empty.
        assertEquals("EST", c.getString(c.getColumnIndexOrThrow("inv_prefix")));
        assertEquals(300f, c.getFloat(c.getColumnIndexOrThrow("inv_total")), 0.001);
        assertEquals(0, invoices(1).getCount());
        // Only est_auto_inc_no is advanced; the toast confirms the estimate was added.
        assertEquals(2, prefs().getInt("est_auto_inc_no", 1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.add_est)));
    }

    @Test
    public void mistakesAreRefusedAndNothingIsStored() {
        seed();
        ActivityController<IMAddInvoice> editor = editor(1);
        click(editor.get(), R.id.addItemBtn);
        IMAddProduct product = launch(IMAddProduct.class, nextStarted());
        View root = product.getWindow().getDecorView();
        // A cost with no description is refused with missing_input on the description field.
        type(root, R.id.unitCost, "5");
        menu(product, R.id.saveBtn);
        assertEquals(app.getString(R.string.missing_input), ((EditText) product.findViewById(R.id.product_desc)).getError());
        type(root, R.id.product_desc, "Thing");
        // A unit cost of 0 is refused as invalid_input, the screen stays open, and no item is
        // written.
        type(root, R.id.unitCost, "0");
        menu(product, R.id.saveBtn);
        assertEquals(app.getString(R.string.invalid_input), ((EditText) product.findViewById(R.id.unitCost)).getError());
        assertFalse(product.isFinishing());
        assertEquals(0, db.getItems(-1).getCount());

        click(editor.get(), R.id.invoiceInfoLay);
        IMInvoiceInfo info = callee(editor.get(), IMInvoiceInfo.class);
        // The purchase order field starts empty, and clearing the invoice number is refused with
        // missing_input.
        assertEquals("", text(info.getWindow().getDecorView(), R.id.po_number_ET));
        type(info.getWindow().getDecorView(), R.id.invoice_no_ET, "");
        click(info, R.id.saveBtn);
        assertEquals(app.getString(R.string.missing_input), ((EditText) info.findViewById(R.id.invoice_no_ET)).getError());
        assertFalse(info.isFinishing());

        // The payment screen opened with INVOICE_ID -1 and an empty amount refuses to save, so no
        // payment row appears under -1.
        IMPaidInfo paid = launch(IMPaidInfo.class, intent(IMPaidInfo.class).putExtra("INVOICE_ID", -1));
        type(paid.getWindow().getDecorView(), R.id.partial_paid_ET, "");
        menu(paid, R.id.saveBtn);
        assertEquals(app.getString(R.string.missing_input), ((EditText) paid.findViewById(R.id.partial_paid_ET)).getError());
        assertEquals(0, db.getPayment(-1).getCount());
    }

    /** Saves an invoice of 200 through the editor and opens it again from the invoice list. */
    private ActivityController<IMAddInvoice> savedAndReopened() {
        ActivityController<IMAddInvoice> editor = editor(1);
        addTypedItem(editor, "Labour", "50", "2");
        addTypedItem(editor, "Parts", "100", "1");
        editor.get().onBackPressed();
        return openFromList(1, "INV1");
    }


    /**
     * Opens a saved invoice by clicking its row in the list at the given drawer position and
     * returns a controller for the editor that click starts.
     */
    private ActivityController<IMAddInvoice> openFromList(int drawerPosition, String number) {
        IMMainActivity main = mainAt(drawerPosition);
        rowWith(main.findViewById(R.id.row), number).findViewById(R.id.productTxt);
        findRow(main, number).performClick();
        ActivityController<IMAddInvoice> editor = controller(IMAddInvoice.class, nextStarted());
        return editor;
    }

    /**
     * Finds the group holding the text in the list, then the row holding the same text inside that
     * group, which is the view the tests click.
     */
    private static View findRow(Activity main, String text) {
        View group = rowWith(main.findViewById(R.id.row), text);
        return rowWith(group, text);
    }

    @Test
    public void editAnInvoiceItsItemsAndDeleteIt() {
        seed();
        ActivityController<IMAddInvoice> editor = savedAndReopened();
        IMAddInvoice a = editor.get();
        type(a.getWindow().getDecorView(), R.id.noteET, "Changed");

        rowWith(a.findViewById(R.id.itemRowLay), "Labour").performClick();
        IMAddProduct item = launch(IMAddProduct.class, nextStarted());
        assertEquals("2", ((EditText) item.findViewById(R.id.quanET)).getText().toString());
        type(item.getWindow().getDecorView(), R.id.unitCost, "60");
        menu(item, R.id.saveBtn);
        // Cancel on the Parts item with a positive answer to the dialog removes that item, leaving
        // 120 as the total.
        rowWith(a.findViewById(R.id.itemRowLay), "Parts").performClick();
        item = launch(IMAddProduct.class, nextStarted());
        menu(item, R.id.cancelBtn);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        editor.pause().resume();
        idle();
        assertTrue(shows(summaryRow(a, 4), InvoiceUtils.formatCurrency(120f)));
        a.onBackPressed();

        Cursor c = invoices(1);
        c.moveToFirst();
        assertEquals("Changed", c.getString(c.getColumnIndexOrThrow("inv_note")));
        assertEquals(120f, c.getFloat(c.getColumnIndexOrThrow("inv_total")), 0.001);
        int id = c.getInt(c.getColumnIndexOrThrow("inv_id"));
        assertEquals(1, db.getItems(id).getCount());

        // Reopened from the list again to delete; after the confirm the editor finishes and the
        // invoice and its items are gone.
        a = openFromList(1, "INV1").get();
        menu(a, R.id.deleteBtn);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(0, invoices(1).getCount());
        assertEquals(0, db.getItems(id).getCount());
    }

    @Test
    public void partialAndFullPaymentsSetTheBalanceAndCanBeDeleted() {
        seed();
        ActivityController<IMAddInvoice> editor = savedAndReopened();
        summaryRow(editor.get(), 5).performClick();
        IMPaidInfo paid = launch(IMPaidInfo.class, nextStarted());
        type(paid.getWindow().getDecorView(), R.id.partial_paid_ET, "50");
        type(paid.getWindow().getDecorView(), R.id.note_ET, "cash");
        menu(paid, R.id.saveBtn);
        editor.pause().resume();
        idle();
        assertTrue(shows(summaryRow(editor.get(), 6), InvoiceUtils.formatCurrency(150f)));

        menu(editor.get(), R.id.paidBtn);
        paid = launch(IMPaidInfo.class, nextStarted());
        // The payment screen opened again fills in the remaining 150 and lists the earlier cash
        // payment.
        assertEquals(InvoiceUtils.formatNumber(150f), ((EditText) paid.findViewById(R.id.partial_paid_ET)).getText().toString());
        assertTrue(shows(paid.findViewById(R.id.row), "cash"));
        ((CheckBox) paid.findViewById(R.id.is_FullyPaidChk)).setChecked(true);
        menu(paid, R.id.saveBtn);
        editor.pause().resume();
        idle();
        assertTrue(shows(summaryRow(editor.get(), 6), InvoiceUtils.formatCurrency(0f)));
        int invId = editor.get().getIntent().getIntExtra("INVOICE_ID", -1);
        // The last payment's date is changed straight in the database, then the payment screen is
        // opened and saved with no edits, and the check shows that date was kept.
        db.updatePaid(lastPaidId(invId), 1, 150f, "20200102", "");
        editor.pause().resume();
        idle();
        menu(editor.get(), R.id.paidBtn);
        menu(launch(IMPaidInfo.class, nextStarted()), R.id.saveBtn);
        Cursor p = db.getPayment(invId);
        p.moveToLast();
        assertEquals("20200102", p.getString(p.getColumnIndexOrThrow("paid_date")));
        editor.get().onBackPressed();
        Cursor c = invoices(1);
        c.moveToFirst();
        int id = c.getInt(c.getColumnIndexOrThrow("inv_id"));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("inv_is_fully_paid")));
        Cursor sum = db.getPaidAmount(id);
        sum.moveToFirst();
        // 50 cash plus the 150 that settled it add up to the full 200 paid.
        assertEquals(200f, sum.getFloat(0), 0.001);

        paid = launch(IMPaidInfo.class, intent(IMPaidInfo.class).putExtra("INVOICE_ID", id));
        View cashRow = rowWith(paid.findViewById(R.id.row), "cash");
        // The cash row's more option is tapped on a fresh payment screen; afterwards one payment
        // row is left.
        cashRow.findViewById(R.id.moreOption).performClick();
        idle();
        assertEquals(1, db.getPayment(id).getCount());

        // Removing the remaining payment clears the fully paid flag and puts the balance back to
        // 200.
        db.deletePaid(firstPaidId(id));
        c = invoices(1);
        c.moveToFirst();
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("inv_is_fully_paid")));
        assertEquals(200f, c.getFloat(c.getColumnIndexOrThrow("inv_balance")), 0.001);
        IMMainActivity main = mainAt(1);
        // Item 2 of the list row's menu marks the invoice paid again, flag 1 and balance 0.
        findRow(main, "INV1").findViewById(R.id.moreOption).performClick();
        dialogItem(2);
        c = invoices(1);
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("inv_is_fully_paid")));
        assertEquals(0f, c.getFloat(c.getColumnIndexOrThrow("inv_balance")), 0.001);
    }

    @Test
    public void aFullPaymentRecordedBeforeTheFirstSaveSettlesTheNewInvoice() {
        seed();
        ActivityController<IMAddInvoice> editor = editor(1);
        addTypedItem(editor, "Repair", "120", "1");
        summaryRow(editor.get(), 5).performClick();
        IMPaidInfo paid = launch(IMPaidInfo.class, nextStarted());
        ((CheckBox) paid.findViewById(R.id.is_FullyPaidChk)).setChecked(true);
        menu(paid, R.id.saveBtn);
        editor.pause().resume();
        idle();
        editor.get().onBackPressed();
        Cursor c = invoices(1);
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("inv_is_fully_paid")));
        assertEquals(0f, c.getFloat(c.getColumnIndexOrThrow("inv_balance")), 0.001);
        assertEquals(1, db.getPayment(c.getInt(c.getColumnIndexOrThrow("inv_id"))).getCount());
    }

    /**
     * Reads the first payment row of the invoice; which payment that is depends on the order
     * getPayment returns.
     */
    private int firstPaidId(int invId) {
        Cursor p = db.getPayment(invId);
        p.moveToFirst();
        return p.getInt(p.getColumnIndexOrThrow("paid_id"));
    }

    /**
     * Reads the last payment row, the one written most recently by the tests that use it.
     */
    private int lastPaidId(int invId) {
        Cursor p = db.getPayment(invId);
        p.moveToLast();
        return p.getInt(p.getColumnIndexOrThrow("paid_id"));
    }

    /**
     * Reads one integer column from the first invoice row; the callers hold a single invoice, so
     * that row is theirs.
     */
    private int flag(String column) {
        Cursor c = invoices(1);
        c.moveToFirst();
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void markSentAndUnsentFromTheEditorAndTheList() {
        seed();
        ActivityController<IMAddInvoice> editor = savedAndReopened();
        // The sent button sets inv_is_sent to 1, and item 3 of the list row's menu sets it back to
        // 0.
        menu(editor.get(), R.id.sentBtn);
        assertEquals(1, flag("inv_is_sent"));
        IMMainActivity main = mainAt(1);
        findRow(main, "INV1").findViewById(R.id.moreOption).performClick();
        dialogItem(3);
        assertEquals(0, flag("inv_is_sent"));
    }

    @Test
    public void duplicateAnInvoiceAndAnEstimateFromTheList() {
        seed();
        ActivityController<IMAddInvoice> editor = editor(1);
        addTypedItem(editor, "Labour", "50", "2");
        editor.get().onBackPressed();
        editor = editor(0);
        addTypedItem(editor, "Design", "300", "1");
        editor.get().onBackPressed();
        Cursor c = invoices(1);
        c.moveToFirst();
        // A payment of 40 is recorded on INV1, whose total is 2 x 50 = 100, before it is copied.
        db.insertPaid(c.getInt(c.getColumnIndexOrThrow("inv_id")), 0, 40f, InvoiceUtils.todayKey(), "cash");

        IMMainActivity main = mainAt(1);
        findRow(main, "INV1").findViewById(R.id.moreOption).performClick();
        // Item 4 of the list menu duplicates; the copy is numbered INV2 and shows the 40 paid and
        // a balance of 60, so payments go with it.
        dialogItem(4);
        assertEquals(2, invoices(1).getCount());
        assertTrue(shows(main.findViewById(R.id.row), "INV2"));
        IMAddInvoice copy = openFromList(1, "INV2").get();
        assertTrue(shows(summaryRow(copy, 5), InvoiceUtils.formatCurrency(40f)));
        assertTrue(shows(summaryRow(copy, 6), InvoiceUtils.formatCurrency(60f)));

        main = mainAt(2);
        findRow(main, "EST1").findViewById(R.id.moreOption).performClick();
        // Duplicating EST1 makes a second estimate, and the first estimate row read back has one
        // item.
        dialogItem(4);
        c = invoices(0);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(1, db.getItems(c.getInt(c.getColumnIndexOrThrow("inv_id"))).getCount());
    }

    @Test
    public void turnAnEstimateIntoAnInvoiceFromTheList() {
        seed();
        ActivityController<IMAddInvoice> editor = editor(0);
        addTypedItem(editor, "Design", "300", "1");
        editor.get().onBackPressed();
        IMMainActivity main = mainAt(2);
        findRow(main, "EST1").findViewById(R.id.moreOption).performClick();
        // Item 2 on an estimate row closes the estimate and starts the editor on a new invoice
        // row, given by INVOICE_ID, with the estimate's total of 300.
        dialogItem(2);
        Cursor est = invoices(0);
        est.moveToFirst();
        assertEquals(1, est.getInt(est.getColumnIndexOrThrow("inv_is_closed")));
        Intent opened = nextStarted();
        assertEquals(IMAddInvoice.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("IS_INVOICE", 0));
        Cursor inv = invoices(1);
        assertTrue(inv.moveToFirst());
        assertEquals(opened.getIntExtra("INVOICE_ID", -1), inv.getInt(inv.getColumnIndexOrThrow("inv_id")));
        assertEquals(300f, inv.getFloat(inv.getColumnIndexOrThrow("inv_total")), 0.001);
    }
}
