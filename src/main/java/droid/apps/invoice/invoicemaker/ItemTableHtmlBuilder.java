/*
 * Renders a list of Customer rows as a standalone HTML report table whose columns depend on the
 * layout code. tableHtml writes one header cell per title, then one row per Customer, picking that
 * row's cells through a chain of layout checks. Nothing compares the title count with the cell
 * count, so the caller has to pass titles that match the chosen layout. The last row is styled
 * bold on grey, the rest alternate plain and light grey, and layout 0 requires non-null names
 * because it calls equals on them.
 */
package droid.apps.invoice.invoicemaker;

import android.content.Context;

import droid.apps.invoice.invoicemaker.dataholder.Customer;

import java.util.ArrayList;

public class ItemTableHtmlBuilder {
    Context context;
    ArrayList<Customer> rows;
    int layout;
    String[] headers;

    ItemTableHtmlBuilder(Context context, ArrayList<Customer> items, String[] titles, int type) {
        this.context = context;
        rows = items;
        headers = titles;
        layout = type;
    }

    String toHtml() {
        return "<html><head></head><body><div>" + tableHtml() + "</div></body></html>";
    }

    String tableHtml() {
        int percentage;
        // Header widths use integer division, e.g. 7 titles give 14% each, 98% in total; an empty
        // array falls back to 20, which avoids dividing by zero.
        if (headers.length == 0)
            percentage = 20;
        else
            percentage = 100 / headers.length;
        String html = "<table cellpadding='16' style='width:100%'><tr bgcolor='#E0EAF1'>";
        for (String header : headers)
            html += "<th align='right' style='width:" + percentage + "%'><font color='#0077DB'>" + header + "</font></th>";

        // the report layout decides which columns each row gets
        Customer row;
        for (int i = 0; i < rows.size(); i++) {
            row = rows.get(i);
            // The last-row check comes first, so that row is never striped, and a list with one
            // row renders it in bold.
            if (i == rows.size() - 1)
                html += "<tr bgcolor='#CCCCCC' style='font-weight:bold'>";
            else if (i % 2 == 0)
                html += "<tr>";
            else
                html += "<tr bgcolor='#F2F2F2'>";
            // Layout 8, for example, produces six cells in this order: paid date, label, invoice
            // count, name, total, notes.
            if (layout == 8)
                html += "<td align='right'>" + row.getPaidDate() + "</td>";

            if (layout == 2 || layout == 1 || layout == 6 ||
                    layout == 5 || layout == 8)
                html += "<td align='right'>" + row.getLabel() + "</td>";
            // This changes the Customer object held in rows, not just the output, so its name
            // stays blank afterwards.
            if (layout == 0 && row.getName().equals(InvoiceUtils.todayKey()))
                row.setName("");
            // In layouts 5 and 8 an invoice count of -1 leaves this cell empty. These two layouts
            // show the count here rather than at the end of the row.
            if (layout == 5 || layout == 8) {
                if (row.getInvoiceCount() == -1)
                    html += "<td align='right'></td>";
                else
                    html += "<td align='right'>" + row.getInvoiceCount() + "</td>";
            }

            html += "<td align='right'>" + row.getName() + "</td>";
            html += "<td align='right'>" + InvoiceUtils.formatCurrency(row.getTotal()) + "</td>";
            if (layout != 6 && layout != 8 && layout != 7) {
                html += "<td align='right'>";
                // Layout 9 shows paid, the quantity, as a plain number rather than as currency.
                if (layout == 9)
                    html += InvoiceUtils.formatNumber(row.getPaid()) + "</td>";
                else
                    html += InvoiceUtils.formatCurrency(row.getPaid()) + "</td>";
                html += "<td align='right'>" + InvoiceUtils.formatCurrency(row.getBalance()) + "</td>";
            }
            // Layouts 5 and 8 already wrote the count above, and layout 4 ends with its three
            // day-range amounts instead, so the count comes last only in the other layouts.
            if (layout != 5 && layout != 8 && layout != 4) {
                html += "<td align='right'>" + row.getInvoiceCount() + "</td>";
            }
            if (layout == 8)
                html += "<td align='right'>" + row.getNotes() + "</td>";
            // Layout 4 gives seven cells: name, total, paid (current), balance (1-30 days), then
            // 31-60, 61-90 and over 90 days.
            if (layout == 4) {
                html += "<td align='right'>" + InvoiceUtils.formatCurrency(row.getDays31To60()) + "</td>";
                html += "<td align='right'>" + InvoiceUtils.formatCurrency(row.getDays61To90()) + "</td>";
                html += "<td align='right'>" + InvoiceUtils.formatCurrency(row.getDaysOver90()) + "</td>";
            }
            html += "</tr>";
        }
        html += "</table>";
        return html;
    }
}
