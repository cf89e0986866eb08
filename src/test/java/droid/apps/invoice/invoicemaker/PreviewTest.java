/*
 * Drives the invoice editor into its preview, export and print actions, and checks what reaches
 * the screen, the PDF file on disk, and the intents or print jobs that follow. Two shadows stand
 * in for device services. PdfEngine draws each page on a white bitmap, notes any ink in the bottom
 * 3% of a page, and writes a small text file with one page object per finished page. PrintService
 * records the job names it is given. The editor helpers seed preferences, folders, images and one
 * invoice with items, shipping and a payment, then open it for editing. exported runs one export
 * action, checks the PDF and leaves its page count in the pages field.
 */
package droid.apps.invoice.invoicemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import droid.apps.invoice.invoicemaker.dataholder.ClientProfile;
import droid.apps.invoice.invoicemaker.dataholder.Invoice;
import droid.apps.invoice.invoicemaker.dataholder.LineItem;
import droid.apps.invoice.invoicemaker.dataholder.ShippingInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Native graphics mode makes Canvas drawing land in real bitmap pixels, which finishPage reads
 * back to test the bottom margin.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PreviewTest.PdfEngine.class, PreviewTest.PrintService.class})
public class PreviewTest extends AppTestBase {

    /** The device's PDF engine, which the host lacks: pages are drawn on bitmaps and written as page objects. */
    @Implements(PdfDocument.class)
    public static class PdfEngine {
        /**
         * Filled by finishPage in the order pages finish and returned as-is by getPages, so its
         * size is the number of page objects writeTo emits.
         */
        private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
        /**
         * Bitmap behind the most recently started page; finishPage reads this one, so each
         * finishPage must follow its own startPage.
         */
        private Bitmap page;
        /**
         * Static, so it is shared by every engine instance and stays true across pages and exports
         * until a test sets it back to false.
         */
        static boolean drewInBottomMargin;

