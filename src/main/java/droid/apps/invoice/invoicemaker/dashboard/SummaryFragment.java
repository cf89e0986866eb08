/*
 * Shows a bar chart of sales totals for each of the last twelve months, under a header that names
 * the period. onCreateView opens the database, loads the month names and starts MonthlyLoadTask on
 * an empty LinearLayout. The task's onPreExecute sets up the arrays, a calendar eleven months back
 * and the period label. loadMonths then queries one total per month on a worker thread, and
 * addMonthView builds the header, divider and chart through ChartBuilder and adds them to the
 * container. monthlyTotals, monthLabels and the calendar are shared fields, so these steps must
 * run in that order.
 */
package droid.apps.invoice.invoicemaker.dashboard;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.InvoiceDatabase;
import droid.apps.invoice.invoicemaker.InvoiceUtils;
import droid.apps.invoice.invoicemaker.R;
import droid.apps.invoice.invoicemaker.chart.ChartBuilder;

import java.util.Calendar;

import org.achartengine.GraphicalView;

public class SummaryFragment extends Fragment {

    InvoiceDatabase db;
    GraphicalView chartView;
    String startDate, endDate, periodLabel;
    LinearLayout container;

    String[] monthNames;

    String[] monthLabels;
    double[] monthlyTotals;

    // summary of sales
    private float queryTotal(String startDate, String endDate) {
        // Defaults to 0 when the query returns no row, so a month with no sales plots as an empty
        // bar.
        float totalSales = 0.0f;
        Cursor result = db.getSalesTotal(startDate, endDate);

        if (result != null && result.getCount() > 0) {
            result.moveToFirst();
            totalSales = result.getFloat(0);

        }

        if (result != null) {
            result.close();
        }
        return totalSales;
    }

    // Advances the calendar by one month for every index after the first
    private String formatMonth(Calendar cal, int index) {

        String yearStr = "";
        String month = "";
        // Moves by 0 on index 0 and by one month on every later index, so calls must come in order
        // 0, 1, 2 and so on against the same calendar: starting eleven months back, index 0 stays
        // there and index 11 reaches the current month.
        cal.add(Calendar.MONTH, index > 0 ? 1 : index);
        yearStr = InvoiceUtils.twoDigits(cal.get(Calendar.YEAR));
        // Calendar months are 0-based, so adding 1 gives 1 to 12.
        month = InvoiceUtils.twoDigits(cal.get(Calendar.MONTH) + 1);

        return yearStr + month;
    }

    private void setupDateRange() {
        endDate = InvoiceUtils.currentYearMonth();

        String curYear = "";
        String curMonth = "";
        Calendar cal = Calendar.getInstance();
        // Going back 11 months and counting the current month gives a 12-month span.
        cal.add(Calendar.MONTH, -11);

        curYear = InvoiceUtils.twoDigits(cal.get(Calendar.YEAR));
        curMonth = InvoiceUtils.twoDigits(cal.get(Calendar.MONTH) + 1);

        startDate = curYear + curMonth;
        // The label is built from the bare year-month strings, before the day suffixes are
        // appended below.
        periodLabel = InvoiceUtils.formatMonthDate(getActivity(), startDate)
                + " - "
                + InvoiceUtils.formatMonthDate(getActivity(), endDate);

        // The day parts "01" and "31" widen the bounds from whole months to the first day of the
        // start month and day 31 of the end month.
        startDate += "01";
        endDate += "31";
    }

    private LinearLayout buildMonthView() {
        LinearLayout container = new LinearLayout(getActivity());

        LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        container.setPadding(10, 35, 10, 10);
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.VERTICAL);
        container.removeAllViews();

        TextView txtHeader = new TextView(getActivity());
        txtHeader.setPadding(20, 20, 0, 10);

        txtHeader.setText(Html.fromHtml("<font color='#42C0FB'>"
                + getString(R.string.mon_sales)
                + "</font><br><font color='#8c8c8c'><small>" + periodLabel
                + "</small></font>"));

        txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        container.addView(txtHeader);

        View dottedLine = new View(getActivity());
        dottedLine.setBackgroundColor(Color.parseColor("#42C0FB"));

        ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);

        container.addView(dottedLine, lineParams);

        ChartBuilder builder = new ChartBuilder();
        // Reads monthlyTotals and monthLabels as filled by loadMonths, so this must run after the
        // task's background step.
        chartView = builder.buildBarChart(getActivity(), monthlyTotals,
                monthLabels);

        ViewGroup.LayoutParams chartParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        container.addView(chartView, chartParams);

        return container;
    }

    /**
     * The container is returned empty, and MonthlyLoadTask adds the chart in onPostExecute. The
     * database opened here is closed in onDestroyView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Doing some preliminary setups
        db = new InvoiceDatabase(getActivity());
        db.open();

        monthNames = getResources().getStringArray(R.array.monthStr);

        container = new LinearLayout(getActivity());
        new MonthlyLoadTask().execute(new String[] { "" });

        return container;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (db != null) {
            db.close();
            db = null;
        }
    }

    class MonthlyLoadTask extends AsyncTask {
        Calendar cal;

        protected String loadMonths(String... arg0) {
            String yearK;

            for (int j = 0; j < 12; j++) {
                // Each month has its own try, so one failing query leaves that slot's total at 0
                // and its label null while the later months still load.
                try {
                    yearK = formatMonth(cal, j);
                    monthlyTotals[j] = queryTotal(yearK + "01", yearK + "31");
                    // Calendar.MONTH indexes monthNames from 0, so the resource array needs at
                    // least 12 entries.
                    monthLabels[j] = monthNames[cal.get(Calendar.MONTH)];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void addMonthView(String result) {
            // A screen left before the load ended has no activity to build the view with.
            if (getActivity() == null) {
                return;
            }
            container.addView(buildMonthView());
        }

        protected void updateMonthProgress(String... progress) {
        }

        // Overriden methods
        @Override
        protected Object doInBackground(Object[] arg0) {
            return loadMonths((String[]) arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            addMonthView((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // New arrays on every run mean totals from an earlier run are not reused.
            monthlyTotals = new double[12];
            monthLabels = new String[12];

            cal = Calendar.getInstance();
            // Starts the shared calendar eleven months back for formatMonth, the same start month
            // that setupDateRange computes.
            cal.add(Calendar.MONTH, -11);

            startDate = endDate = periodLabel = null;
            setupDateRange();

            if (container != null) {
                container.removeAllViews();
            }

        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateMonthProgress((String[]) progress);
        }
    }

}
