/*
 * Shows a month grid of days with per-day totals read from InvoiceDatabase, and below it a list of
 * records for one tapped day. The spinner picks one of three modes (payments due, payments
 * received, invoices and sales). changeMonth moves the shared Calendar and resets the day
 * counters, and renderCalendar must follow it to redraw the 42 cells and the month total. Tapping
 * a day highlights its cell and starts a LoadRecordsTask, which fills items off the UI thread and
 * then calls showInvoices or showPaid to build rows that open an invoice or payment screen.
 * onResume redraws the month and reloads the list for selectedDate, and onDestroyView closes the
 * database opened in onCreateView.
 */
package droid.apps.invoice.invoicemaker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.dataholder.Statistic;
import droid.apps.invoice.invoicemaker.dataholder.Transaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;

public class InvoiceCalendarFragment extends android.support.v4.app.Fragment {
    /**
     * Opened in onCreateView and closed in onDestroyView; every query in this class, including
     * those run from LoadRecordsTask's background thread, goes through it.
     */
    InvoiceDatabase db;
    View rootView;
    TextView dateText;
    /**
     * The month being shown. After changeMonth it always sits on day 1 of that month, so its YEAR
     * and MONTH build the cell keys and its DAY_OF_WEEK places the first day.
     */
    Calendar addSummary;
    /**
     * startWeekday is Calendar's DAY_OF_WEEK of the 1st (1 for Sunday up to 7), daysInMonth its
     * length, and firstDay the preferred first column as an index into the week-name arrays.
     * dayNumber is the next day number renderCalendar will place; changeMonth sets it back to 1.
     */
    int todayYear, todayMonth, todayDay, startWeekday, dayNumber = 1, daysInMonth, firstDay;
    String[] shortWeekNames, fullWeekNames;
    RelativeLayout titleLayout;
    LinearLayout dayNamesRow, expenseRow;
    /**
     * Sum of the per-day amounts drawn by the last renderCalendar, shown in the total label.
     */
    float totalAmount;
    TableLayout calendarTable;
    /**
     * yyyyMMdd key of the day whose records are listed; starts as today and is replaced by each
     * tapped cell's tag, so onResume reloads the same day.
     */
    String selectedDate;
    Spinner typeSpinner;
    /**
     * mode equals the spinner position: 0 payments due, 1 payments received, 2 invoices and sales,
     * matching the order of modeArr in onCreateView. dateFormat is the stored format index passed
     * to InvoiceUtils.formatDate.
     */
    int mode, dateFormat;
    /**
     * Set by renderCalendar when it reaches the cell of the 1st; until then cells are left blank,
     * and once dayNumber passes daysInMonth the rest are blank too.
     */
    boolean monthStarted = false;
    /**
     * Records for the listed day. Only the UI-thread methods of LoadRecordsTask change it; the
     * background step fills the task's own list instead.
     */
    private ArrayList<Transaction> items;
    /**
     * The latest load. An earlier one, or one whose mode has since changed, adds and draws nothing.
     */
    LoadRecordsTask loadTask;

    /**
     * Header labels in column order; fillWeekNames writes a day name into each one.
     */
    private int[] dayIds = {
            R.id.day0, R.id.day1,
            R.id.day2, R.id.day3,
            R.id.day4, R.id.day5,
            R.id.day6};

    /**
     * Six weeks of seven cells, enough for any month: a 31-day month whose 1st falls in the last
     * column still ends in the sixth row.
     */
    private Integer[][] cellIds = {
            {R.id.r11, R.id.r12, R.id.r13, R.id.r14, R.id.r15, R.id.r16, R.id.r17},
            {R.id.r21, R.id.r22, R.id.r23, R.id.r24, R.id.r25, R.id.r26, R.id.r27},
            {R.id.r31, R.id.r32, R.id.r33, R.id.r34, R.id.r35, R.id.r36, R.id.r37},
            {R.id.r41, R.id.r42, R.id.r43, R.id.r44, R.id.r45, R.id.r46, R.id.r47},
            {R.id.r51, R.id.r52, R.id.r53, R.id.r54, R.id.r55, R.id.r56, R.id.r57},
            {R.id.r61, R.id.r62, R.id.r63, R.id.r64, R.id.r65, R.id.r66, R.id.r67},
    };

    /**
     * count and amount hold one day's sales summary from loadDaySummary and are read right after
     * that call; totalCount adds up the counts over the month in mode 2.
     */
    int count = 0, totalCount = 0;
    float amount = 0;
    /**
     * Id of the cell last highlighted by a tap; 0 means none yet, so there is nothing to restore
     * on the first tap.
     */
    private int selectedCellId = 0;