        /**
         * The empty body replaces the platform constructor, so no native document is ever created.
         */
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            // Page's constructor taking a Canvas and a PageInfo is not public, so reflection opens
            // it to return a page whose canvas draws on the bitmap below.
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            // The bitmap is sized to the page, and erasing it to white gives the baseline that
            // finishPage compares each pixel against.
            this.page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.RGB_565);
            this.page.eraseColor(Color.WHITE);
            return page.newInstance(new Canvas(this.page), info);
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            pages.add(page.getInfo());
            // The margin band is 3% of the height in whole rows, rounded down by integer division:
            // an 842-pixel page gives 2526 / 100 = 25 rows.
            int width = this.page.getWidth(), margin = this.page.getHeight() * 3 / 100;
            int[] bottom = new int[width * margin];
            // Copies that band, the last margin rows of the bitmap, into bottom with a stride of
            // one bitmap width per row.
            this.page.getPixels(bottom, 0, width, 0, this.page.getHeight() - margin, width, margin);
            for (int pixel : bottom) {
                // OR-ing keeps the flag true once any page had a non-white pixel in its band; a
                // later clean page cannot clear it.
                drewInBottomMargin |= pixel != Color.WHITE;
            }
        }

        @Implementation
        protected List<PdfDocument.PageInfo> getPages() {
            return pages;
        }

        @Implementation
        protected void writeTo(OutputStream out) throws java.io.IOException {
            // The output is only a header, one line per finished page carrying the marker /Type
            // /Page, and an end marker, which is all exported inspects.
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            for (int i = 0; i < pages.size(); i++) {
                pdf.append(i + 1).append(" 0 obj << /Type /Page >> endobj\n");
            }
            // ISO-8859-1 matches the charset exported uses when it reads the file back.
            out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        }

        @Implementation
        protected void close() {
        }
    }

    /** The system's print service: it keeps the jobs it is handed. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static list shared by all instances, holding job names in call order.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job name is kept; the adapter and attributes are ignored and no job object
            // is returned.
            jobs.add(name);
            return null;
        }
    }

    /** An invoice with a client, two items (one with a note), discount, tax, shipping and a payment, opened in the editor. */
    private IMAddInvoice editor(int isInvoice) throws Exception {
        return editor(isInvoice, 0);
    }

    // extraItems adds rows named Extra 0, Extra 1 and so on, each with unit cost 1, so an export
    // can be made long enough to need more pages.
    private IMAddInvoice editor(int isInvoice, int extraItems) throws Exception {
        pastFirstStart();
        // The cc setting holds two addresses joined by a semicolon, and the email test expects
        // them to arrive as a two-element array.
        prefs().edit().putString("BUSINESS_PAYPAL", "pay@acme.test").putString("email_cc", "cc1@x.test;cc2@x.test")
                .putString("email_bcc", "boss@x.test").putString("email_msg", "Here it is").commit();
        // Output folders for both kinds of document are created up front; exported later looks for
        // INV7.pdf or EST7.pdf in them.
        File dir = new File(InvoiceUtils.storageRoot, "Invoice");
        for (String sub : new String[] {"invoices_pdf", "estimates_pdf"}) {
            new File(dir, sub).mkdirs();
        }
        // One 30 by 30 bitmap is saved as JPEG under both the logo and signature names, so both
        // image files exist before the editor opens.
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888);
        for (String name : new String[] {"logo.jpg", "signature.jpg"}) {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, name))) {
                image.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        InvoiceDatabase db = new InvoiceDatabase(app).open();
        int client = (int) db.addClient("Bob Builder", "", "1 Main St", "Springfield", "", "Site Office", "9 Dock Rd", "", "",
                "555-1", "555-2", "", "bob@example.test", "");
        String today = InvoiceUtils.todayKey();
        // Number 7 with prefix INV or EST gives the file names INV7.pdf and EST7.pdf checked
        // later. The due date is today plus the same 9 days as the terms. The totals 204 and 154
        // differ by exactly the 50 payment recorded below, and the preview test looks for both
        // amounts.
        int id = (int) db.insertInvoice(7, isInvoice == 1 ? "INV" : "EST", today, 9, InvoiceUtils.addTermDays(today, 9), client,
                "PO-1", "Pay soon", 2, 10f, 2, 5f, 0, 204f, 154f, isInvoice, 0);
        db.addInvoiceItem(id, "Labour", 50f, 1, "two hours", 2f, 0f, 0f);
        db.addInvoiceItem(id, "Widget", 100f, 1, "", 1f, 0f, 0f);
        for (int i = 0; i < extraItems; i++) {
            db.addInvoiceItem(id, "Extra " + i, 1f, 0, "", 1f, 0f, 0f);
        }
        db.insertShipping(id, 15f, today, "UPS", "TRK9", "Dock");
        db.insertPaid(id, 0, 50f, today, "cash");
        db.close();
        // The extras carry the id of the row just inserted, along with copies of its stored
        // number, date, terms, notes, client, discount and tax values.
        Intent open = intent(IMAddInvoice.class).putExtra("IS_UPDATE", true).putExtra("INVOICE_ID", id)
                .putExtra("INVOICE_PREFIX", isInvoice == 1 ? "INV" : "EST").putExtra("INVOICE_NO", 7)
                .putExtra("INVOICE_DATE", today).putExtra("INVOICE_TERMS", 9).putExtra("INVOICE_NOTES", "Pay soon")
                .putExtra("INVOICE_CLIENT_ID", client).putExtra("INVOICE_CLIENT_NAME", "Bob Builder")
                .putExtra("INVOICE_DISCOUNT_TYPE", 2).putExtra("INVOICE_DISCOUNT_VAL", 10f)
                .putExtra("INVOICE_TAX_TYPE", 2).putExtra("INVOICE_TAX_RATE", 5f).putExtra("INVOICE_TAX_IS_INCLUSIVE", 0)
                .putExtra("IS_INVOICE", isInvoice);
        ActivityController<IMAddInvoice> editor = controller(IMAddInvoice.class, open);
        return editor.get();
    }

    @Test
    public void previewShowsHeaderClientItemsNotePaymentOptionsAndTotals() throws Exception {
        IMAddInvoice editor = editor(1);
        menu(editor, R.id.previewBtn);
        IMPreviewActivity preview = launch(IMPreviewActivity.class, nextStarted());
        android.view.View page = preview.findViewById(R.id.previewLay);
        // Each string must be found in the preview layout; using it as the assertion message names
        // the missing one on failure.
        for (String shown : new String[] {"Acme Ltd", app.getString(R.string.bill_to), "Bob Builder", "1 Main St",
                app.getString(R.string.ship_to), "9 Dock Rd", app.getString(R.string.unit_cost), "Labour", "two hours",
                "Widget", "Pay soon",
                "pay@acme.test", InvoiceUtils.formatCurrency(204f), InvoiceUtils.formatCurrency(154f)}) {
            assertTrue(shown, shows(page, shown));
        }
    }

    // Page count of the last PDF read by exported, kept in a field so a test can check it after
    // using the returned intent.
    private int pages;

    private Intent exported(int menuId, int isInvoice, String folder) throws Exception {
        return exported(menuId, isInvoice, folder, 0);
    }

    private Intent exported(int menuId, int isInvoice, String folder, int extraItems) throws Exception {
        IMAddInvoice editor = editor(isInvoice, extraItems);
        menu(editor, menuId);
        IMPreviewActivity preview = launch(IMPreviewActivity.class, nextStarted());
        // The expected path is Invoice/<folder>/ plus prefix and number 7, for example
        // Invoice/estimates_pdf/EST7.pdf for an estimate.
        File pdf = new File(InvoiceUtils.storageRoot, "Invoice/" + folder + "/" + (isInvoice == 1 ? "INV7.pdf" : "EST7.pdf"));
        assertTrue(pdf.exists());
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF"));
        // Splitting on the marker gives one more piece than there are markers: two pages give
        // three pieces and a count of 2. The trailing %%EOF keeps the last piece non-empty, so
        // split does not drop it.
        pages = content.split("/Type /Page").length - 1;
        // The preview must finish itself after exporting, and the intent it started is returned
        // for the caller to check.
        assertTrue(preview.isFinishing());
        return nextStarted();
    }

    @Test
    public void emailSendsThePdfToTheClientWithTheSettingsCopies() throws Exception {
        Intent chooser = exported(R.id.emailBtn, 1, "invoices_pdf");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of the mail data must be the client's stored email.
        assertEquals("bob@example.test", mail.getData().getSchemeSpecificPart());
        // Two entries, taken from the semicolon-separated cc setting.
        assertEquals(2, mail.getStringArrayExtra(Intent.EXTRA_CC).length);
        assertEquals("boss@x.test", mail.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
        assertEquals("Here it is", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("droid.apps.invoice.invoicemaker.provider", stream.getAuthority());
        // A result of zero or more means at least one byte was read through the provider rather
        // than end of stream.
        assertTrue(app.getContentResolver().openInputStream(stream).read() >= 0);
        // The seeded two-item invoice fits on one page.
        assertEquals(1, pages);
        // The static flag is reset before the long export, since an earlier page may already have
        // set it.
        PdfEngine.drewInBottomMargin = false;
        exported(R.id.emailBtn, 1, "invoices_pdf", 120);
        assertTrue(pages > 1);
        // With 120 extra items the PDF runs past one page, and no page may have ink in its bottom
        // 3% band.
        assertFalse(PdfEngine.drewInBottomMargin);
    }

    @Test
    public void shareAndOpenInHandOnTheEstimatePdf() throws Exception {
        Intent share = exported(R.id.shareBtn, 0, "estimates_pdf");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/pdf", app.getContentResolver().getType(stream));
        Intent open = exported(R.id.openInBtn, 0, "estimates_pdf");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The view intent must point at the estimate file and grant read access to whichever app
        // opens it.
        assertTrue(open.getData().getPath().endsWith("EST7.pdf"));
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void printHandsTheInvoiceHtmlToThePrintManager() throws Exception {
        IMAddInvoice editor = editor(1);
        menu(editor, R.id.printBtn);
        // The editor's previewWebView field is read by reflection to reach the HTML loaded for
        // printing.
        WebView web = (WebView) editor.getClass().getDeclaredField("previewWebView").get(editor);
        ShadowWebView shadow = shadowOf(web);
        String html = shadow.getLastLoadDataWithBaseURL().data;
        for (String shown : new String[] {"Bob Builder", "bob@example.test", "9 Dock Rd", "Labour", "two hours",
                InvoiceUtils.formatCurrency(50f), "UPS", "TRK9", InvoiceUtils.formatCurrency(204f)}) {
            assertTrue(shown, html.contains(shown));
        }
        // Simulates the page finishing its load; the assertion below expects this to produce
        // exactly one print job named after the invoice file.
        shadow.getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(java.util.Collections.singletonList("INV7.pdf"), PrintService.jobs);
    }
}
