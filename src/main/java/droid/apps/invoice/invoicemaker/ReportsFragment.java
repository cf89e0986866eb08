/*
 * Lists the available reports, one tappable row per entry of the reports_array resource, and opens
 * IMReportViewActivity for the tapped one. A row's position in the array is its report index. The
 * click handler maps that index to a comma-separated string of column headers built from localized
 * strings plus a few literal labels. It passes both the index and the header string in the intent.
 * The array order and the switch cases must therefore stay in step.
 */
package droid.apps.invoice.invoicemaker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ReportsFragment extends Fragment {

    /**
     * Holds the report rows. It has the same name as the onCreateView parameter, which is why the
     * assignment there uses this.container.
     */
    LinearLayout container;

    /**
     * Index of the most recently tapped report, set from the row's tag just before the intent is
     * built.
     */
    int selectedReport = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.imlist, container, false);
        this.container = (LinearLayout) rootView.findViewById(R.id.row);
        // Rows are built once per view creation.
        populateReports();
        return rootView;
    }

    private void populateReports() {
        // Clears any earlier rows, so a repeated call shows only the current array contents
        // instead of duplicating them.
        if (container != null) {

            container.removeAllViews();

        }
        // Rows fill the width with their natural height. Dividers are full-width views 1 pixel
        // tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // The array order defines the report indices: the entry at position i is handled by case i
        // in the click switch, so inserting an entry shifts every later report.
        String[] reports = getActivity().getResources().getStringArray(
                R.array.reports_array);

        for (int i = 0; i < reports.length; i++) {

            // Declared final so the anonymous listener can read this row's tag. Each iteration
            // gets its own TextView and its own listener.
            final TextView item = new TextView(getActivity());
            item.setTextColor(Color.DKGRAY);
            item.setPadding(10, 20, 10, 20);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            item.setText(reports[i]);
            // The tag carries the array index, boxed as an Integer, which the click handler casts
            // back to choose the report.
            item.setTag(i);

            // A divider follows every row, including the last.
            View view = new View(getActivity());
            view.setBackgroundColor(Color.LTGRAY);

            container.addView(item, params);
            container.addView(view, dividerParams);

            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedReport = (Integer) item.getTag();

                    // Remains null for indices that have no case (10 and above), and that null is
                    // passed on as COLUMN_STRING.
                    String columnString = null;
                    // A fresh builder per click, so headers from an earlier tap never carry over.
                    StringBuilder reportColumns = new StringBuilder();

                    // comma separated column headers for the selected report
                    switch (selectedReport) {

                        // Yearly layout with five columns. For example, if the strings read Year,
                        // Sales, Paid and Owed, the result is "Year,Sales,Paid,Owed,#".
                        case 0:
                            reportColumns
                                    .append(getActivity().getString(R.string.year));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.sales));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.paid));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.owed));
                            reportColumns.append(",");
                            // The literal "#" ends cases 0 to 3, 6, 7 and 9. Cases 4, 5 and 8 end
                            // without it.
                            reportColumns.append("#");
                            columnString = reportColumns.toString();
                            break;
                        // Same as case 0 with a quarter column in front, giving six columns.
                        case 1:
                            reportColumns
                                    .append(getActivity().getString(R.string.quarter));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.year));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.sales));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.paid));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.owed));
                            reportColumns.append(",");
                            reportColumns.append("#");
                            columnString = reportColumns.toString();
                            break;
                        // Same as case 1 with the month label in place of the quarter.
                        case 2:
                            reportColumns.append(getActivity().getString(R.string.mon));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.year));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.sales));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.paid));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.owed));
                            reportColumns.append(",");
                            reportColumns.append("#");
                            columnString = reportColumns.toString();
                            break;
                        // Same as case 0 with the customer column in place of the year.
                        case 3:
                            reportColumns
                                    .append(getActivity().getString(R.string.customer));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.sales));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.paid));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.owed));
                            reportColumns.append(",");
                            reportColumns.append("#");
                            columnString = reportColumns.toString();
                            break;
                        // Seven columns without "#": customer, total and current due, then four
                        // past-due buckets. The bucket ranges 1-30, 31-60, 61-90 and 91+ are
                        // literal text joined to the past_due label by a space.
                        case 4:
                            reportColumns
                                    .append(getActivity().getString(R.string.customer));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.total));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.curr_due));
                            reportColumns.append(",");
                            reportColumns.append("1-30 ");
                            reportColumns.append(getActivity().getString(R.string.past_due));
                            reportColumns.append(",");
                            reportColumns.append("31-60 ");
                            reportColumns.append(getActivity().getString(R.string.past_due));
                            reportColumns.append(",");
                            reportColumns.append("61-90 ");
                            reportColumns.append(getActivity().getString(R.string.past_due));
                            reportColumns.append(",");
                            reportColumns.append("91+ ");
                            reportColumns.append(getActivity().getString(R.string.past_due));
                            columnString = reportColumns.toString();
                            
                            break;

                        // Six columns without "#": date, invoice number, customer, sales, paid and
                        // owed.
                        case 5:
                            reportColumns.append(getActivity().getString(R.string.date));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.invoice_no));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.customer));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.sales));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.paid));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.owed));
                            columnString = reportColumns.toString();

                            break;
                        // Month, year, payments received and "#".
                        case 6:
                            reportColumns.append(getActivity().getString(R.string.mon));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.year));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.payments_received));
                            reportColumns.append(",");
                            reportColumns.append("#");
                            columnString = reportColumns.toString();

                            break;

                        // Customer, payments received and "#".
                        case 7:
                            reportColumns
                                    .append(getActivity().getString(R.string.customer));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.payments_received));
                            reportColumns.append(",");
                            reportColumns.append("#");
                            columnString = reportColumns.toString();

                            break;

                        // Six columns without "#". The second joins the invoice and date labels
                        // with a space into one header, for example "Invoice Date", separate from
                        // the plain date in the first column.
                        case 8:
                            reportColumns.append(getActivity().getString(R.string.date));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.invoice));
                            reportColumns.append(" ");
                            reportColumns.append(getActivity().getString(R.string.date));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.invoice_no));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.customer));
                            reportColumns.append(",");
                            reportColumns
                                    .append(getActivity().getString(R.string.payments_received));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.notes));
                            columnString = reportColumns.toString();

                            break;
                        // avg and unit_cost are joined with a space into one header, giving item,
                        // sales, qty, that combined header and "#".
                        case 9:
                            reportColumns.append(getActivity().getString(R.string.item));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.sales));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.qty));
                            reportColumns.append(",");
                            reportColumns.append(getActivity().getString(R.string.avg));
                            reportColumns.append(" ");
                            reportColumns
                                    .append(getActivity().getString(R.string.unit_cost));
                            reportColumns.append(",");
                            reportColumns.append("#");
                            columnString = reportColumns.toString();

                            break;
                        default:

                            break;

                    }

                    Intent viewReport = new Intent(getActivity(),
                            IMReportViewActivity.class);
                    // Each tap starts a new viewer activity carrying the headers as COLUMN_STRING
                    // and the index as SELECTED_REPORT.
                    viewReport.putExtra("COLUMN_STRING", columnString);
                    viewReport.putExtra("SELECTED_REPORT", selectedReport);
                    startActivity(viewReport);

                }
            });

        }
    }
}
