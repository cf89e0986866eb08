/*
 * Shows a list of saved invoices or estimates, chosen by the IS_INVOICE argument, filtered by a
 * status spinner and grouped under date or client headers, with a totals bar at the bottom.
 * onResume starts LoadInvoicesTask, which clears the list, fills it from the database on a
 * background thread and then calls refreshList on the UI thread. refreshList keeps rows that pass
 * the status filter and hands each to addRow. addRow builds the row, opens a new header and card
 * whenever the group key changes, and adds to the running totals kept in fields. Row menus and
 * spinner choices write to the database or preferences, then either reload through the task or
 * just redraw the rows already loaded.
 */
package droid.apps.invoice.invoicemaker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.dataholder.Transaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class InvoiceListFragment extends Fragment {
    /**
     * Next auto-increment number, read in onCreateView from inv_auto_inc_no for invoices or
     * est_auto_inc_no for estimates, defaulting to 1.
     */
    int nextNumber;
    /**
     * Opened in onCreateView, closed and set to null in onDestroyView, and reopened in onResume
     * when it is null.
     */
    InvoiceDatabase db;
    LinearLayout itemContainer;
    /**
     * Row inflated most recently by addRow; it is replaced on every call, so listeners capture a
     * final copy instead of this field.
     */
    View rowView;
    /**
     * Filled by loadInvoces on the background thread and cleared in onPreExecute; the Transaction
     * getters hold invoice columns as mapped in loadInvoces.
     */
    ArrayList<Transaction> invoices;
    /**
     * Labels of the status filter spinner: three for invoices (outstanding, paid, all), two for
     * estimates (open, closed).
     */
    String[] statusNames;
    /**
     * Group-by spinner index; for invoices 0 is due date, 1 created date, 2 client; for estimates
     * 0 is created date, 1 client.
     */
    int groupBy = 0;
    /**
     * Status filter index into statusNames, saved under INV_TYPE_VAL or EST_TYPE_VAL.
     */
    int type = 0;
    /**
     * 1 when the screen lists invoices, 0 when it lists estimates, taken from the IS_INVOICE
     * argument.
     */
    int isInvoice = 0;
    int dateFormat;

    View rootView;
    TextView monthTxt;
    Spinner typeSpinner;
    Spinner groupBySpinner;

    /**
     * Sum of inv_total over every row drawn by the current refreshList pass, shown in the bottom
     * bar.
     */
    float totalAmount;
    /**
     * Sum of balances of drawn invoices that are not fully paid.
     */
    float balanceSum;

    /**
     * Running total and balance of the group being built; they are written to that group's header
     * once the next group starts or the pass ends.
     */
    float groupTotal = 0;
    float groupBalance = 0;
    /**
     * Slot 0 is the total view of the current group header and slot 1 its balance view, filled
     * only for invoices.
     */
    TextView[] groupTotalViews = new TextView[2];
    LinearLayout groupLayout = null;
    /**
     * Group key of the header opened last; addRow compares each row's key against it to decide
     * whether to join or start a group.
     */
    String lastGroupKey = "";

    /**
     * Reloads invoices from the database off the UI thread and redraws the list when done; a new
     * instance is made for each reload because an AsyncTask runs only once.
     */
    class LoadInvoicesTask extends AsyncTask<String, String, String>
    {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate dialog that the user can cancel; cancelling hides the dialog but does
            // not stop the task.
            progressDialog = ProgressDialog.show(getActivity(), "",  getString(R.string.loading)+"....", true);
            progressDialog.setCancelable(true);
            // Cleared on the UI thread before the background step appends, so a reload does not
            // keep rows from the previous load.
            if(invoices!=null)
            {
                invoices.clear();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            onProgress(values);
        }

        @Override
        protected String doInBackground(String... params) {
            return loadData(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadFinished(result);
        }

        private String loadData(String... params)
        {
            try {
                // Any exception, including a bad column name, is printed, and the list is then
                // drawn with whatever rows were added before it.
                loadInvoces();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        private void onProgress(String... values)
        {

        }
        private void onLoadFinished(String result)
        {
            // The dialog can already be gone if the user cancelled it, so it is dismissed only
            // while showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            refreshList();
        }
    }
    /**
     * Rebuilds every row from the in-memory list without querying, so it is used both after a load
     * and after changes made directly to a Transaction.
     */
    private void refreshList()
    {
        // All running totals and group state are reset so a redraw does not add to the sums of the
        // previous pass.
        groupTotal = 0;
        totalAmount = 0;
        groupBalance = 0;
        balanceSum = 0;
        itemContainer.removeAllViews();
        groupLayout = null;
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Shared layout for group separators: full width and 2 pixels tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        lastGroupKey = "";
        // The message array holds invoice messages first and estimate messages after them; for
        // example, the estimate filter index 1 reads infos[4].
        String[] infos = getActivity().getResources().getStringArray(R.array.no_record_msg);
        String msg = "";
        if(isInvoice==1)
        {
            msg = infos[type];
        }
        else
        {
            msg = infos[type+3];
        }
        // Counts rows that pass the filter; addRow uses it to tell the first drawn row from later
        // ones, and showTotals shows it.
        int c = 0;
        if (invoices!=null && invoices.size()>0) {
            for (int i = 0; i < invoices.size(); i++) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                boolean valid;
                // For invoices getIndex holds inv_is_fully_paid, so type 0 keeps unpaid rows, 1
                // keeps paid ones and 2 keeps all.
                if(isInvoice==1)
                {
                    valid = (type == 0 && invoices.get(i).getIndex() == 0) || (type == 1 && invoices.get(i).getIndex() == 1) || type == 2;
                }
                else
                {
                    // For estimates getQuantity holds inv_is_closed, so type 0 keeps open and 1
                    // keeps closed estimates.
                    valid = (type == 0 && invoices.get(i).getQuantity() == 0) || (type == 1 && invoices.get(i).getQuantity() == 1);
                }
                if (valid) {
                    addRow(inflater, fp, lp, i, c);
                    c++;
                }
            }
            // The last group has no following group to close it, so its header totals are written
            // here after the loop.
            if (groupTotalViews[0] != null) {
                groupTotalViews[0].setText(getString(R.string.total)+": " + InvoiceUtils.formatCurrency(groupTotal));
                groupTotal = 0;
            }
            if (isInvoice==1 && groupTotalViews[1] != null) {
                groupTotalViews[1].setText(getString(R.string.bal_due)+": " + InvoiceUtils.formatCurrency(groupBalance));
                groupBalance = 0;
            }
            if (monthTxt != null) {
                if (type != 0) {
                    monthTxt.setText(msg);
                }
            }
        } else {
            // With nothing loaded, a centred message replaces the rows; the bottom bar still shows
            // a count and totals of zero.
            TextView tv = new TextView(getActivity());
            tv.setText(msg);
            tv.setPadding(10, 40, 10, 10);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            itemContainer.addView(tv);
        }
        showTotals(c, totalAmount, balanceSum);
    }
    /**
     * Fills the bottom bar: the number of rows drawn, the current status name, and the total and
     * balance sums passed in.
     */
    private void showTotals(int trans, float amount, float balance)
    {
        LinearLayout bottomLay = (LinearLayout)rootView.findViewById(R.id.bottomLay);
        bottomLay.setVisibility(View.VISIBLE);
        TextView tv2 = (TextView) rootView.findViewById(R.id.tv2);
        TextView tv3 = (TextView) rootView.findViewById(R.id.tv3);
        TextView totalTV = (TextView) rootView.findViewById(R.id.totalTV);
        TextView bal_due_tv = (TextView) rootView.findViewById(R.id.balanceTV);
        TextView tv1 = (TextView) rootView.findViewById(R.id.tv1);
        tv1.setText(trans + "");
        tv2.setText(statusNames[type]+"");
        // Estimates have no balance, so its view is hidden and the label is switched to the
        // estimates text.
        if(isInvoice==0)
        {
            tv3.setText(getString(R.string.estimates));
            bal_due_tv.setVisibility(View.GONE);
        }
        totalTV.setText(getString(R.string.total)+":  " + InvoiceUtils.formatCurrency(amount));
        bal_due_tv.setText(getString(R.string.bal_due)+":  " + InvoiceUtils.formatCurrency(balance));
    }

    /**
     * Builds one row for invoices[index] and places it in the current group card, opening a new
     * header and card when the group key changes. Groups form from runs of consecutive rows with
     * the same key, so the list must already be ordered by that key. Rows already drawn are given
     * by itemCount; 0 means no earlier group header of this pass needs closing.
     */
    private void addRow(LayoutInflater inflater, LinearLayout.LayoutParams fp, LinearLayout.LayoutParams lp, final int index, final int itemCount) {
        rowView = inflater.inflate(R.layout.improduct_row, null);
        ImageView clientImg = (ImageView)rowView.findViewById(R.id.clientImg);
        String imgPath = invoices.get(index).getReference();
        // The client photo setting defaults to 1, which shows photos.
        if(InvoiceUtils.prefs.getInt("is_show_client_photo",1)==1) {
            clientImg.setVisibility(View.VISIBLE);
            // When grouping by client, the photo goes on the group header instead, so the row
            // hides its own.
            if ((isInvoice==1 && groupBy==2)||(isInvoice==0 && groupBy==1)) {
                clientImg.setVisibility(View.GONE);
            }else{
                if (imgPath!=null && !imgPath.equals("")) {
                    loadClientImage(imgPath, clientImg);
                }
            }
        }
        TextView product_title = (TextView) rowView.findViewById(R.id.productTxt);
        product_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        product_title.setTextColor(Color.DKGRAY);
        product_title.setTypeface(null, Typeface.BOLD);
        // When the header already names the client, the row title shows the date instead: the due
        // date for invoices and the created date for estimates.
        if(isInvoice==1 && groupBy==2)
        {
            product_title.setText(InvoiceUtils.formatDate(getActivity(), invoices.get(index).getDescription(), dateFormat) + "");
        }else if(isInvoice==0 && groupBy==1)
        {
            product_title.setText(InvoiceUtils.formatDate(getActivity(), invoices.get(index).getCode(), dateFormat) + "");
        } else {
            product_title.setText(invoices.get(index).getCustomerName());
        }
        // A sent icon is shown only on invoices that are not fully paid but marked sent.
        if(invoices.get(index).getIndex()==0 && invoices.get(index).getType()==1)
        {
            product_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sent_icon, 0);
            product_title.setCompoundDrawablePadding(10);
        }
        TextView product_code = (TextView) rowView.findViewById(R.id.productNoteTxt);
        product_code.setVisibility(View.VISIBLE);
        product_code.setTypeface(null, Typeface.BOLD);
        product_code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        String s = invoices.get(index).getTitle()+invoices.get(index).getStatus();
        if(isInvoice==1)
        {
            s = invoices.get(index).getTitle()+invoices.get(index).getStatus();
        }
        product_code.setText(s);
        // The note line stays hidden unless the invoice has a non-empty note.
        String note = invoices.get(index).getMemo();
        if (note != null && !note.equals("")) {
            TextView note_tv = (TextView) rowView.findViewById(R.id.noteTxt);
            note_tv.setVisibility(View.VISIBLE);
            note_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            note_tv.setText(note);
        }
        TextView unit_cost = (TextView) rowView.findViewById(R.id.unitCostTxt);
        unit_cost.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        // getDiscount holds inv_total, so the grand total sums the invoice totals of drawn rows.
        totalAmount+= invoices.get(index).getDiscount();
        unit_cost.setText("" + InvoiceUtils.formatCurrency(invoices.get(index).getDiscount()));
        TextView qty_tv = (TextView) rowView.findViewById(R.id.totalCostTxt);
        if(isInvoice==1) {
            qty_tv.setVisibility(View.VISIBLE);
            // Only invoices that are not fully paid add their balance (getPaid holds inv_balance)
            // to the balance sum.
            if(invoices.get(index).getIndex()==0)
            {
                balanceSum+=invoices.get(index).getPaid();
            }
            // Fully paid invoices show a green paid label; others show the balance due in red.
            if(invoices.get(index).getIndex()==1)
            {
                qty_tv.setText(getString(R.string.paid));
                qty_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.paid_icon,0,0,0);
                qty_tv.setCompoundDrawablePadding(10);
                qty_tv.setTextColor(Color.parseColor("#008000"));
                qty_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                qty_tv.setPadding(10,0,10,0);
            }
            else {
                qty_tv.setText("" + InvoiceUtils.formatCurrency(invoices.get(index).getPaid()));
                qty_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                qty_tv.setTextColor(Color.RED);
            }
        }
        else {
            qty_tv.setVisibility(View.GONE);
        }
        // key of the group this row belongs to
        String item_date = "";
        // The key follows the group-by index: invoice index 0 uses the due date and 1 the created
        // date, while estimate index 0 uses the created date; client grouping uses the client
        // name.
        if(isInvoice==1)
        {
            if (groupBy == 0) {
                item_date = invoices.get(index).getDescription();
            } else if (groupBy == 1) {
                item_date = invoices.get(index).getCode();
            } else {
                item_date = invoices.get(index).getCustomerName();
            }
        }
        else
        {
            if (groupBy == 0) {
                item_date = invoices.get(index).getCode();
            } else {
                item_date = invoices.get(index).getCustomerName();
            }
        }
        // Same key as the previous drawn row: a thin separator is added inside the open card and
        // the row's amounts join the group sums.
        if (lastGroupKey.equals(item_date)) {
            View seperator = new View(getActivity());
            seperator.setBackgroundColor(Color.parseColor("#E8E8E8"));
            // Sets a 15 pixel inset on the separator line.
            lp.setMargins(15,0,15,0);
            groupLayout.addView(seperator, lp);
            groupTotal += invoices.get(index).getDiscount();
            if(isInvoice==1 && invoices.get(index).getIndex()==0) {
                groupBalance += invoices.get(index).getPaid();
            }
        } else {
            lastGroupKey = item_date;
            View groupSepratorView = inflater.inflate(R.layout.iminvoice_list_header_row, itemContainer, false);
            ImageView h_img = (ImageView)groupSepratorView.findViewById(R.id.header_clientImg);
            TextView date_tv = (TextView) groupSepratorView.findViewById(R.id.header_title);
            TextView total_tv = (TextView) groupSepratorView.findViewById(R.id.header_total);
            TextView bal_due_tv = (TextView) groupSepratorView.findViewById(R.id.header_bal);
            //this is for header image
            if(InvoiceUtils.prefs.getInt("is_show_client_photo",1)==1) {

                if ((isInvoice==1 && groupBy==2)||(isInvoice==0 && groupBy==1)) {
                    h_img.setVisibility(View.VISIBLE);
                    if (imgPath!=null && !imgPath.equals("")) {
                        loadClientImage(imgPath, h_img);
                    }else{
                        h_img.setImageResource(R.drawable.ic_action_person);
                    }
                }
            }
            String tmp_s = "";
            if(isInvoice==1)
            {
                // The balance text is shown only on invoice headers.
                bal_due_tv.setVisibility(View.VISIBLE);
                if(groupBy!=2) {
                    // Date keys equal to today's key show the word for today instead of a
                    // formatted date.
                    if (item_date != null && item_date.equals(InvoiceUtils.todayKey())) {
                        tmp_s = getString(R.string.today);
                    } else {
                        tmp_s = InvoiceUtils.formatDate(getActivity(), item_date, dateFormat) + "";
                    }
                }
                else
                {
                    tmp_s = invoices.get(index).getCustomerName();
                }
            }
            else {
                if (groupBy != 1) {
                    if (item_date != null && item_date.equals(InvoiceUtils.todayKey())) {
                        tmp_s = getString(R.string.today);
                    } else {
                        tmp_s = InvoiceUtils.formatDate(getActivity(), item_date, dateFormat) + "";
                    }
                } else {
                    tmp_s = invoices.get(index).getCustomerName();
                }
            }
            date_tv.setText(tmp_s);
            // A later group closes the previous one by writing its totals into the stored header
            // views; on the first drawn row those views may still belong to an earlier pass, so
            // they are left alone. For example, rows with keys d1 (10), d1 (5), d2 (7) give d1 a
            // total of 15 when the d2 row arrives, and 7 is written for d2 after the loop.
            if (itemCount != 0) {
                if (groupTotalViews[0] != null) {
                    groupTotalViews[0].setText(getString(R.string.total)+": " + InvoiceUtils.formatCurrency(groupTotal));
                    groupTotal = 0;
                }
                if(isInvoice==1 && groupTotalViews[1]!=null)
                {
                    groupTotalViews[1].setText(getString(R.string.bal_due)+": " + InvoiceUtils.formatCurrency(groupBalance));
                    groupBalance = 0;
                }
            }
            // The new header becomes the target for the sums, which restart from this row's
            // amounts.
            groupTotalViews[0] = total_tv;
            groupTotal += invoices.get(index).getDiscount();
            if(isInvoice==1) {
                groupTotalViews[1] = bal_due_tv;
                if(invoices.get(index).getIndex()==0) {
                    groupBalance += invoices.get(index).getPaid();
                }
            }
            itemContainer.addView(groupSepratorView);
            // Each group gets its own vertical card below its header; later rows with the same key
            // are added to it.
            groupLayout = new LinearLayout(getActivity());
            groupLayout.setOrientation(LinearLayout.VERTICAL);
            groupLayout.setBackgroundResource(R.drawable.button_selector_white);
            itemContainer.addView(groupLayout, fp);
        }
        // The tag carries the same Transaction object held in invoices, so the menu actions change
        // the listed item directly.
        rowView.setTag(invoices.get(index));
        groupLayout.addView(rowView);
        ImageButton overIcon = (ImageButton)rowView.findViewById(R.id.moreOption);
        overIcon.setBackgroundResource(R.drawable.ic_action_overflow);
        overIcon.setVisibility(View.VISIBLE);
        // rowView is a field overwritten by the next addRow call, so the listeners capture this
        // row through a final local.
        final View row = rowView;
        overIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu((Transaction) row.getTag());
            }
        });
        rowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                openEditor((Transaction) row.getTag());
            }
        });
    }

    /**
     * Opens the invoice editor in update mode; the extra key names show which invoice column each
     * Transaction getter holds, as loaded in loadInvoces.
     */
    private void openEditor(Transaction ti)
    {
        Intent intent = new Intent();
        intent.putExtra("IS_UPDATE",true);
        intent.putExtra("INVOICE_ID", ti.getCount());
        intent.putExtra("INVOICE_PREFIX", ti.getTitle());
        intent.putExtra("INVOICE_NO", ti.getStatus());
        intent.putExtra("INVOICE_DATE", ti.getCode());
        intent.putExtra("INVOICE_TERMS", ti.getYear());
        intent.putExtra("INVOICE_NOTES", ti.getMemo());
        intent.putExtra("INVOICE_CLIENT_ID", ti.getMonth());
        intent.putExtra("INVOICE_CLIENT_NAME", ti.getCustomerName());
        intent.putExtra("INVOICE_CLIENT_IMAGE", ti.getReference());
        intent.putExtra("INVOICE_PO_NUMBER", ti.getLabel());
        intent.putExtra("INVOICE_DISCOUNT_TYPE", ti.getDay());
        intent.putExtra("INVOICE_DISCOUNT_VAL", ti.getTotal());
        intent.putExtra("INVOICE_TAX_TYPE", ti.getSequence());
        intent.putExtra("INVOICE_TAX_RATE", ti.getTax());//tax rate
        intent.putExtra("INVOICE_TAX_IS_INCLUSIVE",ti.getLineItems());//indicate that tax is inclusive
        intent.putExtra("INVOICE_TOTAL", ti.getDiscount());
        intent.putExtra("INVOICE_BALANCE", ti.getPaid());
        intent.putExtra("INVOICE_IS_FULLY_PAID",ti.getIndex());//0=false, 1=true
        intent.putExtra("INVOICE_IS_SENT",ti.getType());//0=not sent,1=sent
        intent.putExtra("IS_INVOICE",ti.getLevel());// it is invoice or estimate
        intent.setClass(getActivity(), IMAddInvoice.class);
        startActivity(intent);
    }

    /**
     * Inserts a copy of ti as a new record and copies its items, attachments and details from the
     * old id to the new one. With isUpdate, used to turn an estimate into an invoice, the copy is
     * forced to be an invoice with the invoice prefix from preferences, and the editor is then
     * opened on it. For example, with inv_auto_inc_no at 7 the new invoice gets number 7 and the
     * counter becomes 8.
     */
    private void saveInvoice(Transaction ti, boolean isUpdate)
    {
        int id = nextNumber;
        int num = 0;
        int isInv = ti.getLevel();
        String prefix = ti.getTitle();
        if(isUpdate)
        {
            prefix = InvoiceUtils.prefs.getString("invoice_prefix",getString(R.string.invoice_no));
            isInv = 1;
        }
        // The number comes from the invoice or estimate counter according to the kind of the new
        // record, not from nextNumber.
        if(isInv==1)
        {
            id = InvoiceUtils.prefs.getInt("inv_auto_inc_no", 1);
        }
        else
        {
            id = InvoiceUtils.prefs.getInt("est_auto_inc_no", 1);
        }
        num = (int)db.insertInvoice(id, prefix, ti.getCode(), ti.getYear(), ti.getDescription(), ti.getMonth(), ti.getLabel(), ti.getMemo(), ti.getDay(), ti.getTotal(), ti.getSequence(),ti.getTax(), ti.getLineItems(), ti.getDiscount(), ti.getPaid(), isInv, ti.getIndex());
        // Child rows are copied from the source id (getCount holds inv_id) to the id returned by
        // the insert.
        db.copyInvoiceItems(ti.getCount(),num);
        db.copyInvoiceAttachments(ti.getCount(),num);
        db.copyInvoiceDetails(ti.getCount(),num);
        // The counter used is moved forward by one, so the next new record of that kind gets the
        // next number.
        SharedPreferences.Editor editor = InvoiceUtils.prefs.edit();
        String key = "inv_auto_inc_no";
        if(isInv==1)
        {
            key = "inv_auto_inc_no";
            editor.putInt(key, InvoiceUtils.prefs.getInt("inv_auto_inc_no", 1) + 1);
        }
        else
        {
            key = "est_auto_inc_no";
            editor.putInt(key, InvoiceUtils.prefs.getInt("est_auto_inc_no", 1) + 1);
        }
        editor.commit();
        // ti is changed in place to describe the new invoice before the editor opens, so the
        // editor edits the copy rather than the estimate.
        if(isUpdate)
        {
            ti.setCount(num);
            ti.setStatus(id);
            ti.setTitle(prefix);
            ti.setLevel(isInv);
            openEditor(ti);
        }
    }
    /**
     * Asks before deleting; the title shows prefix and number, and on OK the record is deleted and
     * the whole list reloaded.
     */
    private void confirmDelete(final int id, final String name, int num)
    {
        String delete_msg = getString(R.string.delete_confirmation);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(name+" "+num).setMessage(delete_msg).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                db.deleteInvoice(id);
                new LoadInvoicesTask().execute("");
            }
        }).setNegativeButton(android.R.string.cancel, new CancelClickListener());
        AlertDialog alert = builder.create();
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
    }

    /**
     * Does nothing; the dialog closes by itself when a button is pressed.
     */
    class CancelClickListener implements AlertDialog.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Runs on the task's background thread and appends one Transaction per row, in the order
     * queryInvoices returns them for the current group-by index.
     */
    private void loadInvoces()
    {
        Cursor c = db.queryInvoices(null, this.groupBy, isInvoice, false);
        if(c!=null && c.getCount()>0)
        {
            while(c.moveToNext())
            {
                Transaction ti = new Transaction();
                ti.setCount(c.getInt(c.getColumnIndexOrThrow("inv_id")));
                int client_id = c.getInt(c.getColumnIndexOrThrow("inv_client_id"));
                String client_name = c.getString(c.getColumnIndexOrThrow("client_name"));
                ti.setMonth(client_id);
                // A client id of -1 or a blank client name counts as no client; the no-client
                // label is used and no image path is set, so the row shows no photo.
                if (client_id != -1 && (client_name != null) && !client_name.equals("")) {
                    ti.setCustomerName(client_name);
                    ti.setReference(c.getString(c.getColumnIndexOrThrow("client_img")));
                }else
                {
                    ti.setCustomerName(getString(R.string.no_client));
                }

                ti.setMemo(c.getString(c.getColumnIndexOrThrow("inv_note")));
                ti.setStatus(c.getInt(c.getColumnIndexOrThrow("inv_no")));
                ti.setTitle(c.getString(c.getColumnIndexOrThrow("inv_prefix")));
                ti.setLabel(c.getString(c.getColumnIndexOrThrow("inv_po_number")));
                ti.setYear(c.getInt(c.getColumnIndexOrThrow("inv_terms")));
                ti.setCode(c.getString(c.getColumnIndexOrThrow("inv_date")));
                ti.setDescription(c.getString(c.getColumnIndexOrThrow("inv_due_date")));
                ti.setDay(c.getInt(c.getColumnIndexOrThrow("inv_discount_type")));
                ti.setTotal(c.getFloat(c.getColumnIndexOrThrow("inv_discount_val")));
                ti.setSequence(c.getInt(c.getColumnIndexOrThrow("inv_tax_type")));
                ti.setLineItems(c.getInt(c.getColumnIndexOrThrow("inv_tax_is_inclusive")));
                ti.setTax(c.getFloat(c.getColumnIndexOrThrow("inv_tax_rate")));
                ti.setDiscount(c.getFloat(c.getColumnIndexOrThrow("inv_total")));
                ti.setPaid(c.getFloat(c.getColumnIndexOrThrow("inv_balance")));
                ti.setIndex(c.getInt(c.getColumnIndexOrThrow("inv_is_fully_paid")));
                ti.setType(c.getInt(c.getColumnIndexOrThrow("inv_is_sent")));
                ti.setLevel(c.getInt(c.getColumnIndexOrThrow("inv_is_invoice")));// whether this is an invoice or an estimate
                ti.setQuantity(c.getInt(c.getColumnIndexOrThrow("inv_is_closed")));
                // Appended without clearing, so onPreExecute must clear the list before each load.
                invoices.add(ti);
            }
        }
        // The cursor is closed even when it had no rows.
        if(c!=null)
        {
            c.close();
        }
    }

    /**
     * Shows the actions for one row: paid invoices get edit, delete and duplicate; others also get
     * a paid or make-invoice action and a sent toggle. Both arrays are built fresh on each call,
     * so the label changes below affect only this dialog.
     */
    private void showItemMenu(final Transaction ti)
    {
        String title = ti.getTitle();
        final String[] options = {getString(R.string.edit), getString(R.string.delete), getString(R.string.mark_paid), getString(R.string.mark_sent), getString(R.string.duplicate)};
        final String[] options1 = {getString(R.string.edit), getString(R.string.delete), getString(R.string.duplicate)};

        String[] opts = options;
        if(ti.getIndex()==1)
        {
            opts = options1;
        }
        else
        {
            // A sent invoice offers to mark it unsent instead.
            if(ti.getType()==1)
            {
                options[3] = getString(R.string.mark_unsent);
            }
        }
        // For estimates, slot 2 turns the estimate into an invoice instead of marking it paid.
        if(isInvoice==0)
        {
            options[2] = getString(R.string.make_invoice);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title+" "+ti.getStatus());
        builder.setItems(opts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case 0://edit
                        openEditor(ti);
                        break;
                    case 1://delete
                        confirmDelete(ti.getCount(),ti.getTitle(),ti.getStatus());
                        break;
                    case 2:// duplicate a paid invoice, turn an estimate into an invoice, or mark as paid
                        // In the short menu for paid items, index 2 is duplicate.
                        if(ti.getIndex()==1)
                        {
                            saveInvoice(ti,false);
                            new LoadInvoicesTask().execute("");
                        }
                        else {
                            if(isInvoice==0)
                            {
                                // The estimate is closed and copied into a new invoice, then the
                                // list reloads so the closed estimate moves out of the open
                                // filter.
                                db.setEstimateClosed(ti.getCount(),1);
                                saveInvoice(ti,true);
                                new LoadInvoicesTask().execute("");
                            }
                            else {
                                // Records a payment of the whole balance dated today; the row is
                                // marked paid and redrawn only when the database reports the
                                // invoice fully paid.
                                db.insertPaid(ti.getCount(), 1, ti.getPaid(), InvoiceUtils.todayKey(), "");
                                if(db.checkFullyPaid(ti.getCount()))
                                {
                                    ti.setIndex(1);
                                    refreshList();
                                }
                            }
                        }
                        break;
                    case 3:
                        // Toggles sent between 0 and 1, saves it, and redraws from memory, since
                        // ti is the same object held in invoices.
                        if(ti.getType()==0)
                        {
                            ti.setType(1);
                        }
                        else
                        {
                            ti.setType(0);
                        }
                        db.updateSentStatus(ti.getCount(), ti.getType());
                        refreshList();
                        break;
                    // Duplicates with the item's own kind and prefix, then reloads so the copy
                    // appears.
                    case 4:
                        saveInvoice(ti,false);
                        new LoadInvoicesTask().execute("");
                        break;

                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a content URI through FileProvider, with authority package name plus ".provider", on
     * Android 7.0 and later, and a file URI on older versions; a NullPointerException leaves the
     * result null.
     */
    public Uri getFileUri(String packageName, File file) {
        Uri u = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                u = FileProvider.getUriForFile(getActivity().getApplicationContext(), packageName+".provider",file);
            } else {
                u = Uri.fromFile(file);
            }
        } catch (NullPointerException e) {
        }
        return u;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.imlist, container, false);
        setHasOptionsMenu(true);
        db = new InvoiceDatabase(getActivity());
        db.open();
        // Requires an arguments bundle; the key defaults to 0, which means estimates.
        isInvoice = this.getArguments().getInt("IS_INVOICE");
        dateFormat = InvoiceUtils.prefs.getInt("DateFormat",0);
        if(isInvoice==1)
        {
            type = InvoiceUtils.prefs.getInt("INV_TYPE_VAL", 0);
            groupBy = InvoiceUtils.prefs.getInt("INV_GROUP_BY_VAL", 0);
            nextNumber = InvoiceUtils.prefs.getInt("inv_auto_inc_no",1);
        }
        else
        {
            type = InvoiceUtils.prefs.getInt("EST_TYPE_VAL", 0);
            groupBy = InvoiceUtils.prefs.getInt("EST_GROUP_BY_VAL",0);
            nextNumber = InvoiceUtils.prefs.getInt("est_auto_inc_no",1);
        }
        monthTxt = (TextView) rootView.findViewById(R.id.monthTV);
        // The month text view is shown only for a filter other than the first.
        if (type != 0) {
            monthTxt.setVisibility(View.VISIBLE);
        }
        invoices = new ArrayList<Transaction>();
        itemContainer = (LinearLayout) rootView.findViewById(R.id.row);
        LinearLayout textLay = (LinearLayout)rootView.findViewById(R.id.textLay);
        LinearLayout spinnerLay = (LinearLayout)rootView.findViewById(R.id.spinnerLay);
        spinnerLay.setVisibility(View.VISIBLE);
        textLay.setVisibility(View.VISIBLE);

        typeSpinner = (Spinner)rootView.findViewById(R.id.invTypeSpinner);
        groupBySpinner = (Spinner)rootView.findViewById(R.id.groupBySpinner);

        String[] contents = {getActivity().getResources().getString(R.string.outstanding), getActivity().getResources().getString(R.string.paid), getActivity().getResources().getString(R.string.all)};
        // This local array shadows the groupBy field, which is why the field is named with this.
        // below.
        String[] groupBy = {getActivity().getResources().getString(R.string.due_date), getActivity().getResources().getString(R.string.created_date), getActivity().getResources().getString(R.string.clients)};
        String[] contents1 = {getActivity().getResources().getString(R.string.open), getActivity().getResources().getString(R.string.closed)};
        String[] groupBy1 = {getActivity().getResources().getString(R.string.created_date), getActivity().getResources().getString(R.string.clients)};

        if(isInvoice==0)
        {
            statusNames = contents1;
            groupBy = groupBy1;
        }
        else
        {
            statusNames = contents;
        }

        ArrayAdapter<String> itemlistAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, statusNames);
        itemlistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(itemlistAdapter);
        typeSpinner.setOnItemSelectedListener(new TypeSelectedListener());
        // Selecting the saved index means the first selection callback matches type and triggers
        // no extra load; onResume does the load.
        typeSpinner.setSelection(type);
        ArrayAdapter<String> groupByAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, groupBy);
        groupByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupBySpinner.setAdapter(groupByAdapter);
        groupBySpinner.setOnItemSelectedListener(new GroupBySelectedListener());
        groupBySpinner.setSelection(this.groupBy);
        return rootView;
    }

    /**
     * A new status filter is saved and triggers a full reload, which redraws rows for the new
     * filter.
     */
    class TypeSelectedListener implements Spinner.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            // Spinners report their selection again after layout, so only a real change reloads
            // and saves.
            if (type != i) {
                type = i;
                new LoadInvoicesTask().execute("");
                SharedPreferences.Editor editor = InvoiceUtils.prefs.edit();
                String key = "EST_TYPE_VAL";
                if(isInvoice==1)
                {
                    key = "INV_TYPE_VAL";
                }
                editor.putInt(key, type);
                editor.commit();
                if(monthTxt==null)
                    return;
                if (type != 0) {
                    monthTxt.setVisibility(View.VISIBLE);
                } else {
                    monthTxt.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
    /**
     * A new grouping sorts the rows already loaded so equal keys sit together, redraws them
     * without a query, and saves the choice.
     */
    class GroupBySelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            if (groupBy != i) {
                groupBy = i;
                // Estimates have no due-date grouping, so their index is one lower.
                int sortBy = isInvoice == 1 ? groupBy : groupBy + 1;
                if (sortBy == 0) {
                    Collections.sort(invoices, Transaction.BY_DESCRIPTION);
                } else if (sortBy == 1) {
                    Collections.sort(invoices, Transaction.BY_CODE);
                } else {
                    Collections.sort(invoices, Transaction.BY_CUSTOMER_NAME);
                }
                refreshList();
                SharedPreferences.Editor editor = InvoiceUtils.prefs.edit();
                String key = "EST_GROUP_BY_VAL";
                if(isInvoice==1)
                {
                    key = "INV_GROUP_BY_VAL";
                }
                editor.putInt(key, groupBy);
                editor.commit();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The shared save and cancel menu is reused: cancel is hidden and save shows a new-item
        // icon.
        inflater.inflate(R.menu.save_cancel_menu, menu);
        menu.findItem(R.id.cancelBtn).setVisible(false);
        menu.findItem(R.id.saveBtn).setIcon(R.drawable.ic_action_new);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Load an image specified by the given path into the specified ImageView.
     */
    public void loadClientImage(String imagePath, ImageView imageView) {
        // Decoding runs off the UI thread; the view is set later only if it still exists.
        new LoadImageTask(imageView).execute(imagePath);
    }

    /**
     * Decodes a client photo at icon size off the UI thread and puts it in the target view when
     * done.
     */
    class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {
        private String imagePath = null;

        /**
         * Weak, so a row that has been thrown away can be freed while its image still decodes.
         */
        private final WeakReference<ImageView> imageViewRef;

        public LoadImageTask(ImageView imgView) {
            imageViewRef = new WeakReference<ImageView>(imgView);
        }

        private Bitmap decodeImage(String... params) {
            imagePath = params[0];
            // Once the screen is left there is no activity to decode with and no row to fill.
            if (getActivity() == null) {
                return null;
            }
                try {
                    return InvoiceUtils.decodeSampledBitmap(
                            getActivity(),
                            getFileUri(getActivity().getApplicationContext().getPackageName(),
                                    new File(imagePath)),
                            InvoiceUtils.iconSizeForDensity(getActivity()));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
        return null;
        }

        /**
         * A null result, from a missing file or a detached fragment, leaves the placeholder image
         * in place.
         */
        private void showImage(Bitmap result) {
            if (result != null) {
                if (imageViewRef != null) {
                    ImageView iv = imageViewRef.get();
                    if (iv != null) {
                        iv.setImageBitmap(result);
                    }
                }
            }
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            return decodeImage(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showImage(result);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The new button opens the editor without IS_UPDATE, passing only whether to create an
        // invoice or an estimate.
        if (id == R.id.saveBtn) {
            Intent intent = new Intent(getActivity(), IMAddInvoice.class);
            intent.putExtra("IS_INVOICE",isInvoice);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
        // db is closed and set to null in onDestroyView(), so it is reopened here before the list
        // reloads.
        if (db == null) {
            db = new InvoiceDatabase(getActivity());
            db.open();
        }
        // Reloads each time the screen returns, so changes saved in the editor show up.
        new LoadInvoicesTask().execute("");
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if(db!=null)
        {
            db.close();
            db = null;
        }

        super.onDestroyView();
    }
}
