/*
 * Assembles one invoice as a single HTML string. The business details and logo come from
 * InvoiceUtils.prefs and files under InvoiceUtils.storageRoot, the bill-to and ship-to blocks from
 * the Invoice, a shipping table from the ClientProfile, then the line-item table with totals and
 * an optional signature image. toHtml is the entry point: it reads the DateFormat preference into
 * the dateFormat field, then concatenates each section builder's output in page order.
 * shippingHtml reads that field, so calling it on its own before toHtml formats dates with
 * dateFormat 0.
 */
package droid.apps.invoice.invoicemaker;

import android.content.Context;

import droid.apps.invoice.invoicemaker.dataholder.ClientProfile;
import droid.apps.invoice.invoicemaker.dataholder.Invoice;
import droid.apps.invoice.invoicemaker.dataholder.LineItem;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class InvoiceHtmlBuilder {

    Context context;
    ArrayList<LineItem> items;
    Invoice client;
    ClientProfile shipping;
    String prefix, date, reference, dueDate, notes;
    /**
     * taxMode 1 adds a per-item tax column, and a paidFlag other than 0 adds paid and balance
     * lines. dateFormat is overwritten from preferences on every toHtml call.
     */
    int number, taxMode, paidFlag, dateFormat;
    /**
     * These totals are taken as the caller computed them; only the per-row amount, the per-row tax
     * and the balance due are derived in this class.
     */
    float subtotal, discount, shippingCost, taxTotal, total, amountPaid;


    /**
     * Leaves every field at its default, so context and items stay null; itemsTableHtml
     * dereferences both, so the full constructor must be used before toHtml.
     */
    InvoiceHtmlBuilder() {

    }

    /**
     * The itemDiscount argument is stored in the discount field. Several neighbouring parameters
     * are all float, so passing them in the wrong order still compiles and quietly shifts values
     * between lines.
     */
    InvoiceHtmlBuilder(Context context, ArrayList<LineItem> items, Invoice client, ClientProfile shipping, String prefix,
                       int number, String date, String reference, String dueDate, float subtotal,
                       float itemDiscount, float shippingCost, int taxMode, float taxTotal, float total,
                       float amountPaid, String notes, int paidFlag) {
        this.context = context;
        this.items = items;
        this.client = client;
        this.shipping = shipping;
        this.prefix = prefix;
        this.number = number;
        this.date = date;
        this.reference = reference;
        this.dueDate = dueDate;
        this.subtotal = subtotal;
        discount = itemDiscount;
        this.shippingCost = shippingCost;
        this.taxMode = taxMode;
        this.taxTotal = taxTotal;
        this.total = total;
        this.amountPaid = amountPaid;
        this.notes = notes;
        this.paidFlag = paidFlag;
    }


    String toHtml() throws MalformedURLException {
        // Read on every call, so a changed preference takes effect on the next render;
        // shippingHtml relies on this value being set first.
        dateFormat = InvoiceUtils.prefs.getInt("DateFormat", 0);

        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /></head>";
        // The business block floats left at 60% width, while the invoice, bill-to and ship-to
        // blocks sit in a right-aligned div beside it. The closing tags after the ship-to block
        // close both that div and the outer one.
        html += "<body><div><div style='float:left;width:60%;'>" + businessHeaderHtml() + "<br><br>" + "</div>";
        html += "<div align='right'><div>" + invoiceHeaderHtml() + "<br><br>" + "</div>";
        html += "<div>" + billToHtml() + "<br><br>" + "</div>";
        html += "<div>" + shipToHtml() + "<br><br>" + "</div>" + "</div></div>";
        html += shippingHtml() + itemsTableHtml() + "<br><br>";
        html += "<div align='right'>" + signatureHtml() + "</div>";
        html += "</body></html>";

        return html;
    }


    String signatureHtml() throws MalformedURLException {

        File imgFile;
        // The signature is looked up at a fixed path, Invoice/signature.jpg under
        // InvoiceUtils.storageRoot; when no file is there the method returns an empty string.
        imgFile = new File(InvoiceUtils.storageRoot + File.separator + "Invoice" + File.separator + "signature.jpg");
        String imageUrl = "";
        if (imgFile.exists()) {
            // toURI().toURL() yields a file: URL for the img tag, and the CSS caps the picture at
            // 128 by 128 pixels while auto width and height keep its proportions.
            imageUrl = "<img src='" + imgFile.toURI().toURL() + "' style='width:auto; height:auto; max-width:128px; max-height:128px;'>";
            return imageUrl;
        }

        return "";
    }

    String businessHeaderHtml() throws MalformedURLException {

        String html = "<font size='6'>" + InvoiceUtils.prefs.getString("BUSINESS_NAME", "") + "</font>";
        File imgFile;
        imgFile = new File(InvoiceUtils.storageRoot + File.separator + "Invoice" + File.separator + "logo.jpg");
        if (imgFile.exists()) {
            html += "<br><br><img src='" + imgFile.toURI().toURL() + "' style='width:auto; height:auto; max-width:128px; max-height:128px;'>";
        }

        // Each optional business field is appended only when its preference is non-empty, and the
        // empty default makes a missing key behave like a blank one. Phone, mobile and fax get P:,
        // M: and F: prefixes.
        if (!InvoiceUtils.prefs.getString("BUSINESS_REGIS_NO", "").equals("")) {
            html += "<br><br>" + context.getString(R.string.regis_no) + ": " + InvoiceUtils.prefs.getString("BUSINESS_REGIS_NO", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_1", "").equals("")) {
            html += "<br>" + InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_1", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_2", "").equals("")) {
            html += "<br>" + InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_2", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_3", "").equals("")) {
            html += "<br>" + InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_3", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_PHONE", "").equals("")) {
            html += "<br>P: " + InvoiceUtils.prefs.getString("BUSINESS_PHONE", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_MOBILE", "").equals("")) {
            html += "<br>M: " + InvoiceUtils.prefs.getString("BUSINESS_MOBILE", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_FAX", "").equals("")) {
            html += "<br>F: " + InvoiceUtils.prefs.getString("BUSINESS_FAX", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_EMAIL", "").equals("")) {
            html += "<br>" + InvoiceUtils.prefs.getString("BUSINESS_EMAIL", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_WEBSITE", "").equals("")) {
            html += "<br>" + InvoiceUtils.prefs.getString("BUSINESS_WEBSITE", "");
        }

        return html;
    }

    String billToHtml() {

        // A null client yields an empty block, so toHtml writes only the spacing breaks in that
        // spot.
        if (client == null) {
            return "";
        }

        boolean flag = false;
        String html = "";

        // Null and empty fields are both skipped. Each shown field starts with a break, so the
        // first one sits under the heading.
        if (client.getName() != null && !client.getName().equals("")) {
            flag = true;
            html += "<br>" + client.getName();
        }
        if (client.getAddress1() != null && !client.getAddress1().equals("")) {
            flag = true;
            html += "<br>" + client.getAddress1();
        }
        if (client.getAddress2() != null && !client.getAddress2().equals("")) {
            flag = true;
            html += "<br>" + client.getAddress2();
        }
        if (client.getAddress3() != null && !client.getAddress3().equals("")) {
            flag = true;
            html += "<br>" + client.getAddress3();
        }
        if (client.getPhone() != null && !client.getPhone().equals("")) {
            flag = true;
            html += "<br>P: " + client.getPhone();
        }
        if (client.getMobile() != null && !client.getMobile().equals("")) {
            flag = true;
            html += "<br>M: " + client.getMobile();
        }
        if (client.getFax() != null && !client.getFax().equals("")) {
            flag = true;
            html += "<br>F: " + client.getFax();
        }
        if (client.getEmail() != null && !client.getEmail().equals("")) {
            flag = true;
            html += "<br>" + client.getEmail();
        }
        if (client.getWeb() != null && !client.getWeb().equals("")) {
            flag = true;
            html += "<br>" + client.getWeb();
        }
        // If no field was set, html is still empty here, so a client whose fields are all blank
        // gets no Bill To heading.
        if (!flag) {
            return html;
        }
        return "<font size='4'>" + context.getString(R.string.bill_to) + "</font>" + html;
    }

    String shipToHtml() {

        if (client == null) {
            return "";
        }

        boolean flag = false;
        String html = "";

        if (client.getShippingName() != null && !client.getShippingName().equals("")) {
            flag = true;
            html += "<br>" + client.getShippingName();
        }

        if (client.getShipAddress1() != null && !client.getShipAddress1().equals("")) {
            flag = true;
            html += "<br>" + client.getShipAddress1();
        }

        if (client.getShipAddress2() != null && !client.getShipAddress2().equals("")) {
            flag = true;
            html += "<br>" + client.getShipAddress2();
        }

        if (client.getShipAddress3() != null && !client.getShipAddress3().equals("")) {
            flag = true;
            html += "<br>" + client.getShipAddress3();
        }

        // Same rule as billToHtml, but only the shipping name and three shipping address lines
        // count; with all four blank, the heading is dropped.
        if (!flag) {
            return html;
        }

        return "<font size='4'>" + context.getString(R.string.ship_to) + "</font>" + html;
    }

    String invoiceHeaderHtml() {

        String html = "";
        html += "<font size='4'>" + context.getString(R.string.invoice) + "</font>";
        // Prefix and number are joined by a space, e.g. prefix INV and number 42 give INV 42.
        html += "<br>" + prefix + " " + number;
        html += "<br>" + context.getString(R.string.date) + ": " + date;
        html += "<br>" + context.getString(R.string.due_date) + ": " + dueDate;

        return html;
    }

    String shippingHtml() {

        if (shipping == null) {
            return "";
        }

        String html = "";

        // The table appears when at least one of the four shipping values is non-empty; otherwise
        // the method returns an empty string.
        if ((shipping.getName() != null && !shipping.getName().equals("") || (shipping.getEmail() != null && !shipping.getEmail().equals("")) ||
                (shipping.getPhone() != null && !shipping.getPhone().equals("")) || (shipping.getAddress() != null && !shipping.getAddress().equals("")))) {

            html += "<table style='width:100%'><tr bgcolor='#D3D3D3'><th align='left' style='width:20%'>" + context.getString(R.string.ship_date) + "</th>" +
                    "<th align='left' style='width:20%'>" + context.getString(R.string.shipping_cost) + "</th>" +
                    "<th align='left' style='width:20%'>" + context.getString(R.string.shipping_via) + "</th>" +
                    "<th align='left' style='width:20%'>" + context.getString(R.string.tracking) + "</th>" +
                    "<th align='left' style='width:20%'>" + context.getString(R.string.fob) + "</th></tr>" +
                    "<tr><td>";

            // The shipping name value fills the ship date column, passed through
            // InvoiceUtils.formatDate with the dateFormat that toHtml set; when it is blank, the
            // cell stays empty.
            if (shipping.getName() != null && !shipping.getName().equals("")) {
                html += InvoiceUtils.formatDate(context, shipping.getName(), dateFormat);
            }

            // The cost cell prints the shippingCost field by plain float concatenation, not
            // through formatCurrency. The email, phone and address values fill the via, tracking
            // and FOB columns, and Java concatenation prints a null one as the text null.
            html += "</td><td>" + shippingCost + "</td>" +
                    "<td>" + shipping.getEmail() + "</td>" +
                    "<td>" + shipping.getPhone() + "</td>" +
                    "<td>" + shipping.getAddress() + "</td></tr>" +
                    "</table><br><br>";
        }

        return html;
    }

    String itemsTableHtml() {
        String main = "";

        // Column widths add to 100% in both layouts: 5+25+10+20+20+20 with the tax column and
        // 5+35+20+20+20 without it, where the item column takes the freed space.
        if (taxMode == 1) {
            main += "<table style='width:100%'><tr bgcolor='#D3D3D3'><th align='left' style='width:5%'>#</th>" +
                    "<th align='left' style='width:25%'>" + context.getString(R.string.item) + "</th>" +
                    "<th align='right' style='width:10%'>" + context.getString(R.string.qty) + "</th>" +
                    "<th align='right' style='width:20%'>" + context.getString(R.string.unit_cost) + "</th>" +
                    "<th align='right' style='width:20%'>" + context.getString(R.string.amount) + "</th>" +
                    "<th align='right' style='width:20%'>" + context.getString(R.string.tax) + "</th>";
        } else {
            main += "<table style='width:100%'><tr bgcolor='#D3D3D3'><th align='left' style='width:5%'>#</th>" +
                    "<th align='left' style='width:35%'>" + context.getString(R.string.item) + "</th>" +
                    "<th align='right' style='width:20%'>" + context.getString(R.string.qty) + "</th>" +
                    "<th align='right' style='width:20%'>" + context.getString(R.string.unit_cost) + "</th>" +
                    "<th align='right' style='width:20%'>" + context.getString(R.string.amount) + "</th>";
        }
        float quantity, unitCost, amount;
        for (int i = 0; i < items.size(); i++) {
            quantity = items.get(i).getQuantity();
            // The unit cost column takes the item's getTotal value, and amount is quantity times
            // that, e.g. 2 × 50 gives 100.
            unitCost = items.get(i).getTotal();
            amount = quantity * unitCost;
            main += "<tr><td>" + (i + 1) + "</td>" +
                    "<td>" + items.get(i).getName() + "<br><small>" + items.get(i).getUnit() + "</small></td>" +
                    "<td align='right'>" + InvoiceUtils.formatNumber(quantity) + "</td>" +
                    "<td align='right'>" + InvoiceUtils.formatCurrency(unitCost) + "</td>" +
                    "<td align='right'>" + InvoiceUtils.formatCurrency(amount) + "</td>";


            if (taxMode == 1) {
                // The item's getAmount value serves as the tax percentage. With amount 100 and 8
                // it gives tax 8, shown as the formatted 8 followed by (8.0%); zero tax shows the
                // formatted zero with no percentage.
                float percentage = items.get(i).getAmount();
                float tax = (amount * percentage) / 100;
                String newTax = InvoiceUtils.formatCurrency(tax);

                if (tax > 0) {
                    newTax += "(" + percentage + "%)";
                }

                main += "<td align='right'>" + newTax + "</td>";

            }
            main += "</tr>";
        }

        main += "</table><hr>";
        // Notes and payment options float left at 60% beside the right-aligned totals; the notes
        // line is printed even when notes is empty, and a null value prints as null.
        main += "<div><div style='float:left;width:60%'>" + context.getString(R.string.notes) + ": " +
                "<font color='#515151'>" + notes + "</font>" + "<br><br>" +
                paymentOptionsHtml() + "</div>";
        main += "<div align='right'>" + context.getString(R.string.subtotal) + ": " + InvoiceUtils.formatCurrency(subtotal) + "<br><br>";

        // Discount, shipping and tax lines appear only for values above zero, so zero or negative
        // amounts are hidden.
        if (discount > 0) {
            main += "<br>" + context.getString(R.string.discount) + ": " + InvoiceUtils.formatCurrency(discount);
        }

        if (shippingCost > 0) {
            main += "<br>" + context.getString(R.string.shipping) + ": " + InvoiceUtils.formatCurrency(shippingCost);
        }

        if (taxTotal > 0) {
            main += "<br>" + context.getString(R.string.tax) + ": " + InvoiceUtils.formatCurrency(taxTotal);
        }

        main += "<br>";

        // When no paid and balance lines follow, one extra break goes before the total.
        if (paidFlag == 0) {
            main += "<br>";
        }

        main += context.getString(R.string.total) + ": " + InvoiceUtils.formatCurrency(total) + "<br>";

        if (paidFlag != 0) {
            main += context.getString(R.string.paid) + ": " + InvoiceUtils.formatCurrency(amountPaid) + "<br><br>";
            // The balance due is computed here, e.g. total 150 and paid 100 show 50; a payment
            // above the total shows a negative balance.
            main += context.getString(R.string.bal_due) + ": " + InvoiceUtils.formatCurrency(total - amountPaid) + "<br>";
        }
        main += "</div></div>";

        return main;
    }

    String paymentOptionsHtml() {

        boolean flag = false;
        String html = "";

        // Same pattern as billToHtml: each non-empty payment preference adds a grey label line and
        // its value, and with none set the Payment Options heading is dropped and an empty string
        // is returned.
        if (!InvoiceUtils.prefs.getString("BUSINESS_PAYPAL", "").equals("")) {
            flag = true;
            html += "<br><font color='#515151'>" + context.getString(R.string.paypal_address) + "</font><br>" + InvoiceUtils.prefs.getString("BUSINESS_PAYPAL", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_CHECK", "").equals("")) {
            flag = true;
            html += "<br><font color='#515151'>" + context.getString(R.string.check_payable) + "</font><br>" + InvoiceUtils.prefs.getString("BUSINESS_CHECK", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_BANK_TRANSFER", "").equals("")) {
            flag = true;
            html += "<br><font color='#515151'>" + context.getString(R.string.bank_transfer) + "</font><br>" + InvoiceUtils.prefs.getString("BUSINESS_BANK_TRANSFER", "");
        }

        if (!InvoiceUtils.prefs.getString("BUSINESS_OTHER", "").equals("")) {
            flag = true;
            html += "<br><font color='#515151'>" + context.getString(R.string.other) + "</font><br>" + InvoiceUtils.prefs.getString("BUSINESS_OTHER", "");
        }

        if (!flag) {
            return html;
        }

        return "<font size='3'>" + context.getString(R.string.payment_options) + "</font>" + html;
    }
}
