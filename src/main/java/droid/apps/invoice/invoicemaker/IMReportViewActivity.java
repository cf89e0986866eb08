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
import java.util.Date;
import java.util.Random;

@SuppressLint({"NewApi"})
public class IMReportViewActivity
  extends AppCompatActivity
{
  LinearLayout legendLayout;
  droid.apps.invoice.invoicemaker.InvoiceDatabase db;
  WebView loadingWebView;
  String[] monthNames;
  int[] percents;
  ScrollView legendScroll;
  // Selects the report and indexes reports_array: 0 yearly, 1 quarterly, 2 and 6 monthly, 3, 7 and
  // 9 per-name summaries over a date range, 4 aging, 5 and 8 invoice or payment lists over a
  // range.
  int reportType;
  String yearText;
  String startDate;
  Button startDateBtn;
  RelativeLayout timeLayout;
  WebView webView;
  String[] labels;
  double[] values;
  RelativeLayout yearLayout;
  TextView yearView;
  private InterstitialAd interstitialAd;
  String reportHtml;
  ArrayList<droid.apps.invoice.invoicemaker.dataholder.Customer> rows;
  Calendar calendar;
  int[] colors;
  String columnName;
  int dateFormat;
  DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener();
  String endDate;
  Button endDateBtn;
  RelativeLayout graphLayout;
  String fileName;
  String reportDir = droid.apps.invoice.invoicemaker.InvoiceUtils.storageRoot + File.separator + "Invoice" + File.separator + "reports_html";
  boolean showingGraph = false;
  boolean pickingStart = false;

  private void sendEmail(File paramFile)
  {
    // SENDTO with an empty mailto address leaves the recipient to the user. The report file name
    // becomes the subject.
    Intent localIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "", null));
    localIntent.putExtra("android.intent.extra.SUBJECT", this.fileName);
    Uri localUri = getFileUri(getPackageName(), paramFile);
    localIntent.putExtra("android.intent.extra.STREAM", localUri);
    startActivity(Intent.createChooser(localIntent, "Send email..."));
  }

  private void setStartDateText(String paramString)
  {
    startDateBtn.setText("" + droid.apps.invoice.invoicemaker.InvoiceUtils.formatDate(this, paramString, dateFormat));
  }

  private void addRow(String paramString, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, float paramFloat5, float paramFloat6)
  {
    droid.apps.invoice.invoicemaker.dataholder.Customer localCustomer = new droid.apps.invoice.invoicemaker.dataholder.Customer();
    // A null client name is shown as the no_client string, while an empty name is kept as it is.
    if (paramString == null)
      paramString = getString(droid.apps.invoice.invoicemaker.R.string.no_client);
    localCustomer.setName(paramString);
    localCustomer.setPaid(paramFloat1);
    localCustomer.setBalance(paramFloat2);
    localCustomer.setDays31To60(paramFloat3);
    localCustomer.setDays61To90(paramFloat4);
    localCustomer.setDaysOver90(paramFloat5);
    localCustomer.setTotal(paramFloat6);
    this.rows.add(localCustomer);
  }

  private void setEndDateText(String paramString)
  {
    endDateBtn.setText("" + droid.apps.invoice.invoicemaker.InvoiceUtils.formatDate(this, paramString, dateFormat));
  }

  // Replaces /, -, ., space and comma with _, then collapses "__" in a single pass: "a - b"
  // becomes "a___b" and then "a__b". Callers append ".html" after this call, so the extension dot
  // survives.
  private String sanitizeFileName(String paramString)
  {
    if (paramString.contains("/"))
      paramString = paramString.replaceAll("/", "_");
    if (paramString.contains("-"))
      paramString = paramString.replaceAll("-", "_");
    if (paramString.contains("."))
      paramString = paramString.replaceAll("\\.", "_");
    if (paramString.contains(" "))
      paramString = paramString.replaceAll(" ", "_");
    if (paramString.contains(","))
      paramString = paramString.replaceAll(",", "_");
    if (paramString.contains("__"))
      paramString = paramString.replaceAll("__", "_");
    return paramString;
  }

  private void shiftYear(int paramInt)
  {
    // Field 1 is Calendar.YEAR. Only yearText changes; startDate and endDate for range reports
    // stay as picked.
    calendar.add(1, paramInt);
    yearText = ("" + calendar.get(1));
    yearView.setText(yearText);
  }

  // Days from a yyyyMMdd date until today.
  private int daysSince(String paramString)
  {
    Calendar localCalendar1 = Calendar.getInstance();
    Calendar localCalendar2 = Calendar.getInstance();
    // paramString must be yyyyMMdd digits, at least 8 characters long; the month is made 0-based
    // for Calendar. Both calendars keep the current time of day, so the difference is whole days.
    // The exception is a spring-forward change in between: n days then measure n*24-1 hours and
    // truncate to n-1. Future dates give negative counts.
    localCalendar2.set(Integer.parseInt(paramString.substring(0, 4)), -1 + Integer.parseInt(paramString.substring(4, 6)), Integer.parseInt(paramString.substring(6)));
    Date localDate1 = localCalendar1.getTime();
    Date localDate2 = localCalendar2.getTime();
    long l = localDate1.getTime() - localDate2.getTime();
    return (int)(l / 86400000L);
  }

  // Failures while setting up the ad are swallowed, so the report screen still opens.
  private void loadAd()
  {
    try
    {
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(getString(droid.apps.invoice.invoicemaker.R.string.full));
      AdRequest localAdRequest = new AdRequest.Builder().build();
      interstitialAd.loadAd(localAdRequest);
      return;
    }
    catch (Exception localException)
    {
    }
  }

  private void showDatePicker()
  {
    // The picker always opens on today, not on the date currently shown.
    DatePickerFragment localDatePickerFragment = new DatePickerFragment();
    Calendar localCalendar = Calendar.getInstance();
    Bundle localBundle = new Bundle();
    localBundle.putInt("year", localCalendar.get(1));
    localBundle.putInt("month", localCalendar.get(2));
    localBundle.putInt("day", localCalendar.get(5));
    localDatePickerFragment.setArguments(localBundle);
    localDatePickerFragment.setDateSetListener(this.dateSetListener);
    localDatePickerFragment.show(this.getSupportFragmentManager(), "Date Picker");
  }

  private void buildYearlyReport()
  {
    int j = 0;
    float f1 = 0.0F;
    float f2 = 0.0F;
    float f3 = 0.0F;
    int i1 = 0;
    Calendar localCalendar = Calendar.getInstance();
    Customer localCustomer;
    Cursor localCursor = null;
    // Walk back one year at a time until a year has no invoices.
    do
    {
      if (localCursor != null)
        localCursor.close();
      // Each year is queried from yyyy0101 to yyyy1231. The walk starts at the current year and
      // stops at the first year whose cursor is empty or whose count is 0, so years before such a
      // gap never appear.
      localCursor = db.getSalesSummary(localCalendar.get(1) + "0101", localCalendar.get(1) + "1231");
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localCursor.moveToFirst();
        localCustomer = new Customer();
        localCustomer.setName("" + localCalendar.get(1));
        localCustomer.setCount(localCursor.getInt(0));
        localCustomer.setTotal(localCursor.getFloat(1));
        localCustomer.setBalance(localCursor.getFloat(2));
        localCustomer.setPaid(localCursor.getFloat(1) - localCursor.getFloat(2));
        if (localCustomer.getCount() == 0)
          break;
        j += localCustomer.getCount();
        f1 += localCustomer.getTotal();
        f2 += localCustomer.getPaid();
        f3 += localCustomer.getBalance();
        this.rows.add(localCustomer);
        localCalendar.add(1, -1);
      }
    }
    while ((localCursor != null) && (localCursor.getCount() > 0));
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      // Sorting happens before the chart arrays are filled, so the bars follow Customer.BY_TITLE
      // order. The total row is added afterwards, so it stays last.
      Collections.sort(this.rows, Customer.BY_TITLE);
      this.labels = new String[this.rows.size()];
      this.values = new double[this.rows.size()];
      while (i1 < this.rows.size())
      {
        this.labels[i1] = ((Customer)this.rows.get(i1)).getName();
        this.values[i1] = ((Customer)this.rows.get(i1)).getTotal();
        i1++;
      }
      localCustomer = new Customer();
      localCustomer.setName(InvoiceUtils.todayKey());
      localCustomer.setCount(j);
      localCustomer.setTotal(f1);
      localCustomer.setBalance(f3);
      localCustomer.setPaid(f2);
      this.rows.add(localCustomer);
    }
    if (localCursor != null)
      localCursor.close();
  }

  private void buildQuarterlyReport()
  {
    Cursor localCursor = null;
    int i = 0;
    int j = 1;
    float f1 = 0.0F;
    float f2 = 0.0F;
    int k = 0;
    float f3 = 0.0F;
    while (j <= 4)
    {
      // k is the zero-based month before each quarter. For the second quarter, k=3 gives yyyy0401
      // to yyyy0631. The end day is always 31, and in yyyyMMdd order yyyy0631 still sorts after
      // every real June date.
      String str1 = this.yearText + ("" + InvoiceUtils.twoDigits(k + 1)) + "01";
      int m = k + 3;
      String str2 = this.yearText + ("" + InvoiceUtils.twoDigits(m)) + "31";
      k = m;
      localCursor = db.getSalesSummary(str1, str2);
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localCursor.moveToFirst();
        Customer localCustomer = new Customer();
        // The label is the quarter number 1–4. A quarter whose cursor is empty is skipped, so
        // labels can jump, e.g. 1, 3.
        localCustomer.setLabel("" + j);
        localCustomer.setName(this.yearText);
        localCustomer.setCount(localCursor.getInt(0));
        localCustomer.setTotal(localCursor.getFloat(1));
        localCustomer.setBalance(localCursor.getFloat(2));
        localCustomer.setPaid(localCursor.getFloat(1) - localCursor.getFloat(2));
        f2 += localCustomer.getPaid();
        f1 += localCustomer.getBalance();
        i += localCustomer.getCount();
        f3 += localCustomer.getTotal();
        this.rows.add(localCustomer);
      }
      if (localCursor != null)
        localCursor.close();
      j++;
    }
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      this.labels = new String[this.rows.size()];
      this.values = new double[this.rows.size()];
      for (j = 0; j < this.rows.size(); j++)
      {
        this.labels[j] = ((Customer)this.rows.get(j)).getLabel();
        this.values[j] = ((Customer)this.rows.get(j)).getTotal();
      }
      Customer localCustomer = new Customer();
      localCustomer.setName("");
      localCustomer.setLabel("");
      localCustomer.setCount(i);
      localCustomer.setTotal(f3);
      localCustomer.setBalance(f1);
      localCustomer.setPaid(f2);
      this.rows.add(localCustomer);
    }
    if (localCursor != null)
      localCursor.close();
  }

  private void buildMonthlyReport()
  {
    int i = 0;
    Cursor localCursor = null;
    int j = 0;
    float k = 0.0F;
    float f1 = 0.0F;
    float f2 = 0.0F;
    for (i = 1; i <= 12; i++)
    {
      // Type 2 reads count, total and balance. Type 6 uses getCountAndTotal and reads only columns
      // 0 and 1, so its paid and balance stay 0 in every row and in the total.
      if (this.reportType == 2)
        localCursor = db.getSalesSummary(this.yearText + ("" + InvoiceUtils.twoDigits(i)) + "01", this.yearText + ("" + InvoiceUtils.twoDigits(i)) + "31");
      else if (this.reportType == 6)
        localCursor = db.getCountAndTotal(this.yearText + ("" + InvoiceUtils.twoDigits(i)) + "01", this.yearText + ("" + InvoiceUtils.twoDigits(i)) + "31");
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localCursor.moveToFirst();
        Customer localCustomer = new Customer();
        localCustomer.setLabel(this.monthNames[(i - 1)]);
        // The name is the year from calendar, which shiftYear keeps equal to yearText.
        localCustomer.setName("" + this.calendar.get(1));
        localCustomer.setCount(localCursor.getInt(0));
        localCustomer.setTotal(localCursor.getFloat(1));
        if (this.reportType == 2)
        {
          localCustomer.setBalance(localCursor.getFloat(2));
          localCustomer.setPaid(localCursor.getFloat(1) - localCursor.getFloat(2));
          f2 += localCustomer.getPaid();
          f1 += localCustomer.getBalance();
        }
        j += localCustomer.getCount();
        k += localCustomer.getTotal();
        this.rows.add(localCustomer);
      }
      if (localCursor != null)
        localCursor.close();
    }
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      this.labels = new String[this.rows.size()];
      this.values = new double[this.rows.size()];
      for (i = 0; i < this.rows.size(); i++)
      {
        this.labels[i] = ((Customer)this.rows.get(i)).getLabel();
        this.values[i] = ((Customer)this.rows.get(i)).getTotal();
      }
      Customer localCustomer = new Customer();
      localCustomer.setName("");
      localCustomer.setLabel("");
      localCustomer.setCount(j);
      localCustomer.setTotal(k);
      localCustomer.setBalance(f1);
      localCustomer.setPaid(f2);
      this.rows.add(localCustomer);
    }
    if (localCursor != null)
      localCursor.close();
  }

  private void buildCategoryReport()
  {
    Cursor localCursor = null;
    if (this.reportType == 3)
      localCursor = db.getClientSummary(this.startDate, this.endDate);
    else if (this.reportType == 9)
      localCursor = db.getItemSummary(this.startDate, this.endDate);
    else if (this.reportType == 7)
      localCursor = db.getTotalsByName(this.startDate, this.endDate);
    float f1 = 0.0F;
    int i = 0;
    float f2 = 0.0F;
    float f3 = 0.0F;
    if ((localCursor != null) && (localCursor.getCount() > 0))
      while (localCursor.moveToNext())
      {
        Customer localCustomer = new Customer();
        localCustomer.setCount(localCursor.getInt(0));
        String str = null;
        if (this.reportType == 7)
        {
          str = localCursor.getString(2);
          localCustomer.setTotal(localCursor.getFloat(1));
        }
        else
        {
          // Column layout for types 3 and 9: 0 count, 1 and 2 amounts, 3 name. Type 7 takes its
          // name from column 2 and sets only a total.
          str = localCursor.getString(3);
          float f5;
          if (this.reportType == 3)
          {
            localCustomer.setTotal(localCursor.getFloat(1));
            f5 = localCursor.getFloat(1) - localCursor.getFloat(2);
            localCustomer.setPaid(f5);
          }
          else if (this.reportType == 9)
          {
            // For type 9, column 1 times column 2 gives the line total, e.g. 3 × 12.50 = 37.50.
            // Paid then holds column 1 and balance holds column 2.
            f5 = localCursor.getFloat(1) * localCursor.getFloat(2);
            localCustomer.setTotal(f5);
            f5 = localCursor.getFloat(1);
            localCustomer.setPaid(f5);
          }
          localCustomer.setBalance(localCursor.getFloat(2));
        }
        i += localCustomer.getCount();
        f1 += localCustomer.getTotal();
        f2 += localCustomer.getPaid();
        f3 += localCustomer.getBalance();
        if (str == null)
          str = getString(droid.apps.invoice.invoicemaker.R.string.no_client);
        localCustomer.setName(str);
        this.rows.add(localCustomer);
      }
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      this.labels = new String[this.rows.size()];
      this.values = new double[this.rows.size()];
      this.colors = new int[this.rows.size()];
      this.percents = new int[this.rows.size()];
      for (int j = 0; j < this.rows.size(); j++)
      {
        this.labels[j] = ((Customer)this.rows.get(j)).getName();
        this.values[j] = ((Customer)this.rows.get(j)).getTotal();
        // Colors are drawn anew on every load, so a slice's color changes between loads.
        this.colors[j] = randomColor();
        // Each percentage is rounded separately, so they need not add up to 100: three equal
        // totals show 33% each.
        this.percents[j] = Math.round(((Customer)this.rows.get(j)).getTotal() * 100.0F / f1);
      }
      Customer localCustomer = new Customer();
      localCustomer.setName("");
      localCustomer.setCount(i);
      localCustomer.setTotal(f1);
      // For type 9, the total row's balance is the mean of column 2 over all rows, e.g. 10 and 20
      // give 15. The other types sum it.
      localCustomer.setBalance(this.reportType == 9 ? f3 / this.rows.size() : f3);
      localCustomer.setPaid(f2);
      this.rows.add(localCustomer);
    }
    if (localCursor != null)
      localCursor.close();
  }

  private void buildInvoiceReport()
  {
    Cursor localCursor = null;
    if (this.reportType == 5)
      localCursor = db.getInvoicesBetween(this.startDate, this.endDate);
    else if (this.reportType == 8)
      localCursor = db.getPaymentsBetween(this.startDate, this.endDate);
    // Reads InvoiceUtils.prefs, which onCreate sets before the first load.
    int i = InvoiceUtils.prefs.getInt("DateFormat", 0);
    float f1 = 0.0F;
    float f2 = 0.0F;
    float f3 = 0.0F;
    if ((localCursor != null) && (localCursor.getCount() > 0))
      while (localCursor.moveToNext())
      {
        Customer localCustomer = new Customer();
        localCustomer.setLabel(InvoiceUtils.formatDate(this, localCursor.getString(localCursor.getColumnIndexOrThrow("inv_date")), i));
        // In this report, count holds the invoice number, so the total row below gets -1 rather
        // than a sum.
        localCustomer.setCount(localCursor.getInt(localCursor.getColumnIndexOrThrow("inv_no")));
        String str = localCursor.getString(localCursor.getColumnIndexOrThrow("client_name"));
        if (str == null)
          str = getString(droid.apps.invoice.invoicemaker.R.string.no_client);
        localCustomer.setName(str);
        if (this.reportType == 5)
        {
          localCustomer.setTotal(localCursor.getFloat(localCursor.getColumnIndexOrThrow("inv_total")));
          localCustomer.setBalance(localCursor.getFloat(localCursor.getColumnIndexOrThrow("inv_balance")));
          localCustomer.setPaid(localCustomer.getTotal() - localCustomer.getBalance());
          f1 += localCustomer.getPaid();
          f2 += localCustomer.getBalance();
        }
        else if (this.reportType == 8)
        {
          // Type 8 rows are payments: total is the paid amount, while paid and balance are left
          // unset, so f1 and f2 stay 0 for this type.
          localCustomer.setTotal(localCursor.getFloat(localCursor.getColumnIndexOrThrow("paid_partial_amt")));
          localCustomer.setNotes(localCursor.getString(localCursor.getColumnIndexOrThrow("paid_notes")));
          localCustomer.setPaidDate(InvoiceUtils.formatDate(this, localCursor.getString(localCursor.getColumnIndexOrThrow("paid_date")), i));
        }
        f3 += localCustomer.getTotal();
        this.rows.add(localCustomer);
      }
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      Customer localCustomer = new Customer();
      localCustomer.setName("");
      localCustomer.setLabel("");
      localCustomer.setCount(-1);
      localCustomer.setNotes("");
      localCustomer.setPaidDate("");
      localCustomer.setTotal(f3);
      localCustomer.setBalance(f2);
      localCustomer.setPaid(f1);
      this.rows.add(localCustomer);
    }
    if (localCursor != null)
      localCursor.close();
  }

  private void buildAgingReport()
  {
    Cursor localCursor = db.getUnpaidInvoices();
    // -11 is only a starting value, so the first cursor row opens a group as long as no client_id
    // equals it. j counts groups, so the first id change emits nothing.
    int i = -11;
    int j = 0;
    String str = null;
    float f1 = 0.0F;
    float f2 = 0.0F;
    float f3 = 0.0F;
    float f4 = 0.0F;
    float f5 = 0.0F;
    float f6 = 0.0F;
    float f7 = 0.0F;
    float f10 = 0.0F;
    float f11 = 0.0F;
    float f12 = 0.0F;
    float f13 = 0.0F;
    if ((localCursor != null) && (localCursor.getCount() > 0))
    {
      while (localCursor.moveToNext())
      {
        // Rows must arrive grouped by client_id. A client's rows are summed until the id changes,
        // and then they are flushed as one row. A client that appears in two separate runs yields
        // two rows.
        int k = localCursor.getInt(localCursor.getColumnIndexOrThrow("client_id"));
        // A new client starts: emit the previous client's buckets
        if (i != k)
        {
          if (j != 0)
          {
            // The buckets reuse Customer fields: paid holds the not-yet-due amount and balance
            // holds 1–30 days, followed by 31–60, 61–90, over 90, and their sum as total. The
            // grand totals keep the same order in f11, f12, f13, f6, f7 and f10.
            addRow(str, f1, f2, f3, f4, f5, f1 + f2 + f3 + f4 + f5);
            f10 += f1 + f2 + f3 + f4 + f5;
            f11 += f1;
            f12 += f2;
            f13 += f3;
            f6 += f4;
            f7 += f5;
            f1 = 0.0F;
            f2 = 0.0F;
            f3 = 0.0F;
            f5 = 0.0F;
            f4 = 0.0F;
          }
          j++;
          i = k;
        }
        int m = daysSince(localCursor.getString(localCursor.getColumnIndexOrThrow("inv_due_date")));
        // Buckets by days past due: not yet due or due today (m <= 0), 1–30, 31–60, 61–90, over
        // 90. For example, an invoice due 45 days ago adds to f3.
        if (m <= 0)
          f1 += localCursor.getFloat(localCursor.getColumnIndexOrThrow("inv_balance"));
        else if ((m >= 1) && (m <= 30))
          f2 += localCursor.getFloat(localCursor.getColumnIndexOrThrow("inv_balance"));
        else if ((m >= 31) && (m <= 60))
          f3 += localCursor.getFloat(localCursor.getColumnIndexOrThrow("inv_balance"));
        else if ((m >= 61) && (m <= 90))
          f4 += localCursor.getFloat(localCursor.getColumnIndexOrThrow("inv_balance"));
        else if (m > 90)
          f5 += localCursor.getFloat(localCursor.getColumnIndexOrThrow("inv_balance"));
        // The name is read after the buckets are filled. When the next client's first row arrives,
        // str still holds the previous client's name for the flush.
        str = localCursor.getString(localCursor.getColumnIndexOrThrow("client_name"));
      }
      // Flush for the last client, since no id change follows it.
      addRow(str, f1, f2, f3, f4, f5, f1 + f2 + f3 + f4 + f5);
      f10 += f1 + f2 + f3 + f4 + f5;
      f11 += f1;
      f12 += f2;
      f13 += f3;
      f6 += f4;
      f7 += f5;
    }
    if (localCursor != null)
      localCursor.close();
    if ((this.rows != null) && (this.rows.size() > 0))
    {
      this.labels = new String[this.rows.size()];
      this.values = new double[this.rows.size()];
      this.colors = new int[this.rows.size()];
      this.percents = new int[this.rows.size()];
      for (int n = 0; n < this.rows.size(); n++)
      {
        this.labels[n] = ((Customer)this.rows.get(n)).getName();
        this.values[n] = ((Customer)this.rows.get(n)).getTotal();
        this.colors[n] = randomColor();
        // If every total is 0, f10 is 0 and the float division gives NaN, which Math.round turns
        // into 0.
        this.percents[n] = Math.round(((Customer)this.rows.get(n)).getTotal() * 100.0F / f10);
      }
      // The grand total row is appended after the chart arrays are filled, so the chart and legend
      // leave it out. Its name "" is kept, since addRow only replaces null.
      addRow("", f11, f12, f13, f6, f7, f10);
    }
  }

  private void drawChart()
  {
    // The legend is emptied even when the graph is hidden, so a stale legend never remains.
    if (this.legendLayout != null)
      this.legendLayout.removeAllViews();
    if (!this.showingGraph)
      return;
    // Types 0, 1, 2 and 6 are time series and get a bar chart. The others get a pie chart with a
    // text legend.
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
      this.legendScroll.setVisibility(0);
      for (int i = 0; i < this.labels.length; i++)
      {
        TextView localTextView = new TextView(this);
        // percents must be at least as long as labels. Only the category and aging builders fill
        // it, together with colors.
        localTextView.setText("\u2022 " + this.labels[i] + " " + InvoiceUtils.formatCurrency((float)this.values[i]) + " (" + this.percents[i] + "%)");
        localTextView.setTextColor(this.colors[i]);
        this.legendLayout.addView(localTextView);
      }
      this.graphLayout.addView(new ChartBuilder().buildPieChart(this, this.labels, this.values, this.colors));
    }
  }

  private int randomColor()
  {
    Random localRandom = new Random();
    // Each channel is 50–149, so colors stay mid-to-dark and never come near white or black.
    return Color.rgb(50 + localRandom.nextInt(100), 50 + localRandom.nextInt(100), 50 + localRandom.nextInt(100));
  }

  private void saveReportFile()
  {
    File localFile = new File(this.reportDir, this.fileName);
    try
    {
      // createNewFile leaves an existing file in place, and FileWriter without append mode then
      // overwrites it, so saving the same report again replaces the old file. If reportDir is
      // missing this throws; the error is only printed and the email step still runs.
      localFile.createNewFile();
      FileWriter localFileWriter = new FileWriter(localFile);
      localFileWriter.append(this.reportHtml);
      localFileWriter.flush();
      localFileWriter.close();
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }

  public Uri getFileUri(String paramString, File paramFile)
  {
    Uri localObject1 = null;
    try
    {
      if (Build.VERSION.SDK_INT >= 24)
      {
        Uri localObject2 = FileProvider.getUriForFile(this, paramString + ".provider", paramFile);
        localObject1 = localObject2;
      }
      else
      {
        localObject1 = Uri.fromFile(paramFile);
      }
    }
    catch (NullPointerException localNullPointerException)
    {
    }
    return localObject1;
  }

  @Override
  public void onBackPressed()
  {
    try
    {
      // Shows the interstitial when it is ready; the back press is handled by super afterwards
      // either way.
      if (interstitialAd.isLoaded())
        interstitialAd.show();
    }
    catch (Exception localException)
    {
    }
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.imreport);
    try
    {
      AdRequest localAdRequest = new AdRequest.Builder().build();
      AdView localAdView = (AdView)findViewById(R.id.adView);
      localAdView.loadAd(localAdRequest);
    }
    catch (Exception localException)
    {
    }
    loadAd();
    if (db == null)
      db = new InvoiceDatabase(this);
    db.open();
    InvoiceUtils.prefs = getSharedPreferences("myPref", 0);
    this.dateFormat = InvoiceUtils.prefs.getInt("DateFormat", 0);
    this.graphLayout = ((RelativeLayout)findViewById(R.id.graphView));
    this.graphLayout.setVisibility(8);
    this.legendLayout = ((LinearLayout)findViewById(R.id.donutLegendLay));
    this.legendScroll = ((ScrollView)findViewById(R.id.donutLegendScroll));
    this.monthNames = getResources().getStringArray(R.array.monthStr);
    this.rows = new ArrayList<>();
    String[] arrayOfString = getResources().getStringArray(R.array.reports_array);
    this.reportType = getIntent().getIntExtra("SELECTED_REPORT", 0);
    getSupportActionBar().setTitle(arrayOfString[this.reportType]);
    this.webView = ((WebView)findViewById(R.id.webview));
    this.webView.getSettings().setBuiltInZoomControls(true);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setLoadWithOverviewMode(true);
    this.webView.getSettings().setUseWideViewPort(true);
    this.webView.setWebViewClient(new ReportWebViewClient());
    this.columnName = getIntent().getStringExtra("COLUMN_STRING");
    // execute() runs onPreExecute at once on this thread, before the fields below are assigned;
    // that is why onPreExecute fills calendar, yearText, startDate and endDate when they are null.
    // rows, monthNames, dateFormat and InvoiceUtils.prefs must already be set here, because the
    // background step reads them. yearLayout and timeLayout are assigned further down, which is
    // early enough: onPostExecute is posted to this thread and cannot run until onCreate returns.
    new ReportLoaderTask().execute(new String[] { this.columnName });
    this.startDateBtn = ((Button)findViewById(R.id.startDateBtn));
    this.startDateBtn.setOnClickListener(new StartDateListener());
    this.endDateBtn = ((Button)findViewById(R.id.endDateBtn));
    this.endDateBtn.setOnClickListener(new EndDateListener());
    this.calendar = Calendar.getInstance();
    this.yearText = ("" + this.calendar.get(1));
    this.startDate = (this.yearText + "0101");
    this.endDate = (this.yearText + "1231");
    setStartDateText(this.startDate);
    setEndDateText(this.endDate);
    this.yearView = ((TextView)findViewById(R.id.yearTV));
    Button localButton = (Button)findViewById(R.id.showBtn);
    localButton.setOnClickListener(new ShowReportListener());
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.nextBtn);
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.prevBtn);
    localImageButton4.setOnClickListener(new PrevYearListener());
    localImageButton3.setOnClickListener(new NextYearListener());
    // A shift of 0 only fills yearView with the current year.
    shiftYear(0);
    this.timeLayout = ((RelativeLayout)findViewById(R.id.timeLay));
    this.yearLayout = ((RelativeLayout)findViewById(R.id.yearLay));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.save_cancel_menu, paramMenu);
    // Types 5 and 8 are lists without a chart, so the graph toggle is hidden. The cancel and save
    // items are reused as the graph toggle and the email action.
    if ((this.reportType == 5) || (this.reportType == 8))
      paramMenu.findItem(R.id.cancelBtn).setVisible(false);
    else
      paramMenu.findItem(R.id.cancelBtn).setIcon(R.drawable.ic_action_report).setTitle(getString(R.string.graph));
    paramMenu.findItem(R.id.saveBtn).setIcon(R.drawable.ic_action_email).setTitle(getString(R.string.report_send_to_mail));
    return super.onCreateOptionsMenu(paramMenu);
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
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    case R.id.cancelBtn:
      // Toggle between the HTML table and the chart
      if (this.showingGraph)
      {
        this.showingGraph = false;
        this.webView.setVisibility(0);
        this.graphLayout.setVisibility(8);
      }
      else
      {
        this.showingGraph = true;
        this.webView.setVisibility(8);
        this.graphLayout.setVisibility(0);
      }
      this.legendScroll.setVisibility(8);
      drawChart();
      break;
    case R.id.saveBtn:
      new EmailTask().execute(new Void[0]);
      break;
    default:
      return super.onOptionsItemSelected(paramMenuItem);
    }
    return true;
  }

  // Builds the rows for the selected report and renders them to HTML.
  class ReportLoaderTask extends AsyncTask
  {
    String[] categories;
    private ProgressDialog progressDialog;

    protected String loadReport(String[] paramArrayOfString)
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
          // Range reports put both formatted dates into the name, and the whole name is sanitized
          // so any separators in it become _.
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
        // Holds the background step for one second, so the progress dialog stays up at least that
        // long.
        Thread.sleep(1000L);
        // Without a column string, categories stays null and is passed to the builder as it is.
        if (paramArrayOfString[0] != null)
          this.categories = paramArrayOfString[0].split(",");
        ItemTableHtmlBuilder localItemTableHtmlBuilder = new ItemTableHtmlBuilder(IMReportViewActivity.this, IMReportViewActivity.this.rows, this.categories, IMReportViewActivity.this.reportType);
        IMReportViewActivity.this.reportHtml = localItemTableHtmlBuilder.toHtml();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      return null;
    }

    protected void onReportLoaded(String paramString)
    {
      if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
      {
        this.progressDialog.dismiss();
        this.progressDialog = null;
      }
      // Year reports show the year bar and range reports show the date bar. Cases 3–9 fall through
      // to 0 and 4, which show neither.
      switch (IMReportViewActivity.this.reportType)
      {
      case 1:
      case 2:
      case 6:
        IMReportViewActivity.this.yearLayout.setVisibility(0);
        break;
      case 3:
      case 5:
      case 7:
      case 8:
      case 9:
        IMReportViewActivity.this.timeLayout.setVisibility(0);
      case 0:
      case 4:
      }
      IMReportViewActivity.this.drawChart();
      IMReportViewActivity.this.webView.loadDataWithBaseURL(null, IMReportViewActivity.this.reportHtml, "text/HTML", "UTF-8", null);
      // loadingWebView is non-null from here until onPageFinished clears it.
      IMReportViewActivity.this.loadingWebView = IMReportViewActivity.this.webView;
    }

    protected void onProgress(String[] paramArrayOfString)
    {
    }

    @Override
    protected Object doInBackground(Object[] paramArrayOfObject)
    {
      return loadReport((String[])paramArrayOfObject);
    }

    @Override
    protected void onPostExecute(Object paramObject)
    {
      onReportLoaded((String)paramObject);
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      this.progressDialog = ProgressDialog.show(IMReportViewActivity.this, "", IMReportViewActivity.this.getString(R.string.loading) + "....", true);
      this.progressDialog.setCancelable(true);
      // rows is cleared before each load because every builder appends to it.
      if (IMReportViewActivity.this.rows != null)
        IMReportViewActivity.this.rows.clear();
      // The builders fill the chart arrays only when they find rows, so an empty report draws no
      // chart instead of the previous one.
      IMReportViewActivity.this.labels = null;
      IMReportViewActivity.this.values = null;
      if (IMReportViewActivity.this.graphLayout != null)
        IMReportViewActivity.this.graphLayout.removeAllViews();
      if (IMReportViewActivity.this.calendar == null)
        IMReportViewActivity.this.calendar = Calendar.getInstance();
      if (IMReportViewActivity.this.yearText == null)
        IMReportViewActivity.this.yearText = ("" + IMReportViewActivity.this.calendar.get(1));
      if (IMReportViewActivity.this.startDate == null)
        IMReportViewActivity.this.startDate = (IMReportViewActivity.this.yearText + "01" + "01");
      if (IMReportViewActivity.this.endDate == null)
        IMReportViewActivity.this.endDate = (IMReportViewActivity.this.yearText + "12" + "31");
    }

    @Override
    protected void onProgressUpdate(Object[] paramArrayOfObject)
    {
      onProgress((String[])paramArrayOfObject);
    }
  }

  class EmailTask extends AsyncTask
  {
    private ProgressDialog progressDialog;

    EmailTask()
    {
    }

    protected Void saveInBackground(Void[] paramArrayOfVoid)
    {
      IMReportViewActivity.this.saveReportFile();
      return null;
    }

    protected void onSaved(Void paramVoid)
    {
      if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
      {
        this.progressDialog.dismiss();
        this.progressDialog = null;
      }
      // Same path that saveReportFile builds with new File(reportDir, fileName).
      IMReportViewActivity.this.sendEmail(new File(IMReportViewActivity.this.reportDir + File.separator + IMReportViewActivity.this.fileName));
    }

    @Override
    protected Object doInBackground(Object[] paramArrayOfObject)
    {
      return saveInBackground((Void[])paramArrayOfObject);
    }

    @Override
    protected void onPostExecute(Object paramObject)
    {
      onSaved((Void)paramObject);
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      this.progressDialog = ProgressDialog.show(IMReportViewActivity.this, "", IMReportViewActivity.this.getString(R.string.loading) + "...", true);
      this.progressDialog.setCancelable(true);
    }
  }

  class NextYearListener
    implements View.OnClickListener
  {
    NextYearListener()
    {
    }

    @Override
    public void onClick(View paramView)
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
    public void onClick(View paramView)
    {
      IMReportViewActivity.this.shiftYear(-1);
      new ReportLoaderTask().execute(new String[] { IMReportViewActivity.this.columnName });
    }
  }

  class ShowReportListener
    implements View.OnClickListener
  {
    ShowReportListener()
    {
    }

    @Override
    public void onClick(View paramView)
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
    public void onClick(View paramView)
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
    public void onClick(View paramView)
    {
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
    public boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
    {
      // Returning false lets the WebView load any link itself.
      return false;
    }

    @Override
    public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
    {
    }

    @Override
    public void onPageFinished(WebView paramWebView, String paramString)
    {
      super.onPageFinished(paramWebView, paramString);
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
    public void onDateSet(DatePicker paramDatePicker, int paramInt1, int paramInt2, int paramInt3)
    {
      // Stored as yyyyMMdd
      String str = String.valueOf(paramInt1) + InvoiceUtils.twoDigits(paramInt2 + 1) + InvoiceUtils.twoDigits(paramInt3);
      if (IMReportViewActivity.this.pickingStart)
      {
        IMReportViewActivity.this.startDate = str;
        IMReportViewActivity.this.setStartDateText(IMReportViewActivity.this.startDate);
      }
      else
      {
        IMReportViewActivity.this.endDate = str;
        IMReportViewActivity.this.setEndDateText(IMReportViewActivity.this.endDate);
      }
    }
  }
}
