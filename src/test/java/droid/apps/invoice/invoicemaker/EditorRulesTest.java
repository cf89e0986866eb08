/*
 * Checks the invoice editor's balance rows for each discount and tax mode on one stored invoice,
 * and checks that ItemTableHtmlBuilder writes the values of a payment row and of an aging row into
 * HTML cells in order.
 */
package droid.apps.invoice.invoicemaker;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import droid.apps.invoice.invoicemaker.dataholder.Customer;
import java.util.ArrayList;
import org.junit.Test;

public class EditorRulesTest extends AppTestBase {

    /** Opens a saved invoice of 2 x 50 (item discount 10 %, tax 5 %) and 1 x 100 (tax 10 %), paid 50. */
    private IMAddInvoice open(int discountType, float discount, int taxType, float taxRate, int inclusive) {
        pastFirstStart();
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        // The discount and tax settings are stored on the invoice and passed again as extras
        // below, so the editor opens with the same values either way.
        int id = (int) db.insertInvoice(1, "INV", "20240105", 0, "20240105", -1, "", "", discountType, discount, taxType,
                taxRate, inclusive, 0f, 0f, 1, 0);
        db.addInvoiceItem(id, "A", 50f, 1, "", 2f, 10f, 5f);
        db.addInvoiceItem(id, "B", 100f, 1, "", 1f, 0f, 10f);
        db.insertPaid(id, 0, 50f, "20240106", "");
        db.close();
        Intent edit = intent(IMAddInvoice.class).putExtra("IS_UPDATE", true).putExtra("INVOICE_ID", id)
                .putExtra("INVOICE_PREFIX", "INV").putExtra("INVOICE_DATE", "20240105").putExtra("IS_INVOICE", 1)
                .putExtra("INVOICE_DISCOUNT_TYPE", discountType).putExtra("INVOICE_DISCOUNT_VAL", discount)
                .putExtra("INVOICE_TAX_TYPE", taxType).putExtra("INVOICE_TAX_RATE", taxRate)
                .putExtra("INVOICE_TAX_IS_INCLUSIVE", inclusive);
        // controller runs the full lifecycle and idles, so the balance rows are filled in by the
        // time the editor is returned.
        return controller(IMAddInvoice.class, edit).get();
    }

    private static void assertRow(IMAddInvoice editor, int row, float amount) {
        // Rows inside balRowLay are tagged with their Integer position; as the asserts show, 1 is
        // the discount, 3 the tax, 4 the total and 6 the balance.
        View v = editor.findViewById(R.id.balRowLay).findViewWithTag(row);
        // The amount is formatted as the app formats it and matched as a substring of any visible
        // text in the row.
        assertTrue(row + " " + InvoiceUtils.formatCurrency(amount), shows(v, InvoiceUtils.formatCurrency(amount)));
    }

    @Test
    public void totalFollowsEachDiscountAndTaxTypeAndInclusiveTax() {
        // per item: discount 10, tax 5 + 10, added to 200
        IMAddInvoice editor = open(1, 0f, 1, 0f, 0);
        assertRow(editor, 1, 10f);
        assertRow(editor, 3, 15f);
        // Subtotal 2 x 50 + 100 = 200, then 200 - 10 + 15 = 205, and 205 - 50 paid leaves 155.
        assertRow(editor, 4, 205f);
        assertRow(editor, 6, 155f);
        // 10 % of 200, then 5 % of 180
        assertRow(open(2, 10f, 2, 5f, 0), 4, 189f);
        // flat 30, tax 8.50 shown but included
        editor = open(3, 30f, 2, 5f, 1);
        // 200 - 30 = 170 and 5 % of 170 is 8.50; inclusive tax is not added, so the total stays
        // 170 and 170 - 50 = 120 remains.
        assertRow(editor, 3, 8.5f);
        assertRow(editor, 4, 170f);
        assertRow(editor, 6, 120f);
        // With no discount or tax type, the total is the plain 200.
        assertRow(open(0, 0f, 0, 0f, 1), 4, 200f);
    }

    @Test
    public void reportTableCarriesTheValuesItsRowsWereGiven() {
        pastFirstStart();
        Customer payment = new Customer();
        payment.setPaidDate("Jan 06, 2024");
        payment.setLabel("Jan 05, 2024");
        payment.setCount(17);
        payment.setName("Ann");
        payment.setTotal(40f);
        payment.setNotes("cash");
        Customer aging = new Customer();
        aging.setName("Bob");
        aging.setTotal(600f);
        aging.setPaid(100f);
        aging.setBalance(200f);
        aging.setDays31To60(150f);
        aging.setDays61To90(100f);
        aging.setDaysOver90(50f);
        ArrayList<Customer> rows = new ArrayList<>();
        rows.add(payment);
        // Type 8 with six headings lays out a payment: paid date, label, count, name, total and
        // notes, each checked as a whole cell's text between > and <.
        String html = new ItemTableHtmlBuilder(app, rows, "a,b,c,d,e,f".split(","), 8).toHtml();
        for (String cell : new String[] {">Jan 06, 2024<", ">Jan 05, 2024<", ">17<", ">Ann<", ">" + InvoiceUtils.formatCurrency(40f) + "<", ">cash<"}) {
            assertTrue(cell, html.contains(cell));
        }
        rows.set(0, aging);
        // Type 4 with seven headings lays out an aging row.
        html = new ItemTableHtmlBuilder(app, rows, "a,b,c,d,e,f,g".split(","), 4).toHtml();
        int at = 0;
        for (float value : new float[] {600f, 100f, 200f, 150f, 100f, 50f}) {
            // Searching from the previous hit enforces the order; 100 appears twice, as paid and
            // as 61 to 90, and the second search for it only finds the one after 150.
            at = html.indexOf(">" + InvoiceUtils.formatCurrency(value) + "<", at);
            assertTrue(value + " in order", at > 0);
        }
    }
}
