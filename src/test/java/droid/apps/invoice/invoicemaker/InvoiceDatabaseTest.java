/*
 * Exercises InvoiceDatabase directly on an instance opened before each test, with rows built by
 * the invoice() helper. It checks that rows stored under id -1 are taken over by the first saved
 * invoice and that payments drive the balance and fully-paid flag. It also covers product and
 * client paging, how queryInvoices groups and filters, dashboard and report aggregates against
 * sums worked out by hand, and reopening after close together with the settings row.
 */
package droid.apps.invoice.invoicemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class InvoiceDatabaseTest extends AppTestBase {

    /**
     * Opened fresh before each test, after the base class setup has set app.
     */
    InvoiceDatabase db;

    @Before
    public void openDb() {
        db = new InvoiceDatabase(app).open();
    }

    private int invoice(int no, String date, String due, int client, float total, int isInvoice) {
        // Passes the total for both amount arguments, then adds the default shipping and payment
        // rows that every invoice here gets.
        int id = (int) db.insertInvoice(no, "INV", date, 0, due, client, null, "", 0, 0f, 0, 0f, 1, total, total, isInvoice, 0);
        db.insertDefaultShipping(id);
        db.insertDefaultPayment(id);
        return id;
    }

    private static float first(Cursor c) {
        // Fails if the cursor has no row, so it also checks that a total query yields a row at
        // all.
        assertTrue(c.moveToFirst());
        return c.getFloat(0);
    }

    private float column(int id, String column) {
        // Lists every invoice of type 1 sorted by due date and scans it for id; an estimate would
        // not be found.
        Cursor c = db.queryInvoices(null, 0, 1, false);
        while (c.moveToNext()) {
            if (c.getInt(c.getColumnIndexOrThrow("inv_id")) == id) {
                return c.getFloat(c.getColumnIndexOrThrow(column));
            }
        }
        throw new AssertionError("no invoice " + id);
    }

    @Test
    public void aNewInvoiceTakesTheRowsStoredBeforeItsFirstSave() {
        // Rows stored under -1 belong to an invoice that is not yet saved.
        db.addInvoiceItem(-1, "Labour", 50f, 0, null, 2f, 0f, 0f);
        db.addInvoiceItem(-1, "Parts", 25.5f, 1, "", 1.5f, 0f, 8f);
        db.insertShipping(-1, 15f, null, null, null, null);
        db.insertPaid(-1, 0, 40f, "20240105", "cash");
        // Saving moves the -1 rows to the new id; 153.25 = 2 x 50 + 1.5 x 25.5 + 15 shipping.
        int id = invoice(1, "20240105", "20240119", -1, 153.25f, 1);

        Cursor items = db.getItems(id);
        assertEquals(2, items.getCount());
        items.moveToLast();
        // Fractional quantities are kept: 1.5 stays 1.5.
        assertEquals(1.5f, items.getFloat(items.getColumnIndexOrThrow("item_quan")), 0.0001);
        assertEquals("", items.getString(items.getColumnIndexOrThrow("item_notes")));
        assertEquals(40f, first(db.getPaidAmount(id)), 0.001);
        // One shipping row and one payment remain, although invoice() added its default rows on
        // top of the stored ones.
        assertEquals(1, db.getShipping(id).getCount());
        assertEquals(1, db.getPayment(id).getCount());
        assertEquals(0, db.getItems(-1).getCount());
        // Nothing is left under -1, and getPaidAmount still gives one row, reading 0, when there
        // is no payment.
        assertEquals(0f, first(db.getPaidAmount(-1)), 0.001);
        Cursor inv = db.queryInvoices(null, 0, 1, false);
        inv.moveToFirst();
        // The PO number reads as an empty string, not null.
        assertEquals("", inv.getString(inv.getColumnIndexOrThrow("inv_po_number")));

        db.addInvoiceItem(-1, "Draft", 1f, 0, "", 1f, 0f, 0f);
        // Deleting -1 discards a draft's rows; deleting a saved id removes its items and payments
        // with it.
        db.deleteInvoice(-1);
        assertEquals(0, db.getItems(-1).getCount());
        db.deleteInvoice(id);
        assertEquals(0, db.getItems(id).getCount());
        assertEquals(0f, first(db.getPaidAmount(id)), 0.001);
    }

    @Test
    public void paymentsSettleTheBalanceAndThePlaceholderIsNoPayment() {
        int id = invoice(1, "20240105", "20240119", -1, 100f, 1);
        // The placeholder from insertDefaultPayment is not listed, and asking twice still lists
        // none.
        assertEquals(0, db.getPayment(id).getCount());
        assertEquals(0, db.getPayment(id).getCount());
        db.insertPaid(id, 0, 30f, "20240110", "");
        // The balance is the total minus payments: 100 - 30 = 70.
        assertEquals(70f, column(id, "inv_balance"), 0.001);
        assertFalse(db.checkFullyPaid(id));
        db.insertPaid(id, 0, 70f, "20240111", "");
        assertTrue(db.checkFullyPaid(id));
        assertEquals(0f, column(id, "inv_balance"), 0.001);
        Cursor paid = db.getPayment(id);
        paid.moveToLast();
        // Deleting the 70 payment brings the balance back to 70 and clears the fully paid flag.
        db.deletePaid(paid.getInt(paid.getColumnIndexOrThrow("paid_id")));
        assertEquals(70f, column(id, "inv_balance"), 0.001);
        assertEquals(0f, column(id, "inv_is_fully_paid"), 0.001);

        int other = invoice(2, "20240105", "20240119", -1, 50f, 1);
        // On an invoice holding only the placeholder, updatePayment leaves exactly one listed
        // payment of 50, which settles the 50 total.
        db.updatePayment(other, 1, 50f, "20240112", "");
        assertEquals(1, db.getPayment(other).getCount());
        assertEquals(1f, column(other, "inv_is_fully_paid"), 0.001);
    }

    @Test
    public void productsAndClientsRoundTripAndPage() {
        long product = db.addProduct("Widget", 9.5f, 1, null);
        assertTrue(db.updateProduct((int) product, "Widget XL", 12f, 0, "big"));
        // The search matches part of the name, so XL finds Widget XL.
        Cursor p = db.getProducts("XL", 20, 0);
        assertTrue(p.moveToFirst());
        assertEquals(12f, p.getFloat(p.getColumnIndexOrThrow("pro_unit_cost")), 0.001);
        assertEquals("big", p.getString(p.getColumnIndexOrThrow("pro_notes")));
        db.deleteProduct((int) product);
        assertEquals(0, db.getProducts("", 20, 0).getCount());

        for (int i = 0; i < 25; i++) {
            // Names alternate b0, A1, b2, and so on up to b24: 13 b-names and 12 A-names.
            db.addClient((i % 2 == 0 ? "b" : "A") + i, null, "", "", "", "", "", "", "", "", "", "", "", "");
        }
        assertEquals(20, db.getClients("", 20, 0).getCount());
        assertEquals(5, db.getClients("", 20, 20).getCount());
        // Offset -1 turns paging off and returns all 25.
        assertEquals(25, db.getClients("", 20, -1).getCount());
        Cursor c = db.getClients("", 20, 0);
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("client_name")));
        }
        // The sort puts A before b; the next test's ann before Bob shows that the order ignores
        // case.
        assertTrue(names.get(0).startsWith("A"));
        int bob = (int) db.addClient("Zed", "", "", "", "", "", "", "", "", "", "", "", "z@x.test", "");
        int inv = invoice(1, "20240105", "20240105", bob, 10f, 1);
        // Deleting a client keeps its invoices and sets their client id to -1.
        db.deleteClient(bob);
        Cursor i = db.queryInvoices(null, 2, 1, false);
        i.moveToFirst();
        assertEquals(-1, i.getInt(i.getColumnIndexOrThrow("inv_client_id")));
        assertEquals(inv, i.getInt(i.getColumnIndexOrThrow("inv_id")));
    }

    @Test
    public void invoicesComeGroupedAndFilteredByDay() {
        int ann = (int) db.addClient("ann", "", "", "", "", "", "", "", "", "", "", "", "", "");
        int bob = (int) db.addClient("Bob", "", "", "", "", "", "", "", "", "", "", "", "", "");
        invoice(1, "20240301", "20240315", bob, 10f, 1);
        invoice(2, "20240302", "20240310", ann, 20f, 1);
        invoice(3, "20240303", "20240315", ann, 30f, 1);
        invoice(4, "20240304", "20240304", -1, 40f, 0);

        // Second argument 2 orders by client name; third argument 1 leaves out the estimate of
        // type 0.
        Cursor byClient = db.queryInvoices(null, 2, 1, false);
        List<String> clients = new ArrayList<>();
        while (byClient.moveToNext()) {
            clients.add(byClient.getString(byClient.getColumnIndexOrThrow("client_name")));
        }
        // ann comes before Bob even though B sorts before a in plain character order.
        assertEquals(List.of("ann", "ann", "Bob"), clients);
        Cursor byDue = db.queryInvoices(null, 0, 1, false);
        List<String> due = new ArrayList<>();
        while (byDue.moveToNext()) {
            due.add(byDue.getString(byDue.getColumnIndexOrThrow("inv_due_date")));
        }
        // Due dates are 0315, 0310 and 0315; the first two being equal shows the 0315 pair comes
        // first.
        assertEquals(due.get(0), due.get(1));
        // With false the day filters due dates: two invoices are due on 20240315.
        assertEquals(2, db.queryInvoices("20240315", 0, 1, false).getCount());
        // With true it filters invoice dates: only invoice 2 is dated 20240302.
        assertEquals(1, db.queryInvoices("20240302", 0, 1, true).getCount());
        // Type 0 lists estimates, here only invoice 4.
        assertEquals(1, db.queryInvoices(null, 0, 0, false).getCount());
    }

    @Test
    public void dashboardCalendarAndReportFiguresAreTheHandSums() {
        int ann = (int) db.addClient("Ann", "", "", "", "", "", "", "", "", "", "", "", "", "");
        // a totals 100 with 40 paid and 60 left; b owes all of its 250; c's 80 is paid in full on
        // 20240401; the 999 estimate must never count.
        int a = invoice(1, "20240205", "20240229", ann, 100f, 1);
        int b = invoice(2, "20240229", "20240229", ann, 250f, 1);
        int c = invoice(3, "20240331", "20240415", -1, 80f, 1);
        invoice(4, "20240210", "20240210", ann, 999f, 0);
        db.addInvoiceItem(a, "Labour", 50f, 0, "", 2f, 0f, 0f);
        db.addInvoiceItem(b, "Labour", 25f, 0, "", 10f, 0f, 0f);
        db.insertPaid(a, 0, 40f, "20240229", "");
        db.insertPaid(c, 1, 80f, "20240401", "");

        Cursor stats = db.getOutstandingStats();
        stats.moveToFirst();
        // Two invoices owe money, a and b, and 60 + 250 = 310.
        assertEquals(2, stats.getInt(0));
        assertEquals(250f, stats.getFloat(1), 0.001);
        assertEquals(310f, stats.getFloat(2), 0.001);
        // 20240231 is not a real day, but as a yyyyMMdd string bound it covers all of February:
        // 100 + 250 = 350.
        assertEquals(350f, first(db.getSalesTotal("20240201", "20240231")), 0.001);
        assertEquals(80f, first(db.getSalesTotal("20240301", "20240331")), 0.001);
        // On 20240229 a's 60 and b's 250 are due; a day with nothing due yields no row at all,
        // unlike getPaidAmount.
        assertEquals(310f, first(db.queryDueTotal("20240229")), 0.001);
        assertEquals(0, db.queryDueTotal("20240228").getCount());
        // Only a's 40 was received that day; nothing was received on a's invoice date.
        assertEquals(40f, first(db.queryReceivedTotal("20240229")), 0.001);
        assertEquals(0, db.queryReceivedTotal("20240205").getCount());
        Cursor day = db.querySalesSummary("20240229");
        day.moveToFirst();
        // Only b is dated 20240229.
        assertEquals(1, day.getInt(0));
        assertEquals(250f, day.getFloat(1), 0.001);
        assertEquals(1, db.queryPayments("20240229").getCount());

        Cursor owing = db.queryTopCustomers(true, null, null);
        owing.moveToFirst();
        assertEquals("Ann", owing.getString(0));
        // Ann owes 60 + 250 = 310.
        assertEquals(310f, owing.getFloat(1), 0.001);
        Cursor products = db.queryTopProducts("20240101", "20241231");
        products.moveToFirst();
        // Labour sold 2 x 50 + 10 x 25 = 350.
        assertEquals(350f, products.getFloat(1), 0.001);

        Cursor year = db.getSalesSummary("20240101", "20241231");
        year.moveToFirst();
        assertEquals(3, year.getInt(0));
        // In 2024 there are three invoices: 100 + 250 + 80 = 430 invoiced, and 430 - 40 - 80 = 310
        // outstanding.
        assertEquals(430f, year.getFloat(1), 0.001);
        assertEquals(310f, year.getFloat(2), 0.001);
        assertEquals(0, db.getSalesSummary("20230101", "20231231").getCount());
        // April's one payment is c's 80.
        Cursor received = db.getCountAndTotal("20240401", "20240431");
        received.moveToFirst();
        assertEquals(1, received.getInt(0));
        assertEquals(80f, received.getFloat(1), 0.001);
        Cursor items = db.getItemSummary("20240101", "20241231");
        items.moveToFirst();
        assertEquals(12f, items.getFloat(1), 0.001);
        // The quantity is 2 + 10 = 12, with an average price of 350 / 12, about 29.17.
        assertEquals(350f / 12, items.getFloat(2), 0.001);
        // a and b are unpaid; c was settled.
        assertEquals(2, db.getUnpaidInvoices().getCount());
        assertEquals(2, db.getPaymentsBetween("20240101", "20241231").getCount());
        assertEquals(2, db.getTotalsByName("20240101", "20241231").getCount());
        // Three invoices in 2024; the estimate is left out.
        assertEquals(3, db.getInvoicesBetween("20240101", "20241231").getCount());
        assertEquals(2, db.getClientSummary("20240101", "20241231").getCount());
    }

    @Test
    public void aClosedInstanceOpensAgainAndSettingsAreKept() {
        db.close();
        // A second close is allowed.
        db.close();
        // Using a closed instance opens it again instead of failing.
        assertEquals(0, db.getProducts("", 20, 0).getCount());
        db.insertSettings(1, 0, 0, "", 2, "", "", 0, 0, 0, 0, 1, 1, "INV", "EST", 0, 0f, 1, 9, 1, 0, "msg", "", "", "", "", 0, -1, "", 0, 1,
                "", "", "", "", "", "", "", "", "", "", "", "", "", "");
        // saveSettings overwrites the row that insertSettings made, so one row remains, holding
        // the saved values.
        db.saveSettings(0, 1, "1234", 3, "Q", "A", 1, 2, 0, 1, 7, 3, "B", "Q", 2, 8.5f, 0, 11, 0, 1, "m", "cc", "bcc", "n1", "n2", 4, 1, "€", 1, 4,
                "Acme", "R", "a1", "a2", "a3", "p", "m", "f", "e", "w", "pp", "ch", "bt", "o");
        Cursor s = db.getSettingsCursor();
        assertEquals(1, s.getCount());
        s.moveToFirst();
        assertEquals("1234", s.getString(s.getColumnIndexOrThrow("PASSCODE")));
        assertEquals(8.5f, s.getFloat(s.getColumnIndexOrThrow("tax_rate")), 0.001);
        assertEquals(7, s.getInt(s.getColumnIndexOrThrow("inv_auto_inc_no")));
        assertEquals("o", s.getString(s.getColumnIndexOrThrow("BUSINESS_OTHER")));
        // No write-ahead log file is left beside invoice.db.
        assertFalse(app.getDatabasePath("invoice.db-wal").exists());
    }
}