    /**
     * One listener shared by every day cell; it tells cells apart by view id and by the yyyyMMdd
     * tag renderCalendar sets.
     */
    private View.OnClickListener cellClickListener = new DayClickListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.imcalender_view, container, false);
        // The shared preferences are stored in a static field of InvoiceUtils, so later reads here
        // (date format, first weekday, photo setting) depend on this assignment happening first.
        InvoiceUtils.prefs = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
        db = new InvoiceDatabase(getActivity());
        // Each new view opens its own connection; onDestroyView closes it, so the database is
        // usable only while the view exists.
        db.open();
        dateFormat = InvoiceUtils.prefs.getInt("DateFormat", 0);
        fullWeekNames = getResources().getStringArray(R.array.weekFullStr);
        // The order of these three labels fixes the meaning of mode: a spinner position is used
        // directly as the mode value.
        String[] modeArr = {getActivity().getResources().getString(R.string.payments_due), getActivity().getResources().getString(R.string.payments_received), getActivity().getResources().getString(R.string.invoices_and_sales)};
        typeSpinner = (Spinner) rootView.findViewById(R.id.paymentSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, modeArr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new ModeSelectListener());
        // Starts on today; changeMonth(0) in onResume later moves it to day 1 of the same month.
        addSummary = Calendar.getInstance();
        todayYear = addSummary.get(Calendar.YEAR);
        todayMonth = addSummary.get(Calendar.MONTH);
        todayDay = addSummary.get(Calendar.DAY_OF_MONTH);
        shortWeekNames = getResources().getStringArray(R.array.weekStr);
        dateText = (TextView) rootView.findViewById(R.id.currDate);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.title);
        dayNamesRow = (LinearLayout) rootView.findViewById(R.id.day_names);
        calendarTable = (TableLayout) rootView.findViewById(R.id.calendar_view);
        expenseRow = (LinearLayout) rootView.findViewById(R.id.exp_row);
        items = new ArrayList<Transaction>();
        ImageButton prevBtn = (ImageButton) rootView.findViewById(R.id.prevBtn);
        prevBtn.setOnClickListener(new PrevMonthListener());
        ImageButton nextBtn = (ImageButton) rootView.findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new NextMonthListener());
        // With this, the first onResume lists today's records and puts today's full date in the
        // header.
        selectedDate = InvoiceUtils.todayKey();
        return rootView;
    }

    class ModeSelectListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The spinner reports position 0 when first attached; mode already starts at 0, so
            // that call does nothing and the first render happens in onResume().
            if (mode != pos) {
                mode = pos;
                if (expenseRow != null) {
                    expenseRow.removeAllViews();
                }
                if (items != null) {
                    items.clear();
                }
                loadTask = null;
                // changeMonth(0) resets the counters renderCalendar needs without moving the
                // month. The day list is emptied here and stays empty until a day is tapped or
                // onResume() loads it again.
                changeMonth(0);
                renderCalendar();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private void fillWeekNames() {
        int firstWeekDay = 0;
        String[] dayNames = getResources().getStringArray(R.array.weekStr);
        TextView label = null;
        // rotate the week-day labels so that the row starts with the configured first day of the week
        for (int i = 0; i < 7; i++) {
            // Writes the names from dayNames[firstDay] to the end of the array into the first
            // columns and counts how many it placed. Example: firstDay 2 fills columns 0 to 4 with
            // names 2 to 6, leaving firstWeekDay at 5.
            if ((firstDay + i) < 7) {
                label = (TextView) rootView.findViewById(dayIds[i]);
                label.setText("" + dayNames[firstDay + i]);
                label.setTextSize(14);
                firstWeekDay++;
            }
        }// for i

        // Wraps the remaining names into the last columns: with firstDay 2, names 0 and 1 go to
        // columns 5 and 6. With firstDay 0 this loop does nothing, since the first loop already
        // filled all seven.
        for (int j = 0; j < firstDay; j++) {
            label = (TextView) rootView.findViewById(dayIds[j + firstWeekDay]);
            label.setText("" + dayNames[j]);
            label.setTextSize(14);
        }// for j
    }// fillweeknames

    class DayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // Undo the previous highlight: today's cell gets its today background back and any
            // other cell turns white, so at most one cell shows the selection colour.
            if (selectedCellId != 0) {
                RelativeLayout prevSelected = (RelativeLayout) rootView.findViewById(selectedCellId);
                String contentDt = (String) prevSelected.getTag();
                if (contentDt.equals(InvoiceUtils.todayKey())) {
                    prevSelected.setBackgroundResource(R.drawable.curr_date_bg);
                } else prevSelected.setBackgroundColor(Color.WHITE);

            }
            RelativeLayout cellSelected = (RelativeLayout) rootView.findViewById(view.getId());
            cellSelected.setBackgroundResource(R.drawable.selected_date_color);
            selectedCellId = view.getId();
            if (dateText != null) {
                String key = (String) cellSelected.getTag();
                Calendar cal = Calendar.getInstance();
                // The tag is yyyyMMdd: characters 0 to 3 are the year, 4 and 5 the month (Calendar
                // counts months from 0, hence the minus one) and the rest the day. The rebuilt
                // date only serves to look up the weekday name.
                cal.set(Integer.parseInt(key.substring(0, 4)), Integer.parseInt(key.substring(4, 6)) - 1, Integer.parseInt(key.substring(6)));
                // DAY_OF_WEEK runs from 1 for Sunday, so subtracting one indexes fullWeekNames
                // from a Sunday first entry.
                dateText.setText(fullWeekNames[cal.get(Calendar.DAY_OF_WEEK) - 1] + ", " + InvoiceUtils.formatDate(getActivity(), key, dateFormat));
            }
            (loadTask = new LoadRecordsTask()).execute((String) cellSelected.getTag());
            // Stored so that onResume, after returning from an opened record, reloads this same
            // day.
            selectedDate = (String) cellSelected.getTag();
        }
    }

    class PrevMonthListener implements View.OnClickListener {
        public void onClick(View view) {
            changeMonth(-1);
            renderCalendar();
        }
    }

    class NextMonthListener implements View.OnClickListener {
        public void onClick(View view) {
            changeMonth(1);
            renderCalendar();
        }
    }

    private void renderCalendar() {
        TextView amtText, dayNumberText;
        // Totals start from zero on every render, so the label shows only the month now on screen.
        totalCount = 0;
        totalAmount = 0;
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = 2;
        RelativeLayout.LayoutParams params;
        // This local hides the field of the same name, so drawing a month never changes the day
        // whose records are listed.
        String selectedDate;
        RelativeLayout cellView;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                // Built before knowing whether this cell gets a day. Month and day are padded to
                // two digits, so month index 2 and dayNumber 5 give the parts 03 and 05 after the
                // year.
                selectedDate = "" + addSummary.get(Calendar.YEAR) + InvoiceUtils.twoDigits(addSummary.get(Calendar.MONTH) + 1) + InvoiceUtils.twoDigits(dayNumber);
                cellView = (RelativeLayout) rootView.findViewById(cellIds[i][j]);
                // Every cell is reset first, so cells outside the month end up blank, white and
                // without a listener and cannot be tapped.
                cellView.setOnClickListener(null);
                cellView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                cellView.removeAllViews();
                // Column of the 1st relative to the chosen first weekday, wrapped into 0 to 6.
                // Example: the 1st on a Wednesday (startWeekday 4) with firstDay 1 gives 4 - 1 - 1
                // = 2; with firstDay 5 it gives -2, and adding 7 makes column 5.
                int currentWeekDay = startWeekday - 1 - firstDay;
                if (currentWeekDay < 0) {
                    currentWeekDay = 7 + currentWeekDay;
                }
                // Only the first row can hold the 1st; reaching it turns monthStarted on, and the
                // next branch then numbers every following cell until dayNumber passes
                // daysInMonth.
                if (i == 0 && j == currentWeekDay) {
                    dayNumberText = new TextView(getActivity());
                    dayNumberText.setText("" + dayNumber);
                    // The id only has to be unique within this cell's RelativeLayout, since the
                    // BELOW rule below refers to a sibling in the same cell.
                    dayNumberText.setId((int) System.currentTimeMillis());
                    dayNumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    dayNumberText.setTextColor(Color.GRAY);
                    dayNumberText.setLayoutParams(tvParams);
                    cellView.addView(dayNumberText);
                    cellView.setTag(selectedDate);
                    cellView.setOnClickListener(cellClickListener);
                    dayNumber++;
                    monthStarted = true;
                    // todayKey uses the same yyyyMMdd form, so plain string equality finds today's
                    // cell and gives it its own background.
                    if (!InvoiceUtils.todayKey().equals(selectedDate)) {
                        cellView.setBackgroundColor(Color.WHITE);
                    } else cellView.setBackgroundResource(R.drawable.curr_date_bg);
                } else if ((dayNumber <= daysInMonth) && monthStarted) {
                    dayNumberText = new TextView(getActivity());
                    dayNumberText.setText("" + dayNumber);
                    dayNumberText.setId((int) System.currentTimeMillis());
                    dayNumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    dayNumberText.setTextColor(Color.GRAY);
                    dayNumberText.setLayoutParams(tvParams);
                    cellView.addView(dayNumberText);
                    cellView.setTag(selectedDate);
                    cellView.setOnClickListener(cellClickListener);
                    dayNumber++;
                    if (!InvoiceUtils.todayKey().equals(selectedDate)) {
                        cellView.setBackgroundColor(Color.WHITE);
                    } else cellView.setBackgroundResource(R.drawable.curr_date_bg);
                } else {
                    // Blank cells skip the per-day query and add nothing to the totals.
                    continue;
                }
                // Modes 0 and 1 read one amount per day from column 0 of a total query and place
                // it under the day number, red for due and green for received. A day with no row
                // shows only its number.
                if (mode == 0 || mode == 1) {
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.BELOW, dayNumberText.getId());
                    Cursor cursor = null;
                    if (mode == 0) {
                        // One query per day cell on the UI thread, so a month costs up to 31
                        // queries here.
                        cursor = db.queryDueTotal(selectedDate);
                    } else if (mode == 1) {
                        cursor = db.queryReceivedTotal(selectedDate);
                    }
                    if ((cursor != null) && (cursor.getCount() > 0)) {
                        cursor.moveToFirst();
                        float val = cursor.getFloat(0);
                        totalAmount += val;
                        amtText = new TextView(getActivity());
                        amtText.setSingleLine(true);
                        amtText.setText("" +InvoiceUtils.formatCurrency(val));
                        amtText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                        amtText.setTextColor((mode == 0) ? Color.RED : Color.parseColor("#148C14"));
                        cellView.addView(amtText, params);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    // Sets the count and amount fields for this day; both are read straight away,
                    // before the next cell overwrites them.
                    loadDaySummary(selectedDate);
                    LinearLayout amtDetails = new LinearLayout(getActivity());
                    amtDetails.setOrientation(LinearLayout.VERTICAL);
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Mode 2 pins a vertical stack to the bottom of the cell: the record count in
                    // bold orange, then the amount in blue, each shown only when above zero.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    if (count > 0) {
                        TextView invoiceAmount = new TextView(getActivity());
                        invoiceAmount.setText("" + count);
                        invoiceAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        invoiceAmount.setTextColor(Color.parseColor("#E59400"));
                        invoiceAmount.setTypeface(null, Typeface.BOLD);
                        invoiceAmount.setSingleLine(true);
                        amtDetails.addView(invoiceAmount);
                        totalCount += count;
                    }
                    if (amount > 0) {
                        TextView formattedAmount = new TextView(getActivity());
                        formattedAmount.setText("" + InvoiceUtils.formatCurrency(amount));
                        formattedAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                        formattedAmount.setTextColor(Color.parseColor("#3B78E7"));
                        formattedAmount.setSingleLine(true);
                        amtDetails.addView(formattedAmount);
                        totalAmount += amount;
                    }
                    cellView.addView(amtDetails, params);
                }
            }
        }
        TextView tvTotal = (TextView) rootView.findViewById(R.id.totalTV);
        // Mode 2 also shows the month's record count in brackets before the amount; the other
        // modes show the amount alone.
        tvTotal.setText((mode == 2) ? (getString(R.string.total)) + ": " + "(" + totalCount + ")" + " " + InvoiceUtils.formatCurrency(totalAmount) : (getString(R.string.total)) + ": " + InvoiceUtils.formatCurrency(totalAmount));
    }

    /**
     * Builds one row per record in items inside expenseRow, each followed by a one-pixel grey
     * divider. Used for modes 0 and 2, and assumes onPreExecute has already emptied expenseRow.
     */
    private void showInvoices() {
        ImageView clientImg;
        TextView tvProduct, tvNote, tvUnitCost;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < items.size(); i++) {
            final View row = inflater.inflate(R.layout.improduct_row, expenseRow, false);
            // The photo setting defaults to 1, so photos show unless it was stored as something
            // else. A record with no image path keeps the view visible but without a bitmap.
            if (InvoiceUtils.prefs.getInt("is_show_client_photo", 1) == 1) {
                clientImg = (ImageView) row.findViewById(R.id.clientImg);
                clientImg.setVisibility(View.VISIBLE);
                String img = items.get(i).getReference();
                if (img != null && !img.equals("")) {
                    try {
                        // The stored path is turned into a uri by getFileUri and decoded at the
                        // icon size for the screen density; a missing file only prints the stack
                        // trace, and the row shows without a photo.
                        Bitmap bmp = InvoiceUtils.decodeSampledBitmap(getActivity(), getFileUri(getActivity().getApplicationContext().getPackageName(), new File(img)), InvoiceUtils.iconSizeForDensity(getActivity()));
                        clientImg.setImageBitmap(bmp);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            tvProduct = (TextView) row.findViewById(R.id.productTxt);
            tvProduct.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvProduct.setTextColor(Color.DKGRAY);
            tvProduct.setTypeface(null, Typeface.BOLD);
            tvProduct.setText(items.get(i).getCustomerName());
            tvNote = (TextView) row.findViewById(R.id.productNoteTxt);
            tvNote.setVisibility(View.VISIBLE);
            tvNote.setTypeface(null, Typeface.BOLD);
            tvNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Prefix and number are joined with no separator, so prefix "INV" and number 12 read
            // as INV12.
            tvNote.setText(items.get(i).getTitle() + items.get(i).getStatus());
            String note = items.get(i).getMemo();
            if (note != null && !note.equals("")) {
                TextView tvNormalNote = (TextView) row.findViewById(R.id.noteTxt);
                tvNormalNote.setVisibility(View.VISIBLE);
                tvNormalNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvNormalNote.setText(note);
            }
            tvUnitCost = (TextView) row.findViewById(R.id.unitCostTxt);
            tvUnitCost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvUnitCost.setTextColor(Color.RED);
            // In loadInvoices, paid holds inv_balance and discount holds inv_total, so mode 0
            // shows the balance still owed and mode 2 the invoice total.
            tvUnitCost.setText(InvoiceUtils.formatCurrency((mode == 0) ? items.get(i).getPaid() : items.get(i).getDiscount()));
            row.setTag(items.get(i));
            expenseRow.addView(row);
            View sep = new View(getActivity());
            RelativeLayout.LayoutParams divider = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            sep.setLayoutParams(divider);
            sep.setBackgroundColor(Color.LTGRAY);
            expenseRow.addView(sep);
            // The row's tag carries its own Transaction, so the listener reads the record of the
            // tapped row and not the last one the loop built.
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Transaction storedItem = (Transaction) (row.getTag());
                    Intent invoiceInt = new Intent();
                    // IS_UPDATE opens the invoice screen on this existing invoice. Each extra
                    // reads back the field that loadInvoices filled from the matching column, such
                    // as count for inv_id, month for the client id and year for the terms.
                    invoiceInt.putExtra("IS_UPDATE", true);
                    invoiceInt.putExtra("INVOICE_ID", storedItem.getCount());
                    invoiceInt.putExtra("INVOICE_NO", storedItem.getStatus());
                    invoiceInt.putExtra("INVOICE_PREFIX", storedItem.getTitle());
                    invoiceInt.putExtra("INVOICE_DATE", storedItem.getCode());
                    invoiceInt.putExtra("INVOICE_TERMS", storedItem.getYear());
                    invoiceInt.putExtra("INVOICE_NOTES", storedItem.getMemo());
                    invoiceInt.putExtra("INVOICE_CLIENT_ID", storedItem.getMonth());
                    invoiceInt.putExtra("INVOICE_CLIENT_NAME", storedItem.getCustomerName());
                    invoiceInt.putExtra("INVOICE_CLIENT_IMAGE", storedItem.getReference());
                    invoiceInt.putExtra("INVOICE_PO_NUMBER", storedItem.getLabel());
                    invoiceInt.putExtra("INVOICE_DISCOUNT_TYPE", storedItem.getDay());
                    invoiceInt.putExtra("INVOICE_DISCOUNT_VAL", storedItem.getTotal());
                    invoiceInt.putExtra("INVOICE_TAX_TYPE", storedItem.getSequence());
                    invoiceInt.putExtra("INVOICE_TAX_RATE", storedItem.getTax());
                    invoiceInt.putExtra("INVOICE_TAX_IS_INCLUSIVE", storedItem.getLineItems());
                    invoiceInt.putExtra("INVOICE_TOTAL", storedItem.getDiscount());
                    invoiceInt.putExtra("INVOICE_BALANCE", storedItem.getPaid());
                    invoiceInt.putExtra("INVOICE_IS_FULLY_PAID", storedItem.getIndex());
                    invoiceInt.putExtra("INVOICE_IS_SENT", storedItem.getType());
                    invoiceInt.putExtra("IS_INVOICE", storedItem.getLevel());
                    invoiceInt.setClass(getActivity(), IMAddInvoice.class);
                    startActivity(invoiceInt);
                }
            });
        }// for i
    }// showinvoice

    /**
     * Same row layout as showInvoices, but for payments loaded by loadPaid: the amount is the
     * partial amount paid, in green, and a Paid label with an icon appears only when paid_is_fully
     * is 1.
     */
    private void showPaid() {
        ImageView clientImg;
        TextView tvProduct, tvNote, tvUnitCost;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < items.size(); i++) {
            final View row = inflater.inflate(R.layout.improduct_row, expenseRow, false);
            if (InvoiceUtils.prefs.getInt("is_show_client_photo", 1) == 1) {
                clientImg = (ImageView) row.findViewById(R.id.clientImg);
                clientImg.setVisibility(View.VISIBLE);
                String img = items.get(i).getReference();
                if (img != null && !img.equals("")) {
                    try {
                        Bitmap bmp = InvoiceUtils.decodeSampledBitmap(getActivity(), getFileUri(getActivity().getApplicationContext().getPackageName(), new File(img)), InvoiceUtils.iconSizeForDensity(getActivity()));
                        clientImg.setImageBitmap(bmp);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            tvProduct = (TextView) row.findViewById(R.id.productTxt);
            tvProduct.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvProduct.setTextColor(Color.DKGRAY);
            tvProduct.setTypeface(null, Typeface.BOLD);
            tvProduct.setText(items.get(i).getCustomerName());
            tvNote = (TextView) row.findViewById(R.id.productNoteTxt);
            tvNote.setVisibility(View.VISIBLE);
            tvNote.setTypeface(null, Typeface.BOLD);
            tvNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvNote.setText(items.get(i).getTitle() + items.get(i).getStatus());
            String note = items.get(i).getMemo();
            if (note != null && !note.equals("")) {
                TextView tvNormalNote = (TextView) row.findViewById(R.id.noteTxt);
                tvNormalNote.setVisibility(View.VISIBLE);
                tvNormalNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvNormalNote.setText(note);
            }
            tvUnitCost = (TextView) row.findViewById(R.id.unitCostTxt);
            tvUnitCost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // For payments, discount holds paid_partial_amt and not an invoice total.
            tvUnitCost.setText(InvoiceUtils.formatCurrency((items.get(i).getDiscount())));
            tvUnitCost.setTextColor(Color.parseColor("#148C14"));
            TextView paidIndicator = (TextView) row.findViewById(R.id.totalCostTxt);
            if (items.get(i).getIndex() == 1) {
                paidIndicator.setVisibility(View.VISIBLE);
                paidIndicator.setText(getString(R.string.paid));
                paidIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.paid_icon, 0, 0, 0);
                paidIndicator.setCompoundDrawablePadding(10);
                paidIndicator.setTextColor(Color.parseColor("#008000"));
                paidIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                paidIndicator.setPadding(10, 0, 10, 0);
            } else {
                paidIndicator.setVisibility(View.GONE);
            }
            row.setTag(items.get(i));
            expenseRow.addView(row);
            View sep = new View(getActivity());
            RelativeLayout.LayoutParams divider = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            sep.setLayoutParams(divider);
            sep.setBackgroundColor(Color.LTGRAY);
            expenseRow.addView(sep);
            row.setTag(items.get(i));
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Transaction storedItem = (Transaction) (row.getTag());
                    Intent invoiceInt = new Intent();
                    invoiceInt.putExtra("INVOICE_ID", storedItem.getCount());
                    invoiceInt.putExtra("INVOICE_PREFIX", storedItem.getTitle());
                    // Count here is the invoice id the payment refers to, so this looks up that
                    // invoice's payment row to fill the payment screen. With no payment row, only
                    // the invoice balance is passed.
                    Statistic storedPayment = findPaidInfo(storedItem.getCount());
                    if (storedPayment != null) {
                        invoiceInt.putExtra("PAID_ID", storedPayment.getCount());
                        invoiceInt.putExtra("PAID_IS_FULLY", storedPayment.getTotal());
                        invoiceInt.putExtra("PAID_DATE", storedPayment.getLabel());
                        invoiceInt.putExtra("PAID_NOTE", storedPayment.getUnit());
                        invoiceInt.putExtra("INVOICE_PAID_BALANCE", storedPayment.getAverage());
                    } else {
                        invoiceInt.putExtra("INVOICE_PAID_BALANCE", storedItem.getPaid());
                    }
                    invoiceInt.setClass(getActivity(), IMPaidInfo.class);
                    startActivity(invoiceInt);
                }
            });
        }
    }// showpayments

    /**
     * Returns the client's name, or the no-client text when no row exists for the id; the cursor
     * is closed on both paths.
     */
    public String getClientName(int clientId) {
        String clientName = getString(R.string.no_client);
        Cursor cursor = db.getClient(clientId);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            clientName = cursor.getString(cursor.getColumnIndex("client_name"));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return clientName;
    }

    /**
     * Returns the stored image path of the client, or null when no row matches, which makes the
     * row builders skip the photo.
     */
    public String getClientImage(int clientId) {
        String clientImage = null;
        Cursor cursor = db.getClient(clientId);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            clientImage = cursor.getString(cursor.getColumnIndex("client_img"));
            cursor.close();
            return clientImage;
        } else if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Fills the given list with invoices on the given day. Mode 2 keeps every row; modes 0 and 1
     * keep only rows whose inv_is_fully_paid is 0.
     */
    private void loadInvoices(String selectedDate, ArrayList<Transaction> items) {
        boolean showAltInvoices = (mode == 2);
        // The last flag is true only in mode 2; the meaning of the other arguments rests with
        // InvoiceDatabase.
        Cursor cursor = db.queryInvoices(selectedDate, 0, 1, showAltInvoices);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            // A fresh cursor sits before its first row, so moveToNext visits every row starting
            // with the first.
            while (cursor.moveToNext()) {
                int isFullyPaid = cursor.getInt(cursor.getColumnIndexOrThrow("inv_is_fully_paid"));
                // Equivalent to isFullyPaid == 0: modes 0 and 1 skip invoices already fully paid.
                if (mode == 2 || (!(isFullyPaid != 0))) {
                    Transaction transaction = new Transaction();
                    transaction.setCount(cursor.getInt(cursor.getColumnIndexOrThrow("inv_id")));
                    int clientId = cursor.getInt(cursor.getColumnIndexOrThrow("inv_client_id"));
                    transaction.setMonth(clientId);
                    // A client id of -1 marks an invoice without a client; it gets the no-client
                    // text and no image path, and the client columns are not read.
                    if (clientId == -1) {
                        transaction.setCustomerName(getString(R.string.no_client));
                    } else {
                        transaction.setCustomerName(cursor.getString(cursor.getColumnIndexOrThrow("client_name")));
                        transaction.setReference(cursor.getString(cursor.getColumnIndexOrThrow("client_img")));
                    }
                    transaction.setMemo(cursor.getString(cursor.getColumnIndexOrThrow("inv_note")));
                    transaction.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("inv_prefix")));
                    transaction.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("inv_no")));
                    transaction.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("inv_po_number")));
                    transaction.setYear(cursor.getInt(cursor.getColumnIndexOrThrow("inv_terms")));
                    transaction.setCode(cursor.getString(cursor.getColumnIndexOrThrow("inv_date")));
                    transaction.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("inv_due_date")));
                    transaction.setDay(cursor.getInt(cursor.getColumnIndexOrThrow("inv_discount_type")));
                    transaction.setTotal(cursor.getFloat(cursor.getColumnIndexOrThrow("inv_discount_val")));
                    transaction.setSequence(cursor.getInt(cursor.getColumnIndexOrThrow("inv_tax_type")));
                    transaction.setLineItems(cursor.getInt(cursor.getColumnIndexOrThrow("inv_tax_is_inclusive")));
                    transaction.setTax(cursor.getFloat(cursor.getColumnIndexOrThrow("inv_tax_rate")));
                    transaction.setDiscount(cursor.getFloat(cursor.getColumnIndexOrThrow("inv_total")));
                    transaction.setPaid(cursor.getFloat(cursor.getColumnIndexOrThrow("inv_balance")));
                    transaction.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow("inv_is_invoice")));
                    transaction.setQuantity(cursor.getInt(cursor.getColumnIndexOrThrow("inv_is_closed")));
                    transaction.setIndex(isFullyPaid);
                    transaction.setType(cursor.getInt(cursor.getColumnIndexOrThrow("inv_is_sent")));
                    items.add(transaction);
                }
            }
        }// if
        // Closed whether or not it had rows; a null cursor just yields an empty list.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Fills the given list with payments on the day. Here count is the invoice id the payment
     * refers to, discount the paid amount and index paid_is_fully. Name and image cost one extra
     * query each per row.
     */
    private void loadPaid(String selectedDate, ArrayList<Transaction> items) {
        // One row per payment on the day, joined with the invoice fields (prefix, number, balance,
        // client id) the row builders need.
        Cursor cursor = db.queryPayments(selectedDate);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            while (cursor.moveToNext()) {
                Transaction transaction = new Transaction();
                transaction.setCount(cursor.getInt(cursor.getColumnIndexOrThrow("paid_inv_ref_id")));
                int clientId = cursor.getInt(cursor.getColumnIndexOrThrow("inv_client_id"));
                transaction.setMonth(clientId);
                if (clientId == -1) {
                    transaction.setCustomerName(getString(R.string.no_client));
                } else {
                    transaction.setCustomerName(getClientName(clientId));
                    transaction.setReference(getClientImage(clientId));
                }
                transaction.setMemo(cursor.getString(cursor.getColumnIndexOrThrow("paid_notes")));
                transaction.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("inv_prefix")));
                transaction.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow("paid_is_fully")));
                transaction.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("inv_no")));
                transaction.setCode(cursor.getString(cursor.getColumnIndexOrThrow("paid_date")));
                transaction.setPaid(cursor.getFloat(cursor.getColumnIndexOrThrow("inv_balance")));
                transaction.setDiscount(cursor.getFloat(cursor.getColumnIndexOrThrow("paid_partial_amt")));
                items.add(transaction);
            }
        }// if
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reads one day's count (column 0) and amount (column 1) into the count and amount fields.
     * Both are zeroed first, so a day without a summary row draws nothing and adds nothing to the
     * totals.
     */
    private void loadDaySummary(String selectedDate) {
        count = 0;
        amount = 0;
        Cursor cursor = db.querySalesSummary(selectedDate);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            amount = cursor.getFloat(1);
        }// if
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Loads the records for one yyyyMMdd key. onPreExecute empties the list on the UI thread,
     * doInBackground fills loaded off it, and onPostExecute adds those to items and builds the rows
     * back on the UI thread.
     * Mode 1 loads payments; modes 0 and 2 load invoices, which loadInvoices filters by mode.
     */
    class LoadRecordsTask extends AsyncTask<String, Void, String> {
        /**
         * The yyyyMMdd key this load is for, taken from the first execute argument.
         */
        String aDate;
        /**
         * Filled on the background thread and handed to items only in onPostExecute, so the list
         * the UI reads is never changed off the UI thread.
         */
        ArrayList<Transaction> loaded = new ArrayList<Transaction>();

        protected String doInBackground(String... date) {
            try {
                this.aDate = date[0];
                // Mode is read when the background step starts. A later spinner change clears
                // loadTask, so onPostExecute drops the result anyway.
                if (mode == 1) {
                    loadPaid(this.aDate, loaded);
                } else {
                    loadInvoices(this.aDate, loaded);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread before the background step, so the old list disappears as soon as
         * a day is tapped.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (expenseRow != null) {
                expenseRow.removeAllViews();
            }
            if (items != null) {
                items.clear();
            }
        }

        protected void onPostExecute(String result) {
            // Every new load replaces loadTask, and a mode change sets it to null, so only the
            // most recent load adds rows. Example: tap day 3, then day 4; if day 3's task finishes
            // last, it returns here and day 4's rows stay.
            if (this != loadTask) {
                return;
            }
            items.addAll(loaded);
            if ((items != null) && (items.size() > 0)) {
                if (mode == 1) {
                    showPaid();
                } else {
                    showInvoices();
                }
            } else {
                // An empty result shows one grey no-record label in place of rows.
                TextView labelNorecord = new TextView(getActivity());
                labelNorecord.setTextColor(Color.GRAY);
                labelNorecord.setText(getString(R.string.no_record));
                expenseRow.addView(labelNorecord);
            }
        }
    }

    /**
     * Moves the shown month by the given number of months (0 keeps it) and recomputes its first
     * weekday and length. It also resets dayNumber and monthStarted, which renderCalendar depends
     * on, so each renderCalendar call follows one of these.
     */
    private void changeMonth(int numOfMonths) {
        monthStarted = false;
        dayNumber = 1;
        // The month is added before day 1 is set. After the first call the calendar already sits
        // on day 1, so adding months never hits a shorter month's end.
        addSummary.add(Calendar.MONTH, numOfMonths);
        TextView monthText = (TextView) rootView.findViewById(R.id.month);
        // Month title key is the year followed by the two-digit month, formatted for display by
        // InvoiceUtils.
        String dateKey = "" + addSummary.get(Calendar.YEAR) + InvoiceUtils.twoDigits(addSummary.get(Calendar.MONTH) + 1);
        monthText.setText(InvoiceUtils.formatMonthDate(getActivity(), dateKey));
        // Setting day 1 makes DAY_OF_WEEK the weekday of the 1st; getActualMaximum then gives the
        // month's length, from 28 to 31 depending on month and year.
        addSummary.set(Calendar.DAY_OF_MONTH, 1);
        startWeekday = addSummary.get(Calendar.DAY_OF_WEEK);
        daysInMonth = addSummary.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Reads every payment row for the invoice and keeps the last one read; returns null when there
     * is none, which the caller treats as no payment details.
     */
    private Statistic findPaidInfo(int invoiceId) {
        Statistic statistic = null;
        Cursor paidCursor = db.getPayment(invoiceId);
        if ((paidCursor != null) && (paidCursor.getCount() > 0)) {
            while (paidCursor.moveToNext()) {
                statistic = new Statistic();
                statistic.setCount(paidCursor.getInt(paidCursor.getColumnIndexOrThrow("paid_id")));
                statistic.setLabel(paidCursor.getString(paidCursor.getColumnIndexOrThrow("paid_date")));
                statistic.setTotal(paidCursor.getInt(paidCursor.getColumnIndexOrThrow("paid_is_fully")));
                statistic.setUnit(paidCursor.getString(paidCursor.getColumnIndexOrThrow("paid_notes")));
                statistic.setAverage(paidCursor.getFloat(paidCursor.getColumnIndexOrThrow("paid_partial_amt")));
            }
        }
        if (paidCursor != null) {
            paidCursor.close();
        }
        return statistic;
    }

    @Override
    public void onResume() {
        super.onResume();
        Calendar curDate = Calendar.getInstance();
        // selectedDate is parsed in the same yyyyMMdd way as in DayClickListener to find its
        // weekday for the header.
        curDate.set(Integer.parseInt(selectedDate.substring(0, 4)), Integer.parseInt(selectedDate.substring(4, 6)) - 1, Integer.parseInt(selectedDate.substring(6)));
        dateText.setText(fullWeekNames[curDate.get(Calendar.DAY_OF_WEEK) - 1] + ", " + InvoiceUtils.formatDate(getActivity(), selectedDate, dateFormat));
        // Read on every resume, so a first-weekday change made elsewhere applies when the user
        // returns; fillWeekNames and renderCalendar both use it.
        firstDay = InvoiceUtils.prefs.getInt("firstDayOfWeek", 0);
        fillWeekNames();
        // Keeps the month being viewed, since addSummary lives as long as the fragment, and resets
        // the counters before the redraw that follows.
        changeMonth(0);
        renderCalendar();
        (loadTask = new LoadRecordsTask()).execute(selectedDate);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The same field is reopened by onCreateView when the view is created again.
        if (db != null) {
            db.close();
        }
    }

    // content:// uri through the app's FileProvider on Android 7+, plain file uri before that
    public Uri getFileUri(String packageName, File file) {
        Uri imageuri = null;
        try {
            // The authority is the package name plus .provider, which must match a FileProvider
            // declared under that authority or getUriForFile throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageuri = FileProvider.getUriForFile(getActivity().getApplicationContext(), packageName + ".provider", file);
            } else {
                imageuri = Uri.fromFile(file);
            }
        } catch (NullPointerException n) {

        }
        // Null when getActivity returned null and the NullPointerException was caught; the caller
        // passes the result to decodeSampledBitmap as it is.
        return imageuri;
    }
}
