/*
 * Robolectric tests for the invoice and estimate lists, the calendar and the reports, all opened
 * from the main screen's drawer. seed writes a fixed set of clients, invoices, items and payments
 * dated in the current month, then each test reads what the screens show. List rows and group
 * headers are matched by text, calendar cells by their date key, and reports by the HTML last
 * loaded into their web view. Spinner positions stand for the filter, grouping or payment choices
 * the assertions name.
 */
package droid.apps.invoice.invoicemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ListsAndReportsTest extends AppTestBase {

    /**
     * Dates are built from the current month and year so seeded rows fall in what the list,
     * calendar and reports show when first opened.
     */
    static final String MONTH = InvoiceUtils.currentYearMonth();
    static final String YEAR = InvoiceUtils.currentYear();

    /**
     * Ann: INV1 of 100 made on day 05, due day 10, paid 40; INV2 of 60 made day 05, due day 20,
     * fully paid on day 12. Bob: INV3 of 200 made day 08, due day 10, unpaid. EST1 (day 03) open for Ann,
     * EST2 closed and EST3 (day 02) open for Bob.
     */
    private void seed() {
        pastFirstStart();
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        int ann = (int) db.addClient("Ann", "", "", "", "", "", "", "", "", "", "", "", "", "");
        int bob = (int) db.addClient("Bob", "", "", "", "", "", "", "", "", "", "", "", "", "");
        int inv1 = invoice(db, 1, "INV", "05", "10", ann, 100f, 1);
        int inv2 = invoice(db, 2, "INV", "05", "20", ann, 60f, 1);
        int inv3 = invoice(db, 3, "INV", "08", "10", bob, 200f, 1);
        db.addInvoiceItem(inv1, "Labour", 50f, 0, "", 2f, 0f, 0f);
        db.addInvoiceItem(inv3, "Labour", 100f, 0, "", 1f, 0f, 0f);
        db.addInvoiceItem(inv3, "Paint", 25f, 0, "", 4f, 0f, 0f);
        db.insertPaid(inv1, 0, 40f, MONTH + "12", "part");
        db.updateSentStatus(inv3, 1);
        db.insertPaid(inv2, 1, 60f, MONTH + "12", "all");
        invoice(db, 1, "EST", "03", "03", ann, 70f, 0);
        int est2 = invoice(db, 2, "EST", "04", "04", bob, 90f, 0);
        db.setEstimateClosed(est2, 1);
        invoice(db, 3, "EST", "02", "02", bob, 30f, 0);
        db.close();
    }

    /**
     * Total and balance are both set to total, so balances drop only through payments inserted
     * after; each invoice also gets its default payment row.
     */
    private static int invoice(InvoiceDatabase db, int no, String prefix, String day, String dueDay, int client, float total, int isInvoice) {
        int id = (int) db.insertInvoice(no, prefix, MONTH + day, 0, MONTH + dueDay, client, "", "", 0, 0f, 0, 0f, 1,
                total, total, isInvoice, 0);
        db.insertDefaultPayment(id);
        return id;
    }


    /**
     * Spinner changes are handled off the main loop, so idle runs before the caller reads the
     * result.
     */
    private static void select(View root, int spinnerId, int position) {
        ((Spinner) root.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /** The texts of the group headers, in order. */
    private static String headers(View list) {
        StringBuilder out = new StringBuilder();
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.header_title);
            if (title != null) {
                out.append(title.getText()).append(" ").append(((TextView) rows.getChildAt(i).findViewById(R.id.header_total)).getText()).append("|");
            }
        }
        return out.toString();
    }

    @Test
    public void invoiceListFiltersGroupsAndTotals() {
        seed();
        IMMainActivity main = mainAt(1);
        View root = main.findViewById(R.id.row);
        assertTrue(shows(root, "INV1"));
        assertTrue(shows(root, "INV3"));
        assertFalse(shows(root, "INV2"));
        assertEquals("2", text(main.getWindow().getDecorView(), R.id.tv1));
        assertTrue(text(main.getWindow().getDecorView(), R.id.totalTV).contains(InvoiceUtils.formatCurrency(300f)));
        assertTrue(text(main.getWindow().getDecorView(), R.id.balanceTV).contains(InvoiceUtils.formatCurrency(260f)));
        String due = InvoiceUtils.formatDate(app, MONTH + "10", 0);
        assertTrue(headers(root), headers(root).contains(due));

        // Type position 1 shows paid invoices only, position 2 shows all.
        select(main.getWindow().getDecorView(), R.id.invTypeSpinner, 1);
        assertTrue(shows(root, "INV2"));
        assertFalse(shows(root, "INV1"));

        select(main.getWindow().getDecorView(), R.id.invTypeSpinner, 2);
        // Grouped by client, Ann's header carries 100 + 60 = 160, and two groups appear in total.
        select(main.getWindow().getDecorView(), R.id.groupBySpinner, 2);
        String byClient = headers(root);
        assertTrue(byClient, byClient.startsWith("Ann") && byClient.contains(InvoiceUtils.formatCurrency(160f)));
        assertEquals(2, byClient.split("\\|").length);
        select(main.getWindow().getDecorView(), R.id.groupBySpinner, 1);
        assertEquals(2, headers(root).split("\\|").length);
        // The chosen type and grouping are stored in preferences.
        assertEquals(2, prefs().getInt("INV_TYPE_VAL", 0));
        assertEquals(1, prefs().getInt("INV_GROUP_BY_VAL", 0));
    }

    @Test
    public void estimateListShowsOpenOrClosedGroupedByDateOrClient() {
        seed();
        IMMainActivity main = mainAt(2);
        View root = main.findViewById(R.id.row);
        assertTrue(shows(root, "EST1"));
        assertFalse(shows(root, "EST2"));
        select(main.getWindow().getDecorView(), R.id.invTypeSpinner, 1);
        assertTrue(shows(root, "EST2"));
        assertFalse(shows(root, "EST1"));
        assertEquals(app.getString(R.string.estimates), text(main.getWindow().getDecorView(), R.id.tv3));
        select(main.getWindow().getDecorView(), R.id.invTypeSpinner, 0);
        select(main.getWindow().getDecorView(), R.id.groupBySpinner, 1);
        assertTrue(headers(root), headers(root).startsWith("Ann") && headers(root).contains("Bob"));
    }

    /**
     * Calendar cells are tagged with their full date key, for example MONTH + "10".
     */
    private View cell(View root, String day) {
        return root.findViewById(R.id.calendar_view).findViewWithTag(MONTH + day);
    }

    @Test
    public void calendarShowsDueReceivedAndSalesPerDayAndOpensWhatIsTapped() {
        seed();
        IMMainActivity main = mainAt(3);
        View root = main.getWindow().getDecorView();
        assertTrue(shows(cell(root, "10"), InvoiceUtils.formatCurrency(260f)));
        assertFalse(shows(cell(root, "20"), InvoiceUtils.formatCurrency(0f)));
        assertTrue(text(root, R.id.totalTV).contains(InvoiceUtils.formatCurrency(260f)));

        cell(root, "10").performClick();
        idle();
        View day = root.findViewById(R.id.exp_row);
        assertTrue(shows(day, "INV1"));
        assertTrue(shows(day, "INV3"));
        // Tapping two days while the first load is still running must not leave INV1 listed twice.
        whileLoading(() -> {
            cell(root, "05").performClick();
            cell(root, "10").performClick();
        });
        assertEquals(1, rowsShowing(day, "INV1"));
        rowWith(day, "INV3").performClick();
        Intent opened = nextStarted();
        assertEquals(IMAddInvoice.class.getName(), opened.getComponent().getClassName());
        // Opening INV3 passes its number 3 and its sent flag 1 to the editor.
        assertEquals(3, opened.getIntExtra("INVOICE_NO", 0));
        assertEquals(1, opened.getIntExtra("INVOICE_IS_SENT", 0));
        // Pausing and resuming the calendar fragment plays the return from the editor before the
        // filter is changed.
        main.getFragmentManager().findFragmentById(R.id.content_frame).onPause();
        main.getFragmentManager().findFragmentById(R.id.content_frame).onResume();
        idle();

        // Payment position 1 shows money received: day 12 has 40 + 60 = 100, and its INV1 row
        // opens the payment screen.
        select(root, R.id.paymentSpinner, 1);
        assertTrue(shows(cell(root, "12"), InvoiceUtils.formatCurrency(100f)));
        cell(root, "12").performClick();
        idle();
        rowWith(root.findViewById(R.id.exp_row), "INV1").performClick();
        Intent paid = nextStarted();
        assertEquals(IMPaidInfo.class.getName(), paid.getComponent().getClassName());

        // Position 2 shows sales: three invoices, 100 + 60 + 200 = 360.
        select(root, R.id.paymentSpinner, 2);
        assertTrue(text(root, R.id.totalTV).contains("(3)"));
        assertTrue(text(root, R.id.totalTV).contains(InvoiceUtils.formatCurrency(360f)));

        String month = text(root, R.id.month);
        // The next month has no invoices, and going back restores the same month label.
        click(main, R.id.nextBtn);
        assertNotEquals(month, text(root, R.id.month));
        assertTrue(text(root, R.id.totalTV).contains("(0)"));
        click(main, R.id.prevBtn);
        assertEquals(month, text(root, R.id.month));
    }

    /**
     * Report entries sit at every second child of the list, so position n clicks child 2n.
     */
    private IMReportViewActivity report(int position) {
        IMMainActivity main = mainAt(4);
        ViewGroup list = main.findViewById(R.id.row);
        list.getChildAt(position * 2).performClick();
        return launch(IMReportViewActivity.class, nextStarted());
    }

    private static String html(IMReportViewActivity report) {
        // The report's HTML is the data last passed to the web view through loadDataWithBaseURL.
        return shadowOf((WebView) report.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void reportsShowTheirFiguresFollowTheControlsAndDrawCharts() {
        seed();
        IMReportViewActivity yearly = report(0);
        String table = html(yearly);
        assertTrue(table, table.contains(">" + YEAR + "<"));
        assertTrue(table, table.contains(InvoiceUtils.formatCurrency(360f)));
        assertTrue(table, table.contains(InvoiceUtils.formatCurrency(260f)));
        menu(yearly, R.id.cancelBtn);
        View graph = yearly.findViewById(R.id.graphView);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertTrue(((ViewGroup) graph).getChildAt(0) instanceof org.achartengine.GraphicalView);

        IMReportViewActivity monthly = report(2);
        assertTrue(html(monthly).contains(InvoiceUtils.formatCurrency(360f)));
        menu(monthly, R.id.cancelBtn);
        // Stepping the monthly report back one year clears the chart and drops this year's 360.
        click(monthly, R.id.prevBtn);
        assertEquals(0, ((ViewGroup) monthly.findViewById(R.id.graphView)).getChildCount());
        assertEquals(String.valueOf(Integer.parseInt(YEAR) - 1), text(monthly.getWindow().getDecorView(), R.id.yearTV));
        assertFalse(html(monthly).contains(InvoiceUtils.formatCurrency(360f)));

        IMReportViewActivity byCustomer = report(3);
        table = html(byCustomer);
        assertTrue(table, table.contains(">Ann<") && table.contains(InvoiceUtils.formatCurrency(160f)));
        click(byCustomer, R.id.startDateBtn);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is zero-based in the picker, so 1 is subtracted; a start on day 6 drops Ann's
        // invoices dated day 05 and leaves Bob's 200.
        picker.updateDate(Integer.parseInt(YEAR), Integer.parseInt(MONTH.substring(4)) - 1, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(byCustomer, R.id.showBtn);
        table = html(byCustomer);
        assertFalse(table, table.contains(">Ann<"));
        assertTrue(table, table.contains(">Bob<") && table.contains(InvoiceUtils.formatCurrency(200f)));
        menu(byCustomer, R.id.cancelBtn);
        assertEquals(View.VISIBLE, byCustomer.findViewById(R.id.donutLegendScroll).getVisibility());

        // Aging, item and payment reports are reached at positions 4, 9 and 8; Paint's quantity 4
        // and the part payment appear.
        IMReportViewActivity aging = report(4);
        assertTrue(html(aging).contains(InvoiceUtils.formatCurrency(260f)));
        IMReportViewActivity items = report(9);
        table = html(items);
        assertTrue(table, table.contains(">Paint<") && table.contains(">4<"));
        IMReportViewActivity payments = report(8);
        table = html(payments);
        assertTrue(table, table.contains(">part<") && table.contains(InvoiceUtils.formatCurrency(100f)));
    }

    @Test
    public void quartersStartOnTheirFirstMonth() {
        pastFirstStart();
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        String[] months = {"04", "08", "12"};
        float[] sales = {11f, 22f, 44f};
        for (int i = 0; i < 3; i++) {
            String date = YEAR + months[i] + "15";
            db.insertInvoice(i + 1, "INV", date, 0, date, -1, "", "", 0, 0f, 0, 0f, 1, sales[i], sales[i], 1, 0);
        }
        db.close();
        IMReportViewActivity quarterly = report(1);
        String table = html(quarterly);
        for (int q = 2; q <= 4; q++) {
            String row = ">" + q + "</td><td align='right'>" + YEAR + "</td><td align='right'>" + InvoiceUtils.formatCurrency(sales[q - 2]);
            assertTrue(table, table.contains(row));
        }
        // The report's chart labels and values list only the quarters that have sales, in order.
        assertArrayEquals(new String[] {"2", "3", "4"}, quarterly.labels);
        assertArrayEquals(new double[] {11, 22, 44}, quarterly.values, 0.001);
    }

    @Test
    public void reportIsSavedAsHtmlAndHandedToAMailApp() throws Exception {
        seed();
        IMReportViewActivity yearly = report(0);
        menu(yearly, R.id.saveBtn);
        File dir = new File(InvoiceUtils.storageRoot, "Invoice/reports_html");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String saved = new String(java.nio.file.Files.readAllBytes(files[0].toPath()));
        assertTrue(saved.contains(InvoiceUtils.formatCurrency(360f)));
        Intent chooser = nextStarted();
        Intent mail = Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith(files[0].getName()));
    }
}
