/*
 * Shows the dashboard's summary of outstanding invoices: the count, total, average and largest
 * amount. onCreateView opens the database and starts StatsLoadTask. The task's onPreExecute zeroes
 * the four stat fields and clears rowLay, runLoad fills the fields from a database cursor on a
 * worker thread, and addStatsView inflates the summary layout from them back on the UI thread. The
 * fields are shared between the two threads, and the task's callback order is what sequences them.
 */
package droid.apps.invoice.invoicemaker.dashboard;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.InvoiceDatabase;
import droid.apps.invoice.invoicemaker.InvoiceUtils;
import droid.apps.invoice.invoicemaker.R;

public class StatsFragment extends Fragment {

    InvoiceDatabase db;
    LinearLayout container;

    float totalSales, avgSale, largestSale;
    int invoiceCount;

    /**
     * Reads one row in which column 0 is the invoice count, column 1 the largest amount and column
     * 2 the total; with no row, the fields keep the zeros set in onPreExecute.
     */
    private void loadStats() {
        Cursor result = db.getOutstandingStats();
        if (result != null && result.getCount() > 0) {
            result.moveToFirst();
            invoiceCount = result.getInt(0);
            largestSale = result.getFloat(1);
            totalSales = result.getFloat(2);

            // The average is computed only for a positive total: a total of 900 over 3 invoices
            // gives 300, while a zero total leaves avgSale at 0.
            if (totalSales > 0) {
                avgSale = totalSales / invoiceCount;
            }
        }

        // Closed whether or not it had rows, so the empty path also releases the cursor.
        if (result != null) {
            result.close();
        }
    }

    // summary of sales
    private View buildStatsView() {

        TextView txtNum, txtNumVal, txtTotalTitle, txtAVG, txtLargest;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(
                R.layout.impage_view_outstanding_inv, null);

        txtNum = (TextView) view.findViewById(R.id.noOfInvTV);
        txtNumVal = (TextView) view.findViewById(R.id.noOfInvVal);

        txtNumVal.setText(invoiceCount + "");

        String invT = getString(R.string.invoice);
        // Only counts above one use the plural string, so both 0 and 1 read as singular.
        if (invoiceCount > 1) {
            invT = getString(R.string.invoices);
        }

        txtNum.setText(Html.fromHtml(invT
                + "<br>" + "<small>" + getString(R.string.outstanding) + "</small>"));

        txtTotalTitle = (TextView) view.findViewById(R.id.totalTV);

        // Each amount goes through InvoiceUtils.formatCurrency and is wrapped in nested big tags;
        // the total gets three levels, so it renders larger than the average and largest, which
        // get two.
        txtTotalTitle.setText(Html
                .fromHtml("<font color='#9c9c9c'>"
                        + getString(R.string.total)
                        + "</font><br>"
                        + "<font color='#222222'><big><big><big>"
                        + InvoiceUtils.formatCurrency(totalSales)
                        + "</big></big></big></font>"));

        txtAVG = (TextView) view.findViewById(R.id.avgTV);

        txtAVG.setText(Html
                .fromHtml("<font color='#9c9c9c'>"
                        + getString(R.string.avg)
                        + "</font><br>"
                        + "<font color='#42C0FB'><big><big>"
                        + InvoiceUtils.formatCurrency(avgSale)
                        + "</big></big></font>"));

        txtLargest = (TextView) view.findViewById(R.id.largestTV);
        txtLargest.setText(Html
                .fromHtml("<font color='#9c9c9c'>"
                        + getString(R.string.largest)
                        + "</font><br>"
                        + "<font color='#42C0FB'><big><big>"
                        + InvoiceUtils.formatCurrency(largestSale)
                        + "</big></big></font>"));

        return view;
    }

    /**
     * The stats are filled in later: StatsLoadTask adds the view to rowLay in onPostExecute. The
     * database opened here is closed in onDestroyView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.imdashboard, parent, false);

        // Doing some preliminary setups
        db = new InvoiceDatabase(getActivity());
        db.open();

        container = (LinearLayout) fragment.findViewById(R.id.rowLay);
        new StatsLoadTask().execute(new String[] { "" });

        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the field to null after closing means a second call does nothing.
        if (db != null) {
            db.close();
            db = null;
        }
    }

    class StatsLoadTask extends AsyncTask {

        protected String runLoad(String... arg0) {
            // Any exception is printed and swallowed, so onPostExecute still runs and shows
            // whatever values were loaded before the failure.
            try {
                loadStats();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void addStatsView(String result) {
            // A screen left before the load ended has no activity to build the view with.
            if (getActivity() == null) {
                return;
            }
            container.addView(buildStatsView());
        }

        protected void updateStatsProgress(String... progress) {
        }

        // Overriden methods
        @Override
        protected Object doInBackground(Object[] arg0) {
            // The String[] cast depends on execute having been given a String array, as
            // onCreateView does.
            return runLoad((String[]) arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            addStatsView((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resetting on the UI thread before the worker starts means a rerun whose query
            // returns no row shows zeros rather than old numbers.
            invoiceCount = 0;
            totalSales = avgSale = largestSale = 0.0f;

            if (container != null) {
                container.removeAllViews();
            }
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateStatsProgress((String[]) progress);
        }
    }

}
