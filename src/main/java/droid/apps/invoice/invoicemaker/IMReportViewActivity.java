/*
 * Shows one invoice report, chosen by the SELECTED_REPORT extra, as an HTML table in a WebView
 * with an optional bar or pie chart, and can email that table as an HTML file. Each load runs
 * ReportLoaderTask. Its onPreExecute clears the shared rows and chart arrays. Its background step
 * calls one build method, which queries InvoiceDatabase, fills rows (plus labels, values and, for
 * pie charts, colors and percents) and sets fileName; ItemTableHtmlBuilder then turns rows into
 * reportHtml. Back on the UI thread the task reveals the year or date-range controls, draws the
 * chart if it is toggled on, and loads the HTML. The year buttons move calendar and reload, the
 * date buttons only store a new yyyyMMdd bound until Show reloads, and EmailTask writes reportHtml
 * to reportDir/fileName before opening a mailto chooser, so emailing depends on an earlier load
 * having set both fields.
 */
package droid.apps.invoice.invoicemaker;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import droid.apps.invoice.invoicemaker.chart.ChartBuilder;
import droid.apps.invoice.invoicemaker.dataholder.Customer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

@SuppressLint({"NewApi"})
public class IMReportViewActivity
  extends AppCompatActivity
{
  LinearLayout legendLayout;
  // Opened in onCreate and queried by the build methods on the loader's background thread; closed
  // and set to null in onDestroy.
  InvoiceDatabase db;
  // Points at webView from the moment the report HTML is handed to it until
  // ReportWebViewClient.onPageFinished clears it.
  WebView loadingWebView;
  String[] monthNames;
  // Each data row's share of the grand total in whole percent. Only the category and aging
  // builders fill it, together with colors, and drawChart reads it for the pie legend.
  int[] percents;
  ScrollView legendScroll;
  // Index into reports_array that selects the builder: 0 buildYearlyReport, 1
  // buildQuarterlyReport, 2 and 6 buildMonthlyReport, 3, 7 and 9 buildCategoryReport, 5 and 8
  // buildInvoiceReport, 4 buildAgingReport.
  int reportType;
  // Year string that the quarterly and monthly queries use as the yyyy prefix of their bounds;
  // shiftYear keeps it in step with calendar.
  String yearText;
  // yyyyMMdd lower bound for the range reports (3, 5, 7, 8, 9); it defaults to January 1 of the
  // current year and is replaced by DateSetListener.
  String startDate;
  Button startDateBtn;
  RelativeLayout timeLayout;
  WebView webView;
  // Chart labels, one per data row. The totals row that builders append last is excluded. The
  // field is reset to null before each load.
  String[] labels;
  // Chart amounts, one per entry in labels and in the same order.
  double[] values;
  RelativeLayout yearLayout;
  TextView yearView;
  private InterstitialAd interstitialAd;
  String reportHtml;
  // Rows handed to ItemTableHtmlBuilder. Customer serves as a generic row whose fields mean
  // different things per report type, and when the list is non-empty its last element is a totals
  // row.
  ArrayList<Customer> rows;
  // Year cursor that the previous and next buttons move; buildYearlyReport uses its own Calendar
  // instead.
  Calendar calendar;
  int[] colors;
  // COLUMN_STRING extra, passed to every ReportLoaderTask and split on commas into the categories
  // given to ItemTableHtmlBuilder.
  String columnName;
  // Date-format preference read in onCreate, used for the date-button text and the range reports'
  // file names.
  int dateFormat;
  DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener();
  String endDate;
  Button endDateBtn;
  RelativeLayout graphLayout;
  String fileName;
  // Folder that EmailTask writes the HTML file into. saveReportFile creates only the file, so this
  // folder must already exist.
  String reportDir = InvoiceUtils.storageRoot + File.separator + "Invoice" + File.separator + "reports_html";
  // True while the chart is shown instead of the HTML table; drawChart draws nothing while it is
  // false.
  boolean showingGraph = false;
  // Set by the start and end buttons before the picker opens, so DateSetListener knows which bound
  // to replace.
  boolean pickingStart = false;

  // Builds an ACTION_SENDTO mailto intent with an empty recipient, the report file name as subject
  // and the file Uri as EXTRA_STREAM, then lets the user pick an email app. The Uri is null if
  // getFileUri caught a NullPointerException.
  private void sendEmail(File file)
  {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
    intent.putExtra(Intent.EXTRA_SUBJECT, this.fileName);
    Uri uri = getFileUri(getPackageName(), file);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    startActivity(Intent.createChooser(intent, "Send email..."));
  }

  // Shows a yyyyMMdd date on the start button in the user's date format; setEndDateText does the
  // same for the end button.
  private void setStartDateText(String date)
  {
    startDateBtn.setText("" + InvoiceUtils.formatDate(this, date, dateFormat));
  }

  // Appends one aging row to rows without touching any running totals, so callers add the same
  // amounts to their grand totals themselves. A null name becomes the no_client string.
  private void addRow(String name, float notDue, float days1To30, float days31To60, float days61To90, float daysOver90, float total)
  {
    Customer row = new Customer();
    if (name == null)
      name = getString(R.string.no_client);
    row.setName(name);
    row.setPaid(notDue);
    row.setBalance(days1To30);
    row.setDays31To60(days31To60);
    row.setDays61To90(days61To90);
    row.setDaysOver90(daysOver90);
    row.setTotal(total);
    this.rows.add(row);
  }

  private void setEndDateText(String date)
  {
    endDateBtn.setText("" + InvoiceUtils.formatDate(this, date, dateFormat));
  }

  // Turns separators that formatted dates and titles may contain into underscores. For example,
  // "Client report, A/B" becomes "Client report, A_B", then "Client_report,_A_B", then
  // "Client_report__A_B", and the final step gives "Client_report_A_B".
  private String sanitizeFileName(String name)
  {
    if (name.contains("/"))
      name = name.replaceAll("/", "_");
    if (name.contains("-"))
      name = name.replaceAll("-", "_");
    // The dot is escaped because replaceAll takes a regex, where a bare "." would match every
    // character.
    if (name.contains("."))
      name = name.replaceAll("\\.", "_");
    if (name.contains(" "))
      name = name.replaceAll(" ", "_");
    if (name.contains(","))
      name = name.replaceAll(",", "_");
    // This is a single left-to-right pass, so a run of three underscores ends as two, not one.
    if (name.contains("__"))
      name = name.replaceAll("__", "_");
    return name;
  }

  private void shiftYear(int years)
  {
    // Only yearText changes; startDate and endDate for range reports stay as picked.
    calendar.add(Calendar.YEAR, years);
    yearText = ("" + calendar.get(Calendar.YEAR));
    yearView.setText(yearText);
  }

  // Days from a yyyyMMdd date until today.
  private int daysSince(String date)
  {
    Calendar today = Calendar.getInstance();
    Calendar due = Calendar.getInstance();
    // date must be yyyyMMdd digits, at least 8 characters long; the month is made 0-based
    // for Calendar. Both calendars keep the current time of day, so the difference is whole days.
    // The exception is a spring-forward change in between: n days then measure n*24-1 hours and
    // truncate to n-1. Future dates give negative counts.
    due.set(Integer.parseInt(date.substring(0, 4)), -1 + Integer.parseInt(date.substring(4, 6)), Integer.parseInt(date.substring(6)));
    long millis = today.getTimeInMillis() - due.getTimeInMillis();
    return (int)(millis / DateUtils.DAY_IN_MILLIS);
  }

  // Starts loading a full-screen ad whose unit id comes from R.string.full. Any exception is
  // swallowed so the report still opens without ads.
  private void loadAd()
  {
    try
    {
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(getString(R.string.full));
      AdRequest adRequest = new AdRequest.Builder().build();
      interstitialAd.loadAd(adRequest);
      return;
    }
    catch (Exception e)
    {
    }
  }

  // Opens the picker preset to today rather than to the current start or end date; the month is
  // Calendar's 0-based value. The choice arrives in dateSetListener.
  private void showDatePicker()
  {
    DatePickerFragment datePicker = new DatePickerFragment();
    Calendar today = Calendar.getInstance();
    Bundle args = new Bundle();
    args.putInt("year", today.get(Calendar.YEAR));
    args.putInt("month", today.get(Calendar.MONTH));
    args.putInt("day", today.get(Calendar.DAY_OF_MONTH));
    datePicker.setArguments(args);
    datePicker.setDateSetListener(this.dateSetListener);
    datePicker.show(this.getSupportFragmentManager(), "Date Picker");
  }

  // Builds one row per year, walking back from the current year. Count, total and balance come
  // from columns 0–2 of getSalesSummary, and paid is total minus balance.
  private void buildYearlyReport()
  {
    int totalCount = 0;
    float totalAmount = 0.0F;
    float totalPaid = 0.0F;
    float totalBalance = 0.0F;
    int i = 0;
    Calendar year = Calendar.getInstance();
    Customer row;
    Cursor cursor = null;
    // Walk back one year at a time until a year has no invoices.
    do
    {
      if (cursor != null)
        cursor.close();
      // Each query covers yyyy0101 to yyyy1231 of the local Calendar's year, which starts at the
      // current year whatever year this.calendar has been moved to.
      cursor = db.getSalesSummary(year.get(Calendar.YEAR) + "0101", year.get(Calendar.YEAR) + "1231");
      if ((cursor != null) && (cursor.getCount() > 0))
      {
        cursor.moveToFirst();
        row = new Customer();
        row.setName("" + year.get(Calendar.YEAR));
        row.setCount(cursor.getInt(0));
        row.setTotal(cursor.getFloat(1));
        row.setBalance(cursor.getFloat(2));
        row.setPaid(cursor.getFloat(1) - cursor.getFloat(2));
        // A year whose summary row reports 0 invoices ends the walk here, even if older years have
        // invoices. The loop condition ends it when the query returns no row at all.
        if (row.getCount() == 0)
          break;
        totalCount += row.getCount();
        totalAmount += row.getTotal();
        totalPaid += row.getPaid();
        totalBalance += row.getBalance();
        this.rows.add(row);
        year.add(Calendar.YEAR, -1);
      }
    }
    while ((cursor != null) && (cursor.getCount() > 0));
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      // The list is sorted before labels and values are taken, so the chart follows the BY_TITLE
      // order rather than the newest-first order of the walk.
      Collections.sort(this.rows, Customer.BY_TITLE);
      this.labels = new String[this.rows.size()];
      this.values = new double[this.rows.size()];
      while (i < this.rows.size())
      {
        this.labels[i] = this.rows.get(i).getName();
        this.values[i] = this.rows.get(i).getTotal();
        i++;
      }
      // The totals row is added after labels and values are filled, so it appears in the table but
      // not in the chart. Its name comes from InvoiceUtils.todayKey().
      row = new Customer();
      row.setName(InvoiceUtils.todayKey());
      row.setCount(totalCount);
      row.setTotal(totalAmount);
      row.setBalance(totalBalance);
      row.setPaid(totalPaid);
      this.rows.add(row);
    }
    // Needed because both exits leave the last cursor open: the break skips the close at the top
    // of the loop, and an empty result ends the loop before reaching it.
    if (cursor != null)
      cursor.close();
  }

  // Produces up to four rows for yearText, one per quarter whose query returns a row. A quarter
  // with no row is skipped, so its number is missing from the chart labels rather than shown as
  // zero.
  private void buildQuarterlyReport()
  {
    Cursor cursor = null;
    int totalCount = 0;
    int quarter = 1;
    float totalBalance = 0.0F;
    float totalPaid = 0.0F;
    int monthsBefore = 0;
    float totalAmount = 0.0F;
    while (quarter <= 4)
    {
      // monthsBefore is the zero-based month before each quarter. For the second quarter,
      // monthsBefore=3 gives yyyy0401 to yyyy0631. The end day is always 31, and in yyyyMMdd order
      // yyyy0631 still sorts after every real June date.
      String from = this.yearText + ("" + InvoiceUtils.twoDigits(monthsBefore + 1)) + "01";
      int endMonth = monthsBefore + 3;
      String to = this.yearText + ("" + InvoiceUtils.twoDigits(endMonth)) + "31";
      monthsBefore = endMonth;
      cursor = db.getSalesSummary(from, to);
      if ((cursor != null) && (cursor.getCount() > 0))
      {
        cursor.moveToFirst();
        Customer row = new Customer();
        // The quarter number 1–4 is the chart label, while name holds the year.
        row.setLabel("" + quarter);
        row.setName(this.yearText);
        row.setCount(cursor.getInt(0));
        row.setTotal(cursor.getFloat(1));
        row.setBalance(cursor.getFloat(2));
        row.setPaid(cursor.getFloat(1) - cursor.getFloat(2));
        totalPaid += row.getPaid();
        totalBalance += row.getBalance();
        totalCount += row.getCount();
        totalAmount += row.getTotal();
        this.rows.add(row);
      }
      // Each quarter's cursor is closed here before the next query replaces the variable.
      if (cursor != null)
        cursor.close();
      quarter++;
    }
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      this.labels = new String[this.rows.size()];
      this.values = new double[this.rows.size()];
      for (int row = 0; row < this.rows.size(); row++)
      {
        this.labels[row] = this.rows.get(row).getLabel();
        this.values[row] = this.rows.get(row).getTotal();
      }
      Customer row = new Customer();
      row.setName("");
      row.setLabel("");
      row.setCount(totalCount);
      row.setTotal(totalAmount);
      row.setBalance(totalBalance);
      row.setPaid(totalPaid);
      this.rows.add(row);
    }
    if (cursor != null)
      cursor.close();
  }

  // Same shape as the quarterly report but over twelve single-month ranges, each with the day-31
  // upper bound; months whose query returns no row are left out.
  private void buildMonthlyReport()
  {
    int i = 0;
    Cursor cursor = null;
    int totalCount = 0;
    float totalAmount = 0.0F;
    float totalBalance = 0.0F;
    float totalPaid = 0.0F;
    for (i = 1; i <= 12; i++)
    {
      // Type 2 reads count, total and balance from getSalesSummary; type 6 reads only count and
      // total from getCountAndTotal.
      if (this.reportType == 2)
        cursor = db.getSalesSummary(this.yearText + ("" + InvoiceUtils.twoDigits(i)) + "01", this.yearText + ("" + InvoiceUtils.twoDigits(i)) + "31");
      else if (this.reportType == 6)
        cursor = db.getCountAndTotal(this.yearText + ("" + InvoiceUtils.twoDigits(i)) + "01", this.yearText + ("" + InvoiceUtils.twoDigits(i)) + "31");
      if ((cursor != null) && (cursor.getCount() > 0))
      {
        cursor.moveToFirst();
        Customer row = new Customer();
        // Month i takes monthStr entry i-1, so the array needs at least twelve names in
        // January-to-December order.
        row.setLabel(this.monthNames[(i - 1)]);
        // calendar's year matches yearText because shiftYear updates both together.
        row.setName("" + this.calendar.get(Calendar.YEAR));
        row.setCount(cursor.getInt(0));
        row.setTotal(cursor.getFloat(1));
        // For type 6, paid and balance are never set, so totalPaid and totalBalance stay 0.
        if (this.reportType == 2)
        {
          row.setBalance(cursor.getFloat(2));
          row.setPaid(cursor.getFloat(1) - cursor.getFloat(2));
          totalPaid += row.getPaid();
          totalBalance += row.getBalance();
        }
        totalCount += row.getCount();
        totalAmount += row.getTotal();
        this.rows.add(row);
      }
      if (cursor != null)
        cursor.close();
    }
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      this.labels = new String[this.rows.size()];
      this.values = new double[this.rows.size()];
      for (i = 0; i < this.rows.size(); i++)
      {
        this.labels[i] = this.rows.get(i).getLabel();
        this.values[i] = this.rows.get(i).getTotal();
      }
      Customer row = new Customer();
      row.setName("");
      row.setLabel("");
      row.setCount(totalCount);
      row.setTotal(totalAmount);
      row.setBalance(totalBalance);
      row.setPaid(totalPaid);
      this.rows.add(row);
    }
    if (cursor != null)
      cursor.close();
  }

  // Reads one aggregate row per name for the startDate–endDate range: type 3 from
  // getClientSummary, 9 from getItemSummary, 7 from getTotalsByName. Type 7 has count, total and
  // name in columns 0–2. Types 3 and 9 have count in column 0, two amounts in columns 1 and 2, and
  // the name in column 3.
  private void buildCategoryReport()
  {
    Cursor cursor = null;
    if (this.reportType == 3)
      cursor = db.getClientSummary(this.startDate, this.endDate);
    else if (this.reportType == 9)
      cursor = db.getItemSummary(this.startDate, this.endDate);
    else if (this.reportType == 7)
      cursor = db.getTotalsByName(this.startDate, this.endDate);
    float totalAmount = 0.0F;
    int totalCount = 0;
    float totalPaid = 0.0F;
    float totalBalance = 0.0F;
    if ((cursor != null) && (cursor.getCount() > 0))
      while (cursor.moveToNext())
      {
        Customer row = new Customer();
        row.setCount(cursor.getInt(0));
        String name = null;
        if (this.reportType == 7)
        {
          name = cursor.getString(2);
          row.setTotal(cursor.getFloat(1));
        }
        else
        {
          name = cursor.getString(3);
          float amount;
          if (this.reportType == 3)
          {
            row.setTotal(cursor.getFloat(1));
            // For type 3, paid is column 1 minus column 2 and balance is column 2; columns 500 and
            // 120 give total 500, paid 380 and balance 120.
            amount = cursor.getFloat(1) - cursor.getFloat(2);
            row.setPaid(amount);
          }
          else if (this.reportType == 9)
          {
            // Type 9 multiplies the two amounts for total and keeps column 1 as paid: columns 3
            // and 2.5 give total 7.5, paid 3 and balance 2.5.
            amount = cursor.getFloat(1) * cursor.getFloat(2);
            row.setTotal(amount);
            amount = cursor.getFloat(1);
            row.setPaid(amount);
          }
          row.setBalance(cursor.getFloat(2));
        }
        totalCount += row.getCount();
        totalAmount += row.getTotal();
        totalPaid += row.getPaid();
        totalBalance += row.getBalance();
        // A null name, for any of the three types, falls back to the no_client string.
        if (name == null)
          name = getString(R.string.no_client);
        row.setName(name);
        this.rows.add(row);
      }
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      this.labels = new String[this.rows.size()];
      this.values = new double[this.rows.size()];
      this.colors = new int[this.rows.size()];
      this.percents = new int[this.rows.size()];
      for (int j = 0; j < this.rows.size(); j++)
      {
        this.labels[j] = this.rows.get(j).getName();
        this.values[j] = this.rows.get(j).getTotal();
        this.colors[j] = randomColor();
        // Each share is rounded on its own. Totals 30 and 90 out of 120 give 25 and 75, but three
        // equal thirds give 33 each, which sum to 99.
        this.percents[j] = Math.round(this.rows.get(j).getTotal() * 100.0F / totalAmount);
      }
      Customer row = new Customer();
      row.setName("");
      row.setCount(totalCount);
      row.setTotal(totalAmount);
      // rows.size() still counts only data rows here, so for type 9 the totals balance is their
      // mean: balances 2 and 4 give 3.
      row.setBalance(this.reportType == 9 ? totalBalance / this.rows.size() : totalBalance);
      row.setPaid(totalPaid);
      this.rows.add(row);
    }
    if (cursor != null)
      cursor.close();
  }

  // Lists individual records between startDate and endDate, one row each: invoices for type 5 and
  // payments for type 8. Columns are looked up by name rather than by position.
  private void buildInvoiceReport()
  {
    Cursor cursor = null;
    if (this.reportType == 5)
      cursor = db.getInvoicesBetween(this.startDate, this.endDate);
    else if (this.reportType == 8)
      cursor = db.getPaymentsBetween(this.startDate, this.endDate);
    // The format is read again from the same preference key that onCreate stores in dateFormat.
    int format = InvoiceUtils.prefs.getInt("DateFormat", 0);
    float totalPaid = 0.0F;
    float totalBalance = 0.0F;
    float totalAmount = 0.0F;
    if ((cursor != null) && (cursor.getCount() > 0))
      while (cursor.moveToNext())
      {
        Customer row = new Customer();
        row.setLabel(InvoiceUtils.formatDate(this, cursor.getString(cursor.getColumnIndexOrThrow("inv_date")), format));
        // In this report, count carries the invoice number rather than a tally.
        row.setCount(cursor.getInt(cursor.getColumnIndexOrThrow("inv_no")));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("client_name"));
        if (name == null)
          name = getString(R.string.no_client);
        row.setName(name);
        if (this.reportType == 5)
        {
          row.setTotal(cursor.getFloat(cursor.getColumnIndexOrThrow("inv_total")));
          row.setBalance(cursor.getFloat(cursor.getColumnIndexOrThrow("inv_balance")));
          row.setPaid(row.getTotal() - row.getBalance());
          totalPaid += row.getPaid();
          totalBalance += row.getBalance();
        }
        else if (this.reportType == 8)
        {
          // Type 8 rows are payments: total is the paid amount, while paid and balance are left
          // unset, so totalPaid and totalBalance stay 0 for this type.
          row.setTotal(cursor.getFloat(cursor.getColumnIndexOrThrow("paid_partial_amt")));
          row.setNotes(cursor.getString(cursor.getColumnIndexOrThrow("paid_notes")));
          row.setPaidDate(InvoiceUtils.formatDate(this, cursor.getString(cursor.getColumnIndexOrThrow("paid_date")), format));
        }
        totalAmount += row.getTotal();
        this.rows.add(row);
      }
    // labels and values are never filled here, so drawChart has nothing to draw for types 5 and 8.
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      Customer row = new Customer();
      row.setName("");
      row.setLabel("");
      // Because count holds invoice numbers, no sum is kept for it; the totals row gets -1 there
      // and empty text fields.
      row.setCount(-1);
      row.setNotes("");
      row.setPaidDate("");
      row.setTotal(totalAmount);
      row.setBalance(totalBalance);
      row.setPaid(totalPaid);
      this.rows.add(row);
    }
    if (cursor != null)
      cursor.close();
  }

  private void buildAgingReport()
  {
    // Rows of one client must come as consecutive cursor rows, because the grouping below only
    // compares each client_id with the one before; a client whose rows were split would get two
    // rows.
    Cursor cursor = db.getUnpaidInvoices();
    // -11 is only a starting value, so the first cursor row opens a group as long as no client_id
    // equals it. clients counts groups, so the first id change emits nothing.
    int clientId = -11;
    int clients = 0;
    String name = null;
    float notDue = 0.0F;
    float days1To30 = 0.0F;
    float days31To60 = 0.0F;
    float days61To90 = 0.0F;
    float daysOver90 = 0.0F;
    float total61To90 = 0.0F;
    float totalOver90 = 0.0F;
    float grandTotal = 0.0F;
    float totalNotDue = 0.0F;
    float total1To30 = 0.0F;
    float total31To60 = 0.0F;
    if ((cursor != null) && (cursor.getCount() > 0))
    {
      while (cursor.moveToNext())
      {
        int rowClientId = cursor.getInt(cursor.getColumnIndexOrThrow("client_id"));
        // A new client starts: emit the previous client's buckets
        if (clientId != rowClientId)
        {
          if (clients != 0)
          {
            // The buckets reuse Customer fields: paid holds the not-yet-due amount and balance
            // holds 1–30 days, followed by 31–60, 61–90, over 90, and their sum as total. The
            // grand totals keep the same order in totalNotDue, total1To30, total31To60, total61To90,
            // totalOver90 and grandTotal.
            addRow(name, notDue, days1To30, days31To60, days61To90, daysOver90, notDue + days1To30 + days31To60 + days61To90 + daysOver90);
            grandTotal += notDue + days1To30 + days31To60 + days61To90 + daysOver90;
            totalNotDue += notDue;
            total1To30 += days1To30;
            total31To60 += days31To60;
            total61To90 += days61To90;
            totalOver90 += daysOver90;
            notDue = 0.0F;
            days1To30 = 0.0F;
            days31To60 = 0.0F;
            daysOver90 = 0.0F;
            days61To90 = 0.0F;
          }
          clients++;
          clientId = rowClientId;
        }
        int daysLate = daysSince(cursor.getString(cursor.getColumnIndexOrThrow("inv_due_date")));
        // Buckets by days past due: not yet due or due today (daysLate <= 0), 1–30, 31–60, 61–90,
        // over 90. For example, an invoice due 45 days ago adds to days31To60.
        if (daysLate <= 0)
          notDue += cursor.getFloat(cursor.getColumnIndexOrThrow("inv_balance"));
        else if ((daysLate >= 1) && (daysLate <= 30))
          days1To30 += cursor.getFloat(cursor.getColumnIndexOrThrow("inv_balance"));
        else if ((daysLate >= 31) && (daysLate <= 60))
          days31To60 += cursor.getFloat(cursor.getColumnIndexOrThrow("inv_balance"));
        else if ((daysLate >= 61) && (daysLate <= 90))
          days61To90 += cursor.getFloat(cursor.getColumnIndexOrThrow("inv_balance"));
        else if (daysLate > 90)
          daysOver90 += cursor.getFloat(cursor.getColumnIndexOrThrow("inv_balance"));
        // The name is read after the buckets are filled. When the next client's first row arrives,
        // name still holds the previous client's name for the flush.
        name = cursor.getString(cursor.getColumnIndexOrThrow("client_name"));
      }
      // The last client never sees an id change, so its buckets are emitted here after the loop.
      addRow(name, notDue, days1To30, days31To60, days61To90, daysOver90, notDue + days1To30 + days31To60 + days61To90 + daysOver90);
      grandTotal += notDue + days1To30 + days31To60 + days61To90 + daysOver90;
      totalNotDue += notDue;
      total1To30 += days1To30;
      total31To60 += days31To60;
      total61To90 += days61To90;
      totalOver90 += daysOver90;
    }
    if (cursor != null)
      cursor.close();
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      // The chart arrays are sized before the totals row is added, so only per-client rows get
      // labels, colors and shares of grandTotal.
      this.labels = new String[this.rows.size()];
      this.values = new double[this.rows.size()];
      this.colors = new int[this.rows.size()];
      this.percents = new int[this.rows.size()];
      for (int n = 0; n < this.rows.size(); n++)
      {
        this.labels[n] = this.rows.get(n).getName();
        this.values[n] = this.rows.get(n).getTotal();
        this.colors[n] = randomColor();
        // If every total is 0, grandTotal is 0 and the float division gives NaN, which Math.round
        // turns into 0.
        this.percents[n] = Math.round(this.rows.get(n).getTotal() * 100.0F / grandTotal);
      }
      // The totals row goes through addRow with an empty name, so it keeps the same
      // bucket-to-field mapping as the client rows.
      addRow("", totalNotDue, total1To30, total31To60, total61To90, totalOver90, grandTotal);
    }
  }

  // Rebuilds the chart from the current arrays and returns early while the table is showing or
  // when the arrays it needs are null, as after an empty load. The legend is emptied first so
  // repeated calls do not stack its entries.
  private void drawChart()
  {
    if (this.legendLayout != null)
      this.legendLayout.removeAllViews();
    if (!this.showingGraph)
      return;
    // Types 0, 1, 2 and 6 get a bar chart. Every other type gets a pie chart with a colored
    // legend, which needs colors and percents from the category or aging builders.
    if ((this.reportType == 0) || (this.reportType == 1) || (this.reportType == 2) || (this.reportType == 6))
    {
      if ((this.values == null) || (this.labels == null))
        return;
      this.graphLayout.addView(new ChartBuilder().buildBarChart(this, this.values, this.labels));
    }
    else
    {
      if ((this.values == null) || (this.labels == null) || (this.colors == null))
        return;
      this.legendScroll.setVisibility(View.VISIBLE);
      for (int i = 0; i < this.labels.length; i++)
      {
        TextView legendItem = new TextView(this);
        // Each legend line holds a bullet, the label, the amount from formatCurrency, and the
        // share in parentheses such as (25%), drawn in that row's pie color.
        legendItem.setText("\u2022 " + this.labels[i] + " " + InvoiceUtils.formatCurrency((float)this.values[i]) + " (" + this.percents[i] + "%)");
        legendItem.setTextColor(this.colors[i]);
        this.legendLayout.addView(legendItem);
      }
      this.graphLayout.addView(new ChartBuilder().buildPieChart(this, this.labels, this.values, this.colors));
    }
  }

  // Each channel is 50 + nextInt(100), so between 50 and 149, which avoids very light or very dark
  // colors. A new color is drawn for every row on every load, so colors change between loads.
  private int randomColor()
  {
    Random random = new Random();
    return Color.rgb(50 + random.nextInt(100), 50 + random.nextInt(100), 50 + random.nextInt(100));
  }

  // Runs on EmailTask's background thread. An IOException, such as one from a missing reportDir,
  // is only printed, and EmailTask still goes on to send the path.
  private void saveReportFile()
  {
    File file = new File(this.reportDir, this.fileName);
    try
    {
      file.createNewFile();
      // FileWriter without append mode truncates, so an earlier file with the same name is
      // overwritten.
      FileWriter writer = new FileWriter(file);
      writer.append(this.reportHtml);
      writer.flush();
      writer.close();
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public Uri getFileUri(String packageName, File file)
  {
    Uri uri = null;
    try
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
        uri = FileProvider.getUriForFile(this, packageName + ".provider", file);
      }
      else
      {
        uri = Uri.fromFile(file);
      }
    }
    catch (NullPointerException e)
    {
    }
    return uri;
  }

  // Shows the interstitial if it has finished loading, then leaves as usual. The catch also covers
  // interstitialAd being null after loadAd failed.
  @Override
  public void onBackPressed()
  {
    try
    {
      if (interstitialAd.isLoaded())
        interstitialAd.show();
    }
    catch (Exception e)
    {
    }
    super.onBackPressed();
  }

  // The order of steps matters: prefs is set before dateFormat is read, and db is opened before
  // ReportLoaderTask starts, because its background step queries db.
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.imreport);
    try
    {
      AdRequest adRequest = new AdRequest.Builder().build();
      AdView adView = (AdView)findViewById(R.id.adView);
      adView.loadAd(adRequest);
    }
    catch (Exception e)
    {
    }
    loadAd();
    if (db == null)
      db = new InvoiceDatabase(this);
    db.open();
    InvoiceUtils.prefs = getSharedPreferences("myPref", MODE_PRIVATE);
    this.dateFormat = InvoiceUtils.prefs.getInt("DateFormat", 0);
    this.graphLayout = ((RelativeLayout)findViewById(R.id.graphView));
    this.graphLayout.setVisibility(View.GONE);
    this.legendLayout = ((LinearLayout)findViewById(R.id.donutLegendLay));
    this.legendScroll = ((ScrollView)findViewById(R.id.donutLegendScroll));
    this.monthNames = getResources().getStringArray(R.array.monthStr);
    this.rows = new ArrayList<>();
    String[] reportNames = getResources().getStringArray(R.array.reports_array);
    this.reportType = getIntent().getIntExtra("SELECTED_REPORT", 0);
    // reportType must be a valid index into reports_array. The title set here is later read back
    // as the start of fileName.
    getSupportActionBar().setTitle(reportNames[this.reportType]);
    this.webView = ((WebView)findViewById(R.id.webview));
    this.webView.getSettings().setBuiltInZoomControls(true);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setLoadWithOverviewMode(true);
    this.webView.getSettings().setUseWideViewPort(true);
    this.webView.setWebViewClient(new ReportWebViewClient());
    this.columnName = getIntent().getStringExtra("COLUMN_STRING");
    // execute runs onPreExecute right away on this thread, before yearText, startDate and endDate
    // are set below, so that method fills the same defaults while they are still null.
    new ReportLoaderTask().execute(new String[] { this.columnName });
    this.startDateBtn = ((Button)findViewById(R.id.startDateBtn));
    this.startDateBtn.setOnClickListener(new StartDateListener());
    this.endDateBtn = ((Button)findViewById(R.id.endDateBtn));
    this.endDateBtn.setOnClickListener(new EndDateListener());
    // These lines repeat the defaults that the loader already filled in, and they also give the
    // date buttons their text.
    this.calendar = Calendar.getInstance();
    this.yearText = ("" + this.calendar.get(Calendar.YEAR));
    this.startDate = (this.yearText + "0101");
    this.endDate = (this.yearText + "1231");
    setStartDateText(this.startDate);
    setEndDateText(this.endDate);
    this.yearView = ((TextView)findViewById(R.id.yearTV));
    Button showButton = (Button)findViewById(R.id.showBtn);
    showButton.setOnClickListener(new ShowReportListener());
    ImageButton nextButton = (ImageButton)findViewById(R.id.nextBtn);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prevBtn);
    prevButton.setOnClickListener(new PrevYearListener());
    nextButton.setOnClickListener(new NextYearListener());
    // Passing 0 only writes yearText into yearView.
    shiftYear(0);
    // These layouts are found after the task has started; onReportLoaded uses them only when the
    // task posts back, which happens after onCreate returns.
    this.timeLayout = ((RelativeLayout)findViewById(R.id.timeLay));
    this.yearLayout = ((RelativeLayout)findViewById(R.id.yearLay));
  }

  // The save/cancel menu is reused: cancelBtn becomes the chart toggle and saveBtn becomes the
  // email action.
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.save_cancel_menu, menu);
    // Types 5 and 8 never fill chart data, so their chart toggle is hidden.
    if ((this.reportType == 5) || (this.reportType == 8))
      menu.findItem(R.id.cancelBtn).setVisible(false);
    else
      menu.findItem(R.id.cancelBtn).setIcon(R.drawable.ic_action_report).setTitle(getString(R.string.graph));
    menu.findItem(R.id.saveBtn).setIcon(R.drawable.ic_action_email).setTitle(getString(R.string.report_send_to_mail));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy()
  {
    if (db != null)
    {
      db.close();
      db = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.cancelBtn:
      // Toggle between the HTML table and the chart
      if (this.showingGraph)
      {
        this.showingGraph = false;
        this.webView.setVisibility(View.VISIBLE);
        this.graphLayout.setVisibility(View.GONE);
      }
      else
      {
        this.showingGraph = true;
        this.webView.setVisibility(View.GONE);
        this.graphLayout.setVisibility(View.VISIBLE);
      }
      // The legend is hidden on every toggle, and drawChart shows it again only for pie charts.
      this.legendScroll.setVisibility(View.GONE);
      drawChart();
      break;
    case R.id.saveBtn:
      // Emails whatever the last load produced; the report is not rebuilt here.
      new EmailTask().execute(new Void[0]);
      break;
    default:
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  // Builds the rows for the selected report and renders them to HTML.
  class ReportLoaderTask extends AsyncTask
  {
    /**
     * Column names split from the COLUMN_STRING extra. The field stays null when the extra is
     * absent.
     */
    String[] categories;
    private ProgressDialog progressDialog;

    /**
     * Runs on the background thread. It picks fileName and a builder by reportType, pauses, then
     * renders rows into reportHtml. The return value is always null, so results travel only
     * through the activity's fields.
     */
    protected String loadReport(String[] params)
    {
      try
      {
        switch (IMReportViewActivity.this.reportType)
        {
        case 0:
          IMReportViewActivity.this.fileName = (IMReportViewActivity.this.getSupportActionBar().getTitle() + "_" + IMReportViewActivity.this.getString(R.string.all) + ".html");
          IMReportViewActivity.this.buildYearlyReport();
          break;
        case 1:
          IMReportViewActivity.this.fileName = (IMReportViewActivity.this.getSupportActionBar().getTitle() + "_" + IMReportViewActivity.this.yearText + ".html");
          IMReportViewActivity.this.buildQuarterlyReport();
          break;
        case 2:
        case 6:
          IMReportViewActivity.this.fileName = (IMReportViewActivity.this.getSupportActionBar().getTitle() + "_" + IMReportViewActivity.this.yearText + ".html");
          IMReportViewActivity.this.buildMonthlyReport();
          break;
        case 3:
        case 7:
        case 9:
          // Range reports put both formatted dates into the name, so the name goes through
          // sanitizeFileName. ".html" is added afterwards, so its dot survives. The year-based and
          // all-time names are not sanitized.
          IMReportViewActivity.this.fileName = (IMReportViewActivity.this.sanitizeFileName(IMReportViewActivity.this.getSupportActionBar().getTitle() + "_" + InvoiceUtils.formatDate(IMReportViewActivity.this, IMReportViewActivity.this.startDate, IMReportViewActivity.this.dateFormat) + "_" + InvoiceUtils.formatDate(IMReportViewActivity.this, IMReportViewActivity.this.endDate, IMReportViewActivity.this.dateFormat)) + ".html");
          IMReportViewActivity.this.buildCategoryReport();
          break;
        case 5:
        case 8:
          IMReportViewActivity.this.fileName = (IMReportViewActivity.this.sanitizeFileName(IMReportViewActivity.this.getSupportActionBar().getTitle() + "_" + InvoiceUtils.formatDate(IMReportViewActivity.this, IMReportViewActivity.this.startDate, IMReportViewActivity.this.dateFormat) + "_" + InvoiceUtils.formatDate(IMReportViewActivity.this, IMReportViewActivity.this.endDate, IMReportViewActivity.this.dateFormat)) + ".html");
          IMReportViewActivity.this.buildInvoiceReport();
          break;
        case 4:
          IMReportViewActivity.this.fileName = (IMReportViewActivity.this.getSupportActionBar().getTitle() + "_" + IMReportViewActivity.this.getString(R.string.all) + ".html");
          IMReportViewActivity.this.buildAgingReport();
          break;
        }
        // A fixed one-second pause between building the rows and rendering them, while the
        // progress dialog stays up.
        Thread.sleep(1000L);
        if (params[0] != null)
          this.categories = params[0].split(",");
        ItemTableHtmlBuilder tableBuilder = new ItemTableHtmlBuilder(IMReportViewActivity.this, IMReportViewActivity.this.rows, this.categories, IMReportViewActivity.this.reportType);
        IMReportViewActivity.this.reportHtml = tableBuilder.toHtml();
      }
      catch (Exception e)
      {
        // On any exception the trace is printed, and reportHtml keeps the previous load's HTML,
        // which is then shown again.
        e.printStackTrace();
      }
      return null;
    }

    /**
     * Runs on the UI thread: dismisses the dialog, then reveals the year controls for types 1, 2
     * and 6 or the date-range controls for 3, 5, 7, 8 and 9. Types 0 and 4 reveal neither, and no
     * case hides a control again.
     */
    protected void onReportLoaded(String result)
    {
      if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
      {
        this.progressDialog.dismiss();
        this.progressDialog = null;
      }
      switch (IMReportViewActivity.this.reportType)
      {
      case 1:
      case 2:
      case 6:
        IMReportViewActivity.this.yearLayout.setVisibility(View.VISIBLE);
        break;
      case 3:
      case 5:
      case 7:
      case 8:
      case 9:
        // Falls through into the empty 0 and 4 cases, which do nothing.
        IMReportViewActivity.this.timeLayout.setVisibility(View.VISIBLE);
      case 0:
      case 4:
      }
      IMReportViewActivity.this.drawChart();
      // With a null base URL the page loads as about:blank; the HTML string is read as UTF-8.
      IMReportViewActivity.this.webView.loadDataWithBaseURL(null, IMReportViewActivity.this.reportHtml, "text/HTML", "UTF-8", null);
      IMReportViewActivity.this.loadingWebView = IMReportViewActivity.this.webView;
    }

    protected void onProgress(String[] values)
    {
    }

    /**
     * Every execute call in this class passes a String[], and the raw AsyncTask hands that array
     * through unchanged, so this cast holds.
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
      return loadReport((String[])params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      onReportLoaded((String)result);
    }

    /**
     * Runs on the thread that calls execute, before the background step starts.
     */
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // The dialog can be cancelled, but that only closes it; the background work carries on.
      this.progressDialog = ProgressDialog.show(IMReportViewActivity.this, "", IMReportViewActivity.this.getString(R.string.loading) + "....", true);
      this.progressDialog.setCancelable(true);
      if (IMReportViewActivity.this.rows != null)
        IMReportViewActivity.this.rows.clear();
      // The builders fill the chart arrays only when they find rows, so an empty report draws no
      // chart instead of the previous one.
      IMReportViewActivity.this.labels = null;
      IMReportViewActivity.this.values = null;
      if (IMReportViewActivity.this.graphLayout != null)
        IMReportViewActivity.this.graphLayout.removeAllViews();
      // These null checks matter for the first load from onCreate, while the fields are still
      // unset. On later loads they leave the navigated year and the picked dates alone.
      if (IMReportViewActivity.this.calendar == null)
        IMReportViewActivity.this.calendar = Calendar.getInstance();
      if (IMReportViewActivity.this.yearText == null)
        IMReportViewActivity.this.yearText = ("" + IMReportViewActivity.this.calendar.get(Calendar.YEAR));
      if (IMReportViewActivity.this.startDate == null)
        IMReportViewActivity.this.startDate = (IMReportViewActivity.this.yearText + "01" + "01");
      if (IMReportViewActivity.this.endDate == null)
        IMReportViewActivity.this.endDate = (IMReportViewActivity.this.yearText + "12" + "31");
    }

    @Override
    protected void onProgressUpdate(Object[] values)
    {
      onProgress((String[])values);
    }
  }

  // Saves reportHtml to a file in the background behind a progress dialog, then starts the email
  // chooser with that file attached.
  class EmailTask extends AsyncTask
  {
    private ProgressDialog progressDialog;

    EmailTask()
    {
    }

    protected Void saveInBackground(Void[] params)
    {
      IMReportViewActivity.this.saveReportFile();
      return null;
    }

    protected void onSaved(Void result)
    {
      if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
      {
        this.progressDialog.dismiss();
        this.progressDialog = null;
      }
      // The path is rebuilt from reportDir and fileName, the same file saveReportFile wrote, so
      // fileName must not change between the two steps.
      IMReportViewActivity.this.sendEmail(new File(IMReportViewActivity.this.reportDir + File.separator + IMReportViewActivity.this.fileName));
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      return saveInBackground((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      onSaved((Void)result);
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      this.progressDialog = ProgressDialog.show(IMReportViewActivity.this, "", IMReportViewActivity.this.getString(R.string.loading) + "...", true);
      this.progressDialog.setCancelable(true);
    }
  }

  // Moves the year forward by one and reloads; PrevYearListener does the same in reverse. These
  // buttons sit in yearLayout, which onReportLoaded reveals for types 1, 2 and 6.
  class NextYearListener
    implements View.OnClickListener
  {
    NextYearListener()
    {
    }

    @Override
    public void onClick(View v)
    {
      IMReportViewActivity.this.shiftYear(1);
      new ReportLoaderTask().execute(new String[] { IMReportViewActivity.this.columnName });
    }
  }

  class PrevYearListener
    implements View.OnClickListener
  {
    PrevYearListener()
    {
    }

    @Override
    public void onClick(View v)
    {
      IMReportViewActivity.this.shiftYear(-1);
      new ReportLoaderTask().execute(new String[] { IMReportViewActivity.this.columnName });
    }
  }

  // Reloads with the current startDate and endDate once the user has picked them.
  class ShowReportListener
    implements View.OnClickListener
  {
    ShowReportListener()
    {
    }

    @Override
    public void onClick(View v)
    {
      new ReportLoaderTask().execute(new String[] { IMReportViewActivity.this.columnName });
    }
  }

  class EndDateListener
    implements View.OnClickListener
  {
    EndDateListener()
    {
    }

    @Override
    public void onClick(View v)
    {
      IMReportViewActivity.this.pickingStart = false;
      IMReportViewActivity.this.showDatePicker();
    }
  }

  class StartDateListener
    implements View.OnClickListener
  {
    StartDateListener()
    {
    }

    @Override
    public void onClick(View v)
    {
      // Set before the picker opens so that DateSetListener replaces the start bound;
      // EndDateListener clears it for the end bound.
      IMReportViewActivity.this.pickingStart = true;
      IMReportViewActivity.this.showDatePicker();
    }
  }

  class ReportWebViewClient extends WebViewClient
  {
    ReportWebViewClient()
    {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Returning false lets the WebView load clicked links itself instead of passing them to
      // another app.
      return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      // Marks that the report page has finished rendering.
      IMReportViewActivity.this.loadingWebView = null;
    }
  }

  class DateSetListener
    implements DatePickerDialog.OnDateSetListener
  {
    DateSetListener()
    {
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
      // Stored as yyyyMMdd
      String date = String.valueOf(year) + InvoiceUtils.twoDigits(month + 1) + InvoiceUtils.twoDigits(day);
      // Only the chosen bound and its button text change; nothing reloads until Show is pressed.
      if (IMReportViewActivity.this.pickingStart)
      {
        IMReportViewActivity.this.startDate = date;
        IMReportViewActivity.this.setStartDateText(IMReportViewActivity.this.startDate);
      }
      else
      {
        IMReportViewActivity.this.endDate = date;
        IMReportViewActivity.this.setEndDateText(IMReportViewActivity.this.endDate);
      }
    }
  }
}
