/*
 * Records a payment against the invoice named by the INVOICE_ID extra, either as a partial amount
 * or as fully paid, with a date and a note. onCreate opens the database, fills the form from
 * intent extras and starts LoadPaidTask. That task reads the existing payments into paidList in
 * the background and then redraws them with showPaidRows. Each drawn row can delete its payment
 * and reload the list. The save menu item checks the amount, then updates or inserts a payment and
 * closes the screen; onDestroy closes the database.
 */
package droid.apps.invoice.invoicemaker;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import droid.apps.invoice.invoicemaker.dataholder.Statistic;

import java.util.ArrayList;
import java.util.Calendar;

public class IMPaidInfo extends android.support.v7.app.AppCompatActivity{
	EditText partialEdit;
	Button dateButton;
	EditText noteEdit;
	CheckBox fullyPaidCheck;
	LinearLayout rowLayout;
	InvoiceDatabase dbHelper;
	int dateFormat;
	/**
	 * Selected payment date as a key built from the year, the padded month and the padded day. It
	 * is what gets saved and what the button shows.
	 */
	String date;
	/**
	 * Payments for this invoice, refilled by loadPaidRecords and read by showPaidRows. The row
	 * views carry the same objects as their tags.
	 */
	ArrayList<Statistic> paidList;
	/**
	 * Set in the constructor, so it already exists when a date picker is opened from onCreate
	 * onward.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener;

	public IMPaidInfo(){
		dateSetListener = new PaidDateSetHandler();
	}

	private void loadPaidRecords() {
		// Cleared first so that a reload after a delete does not duplicate rows. If INVOICE_ID is
		// missing from the intent, -1 is queried.
		paidList.clear();
		Cursor result=dbHelper.getPayment(getIntent().getIntExtra("INVOICE_ID", -1));

		if(result!=null && result.getCount()>0){
			while(result.moveToNext()){
				Statistic aRow=new Statistic();
				aRow.setId(result.getInt(result.getColumnIndexOrThrow("paid_id")));
				aRow.setDate(result.getString(result.getColumnIndexOrThrow("paid_date")));
				aRow.setAmount(result.getFloat(result.getColumnIndexOrThrow("paid_partial_amt")));
				aRow.setNote(result.getString(result.getColumnIndexOrThrow("paid_notes")));
				paidList.add(aRow);
			}
		}
		// Closed in its own check because a cursor with no rows still has to be closed.
		if(result!=null) {
			result.close();
		}	
	}

	private void showPaidRows() {
		// Rebuilds everything on each call, so the previous header and rows are dropped first.
		rowLayout.removeAllViews();
		LinearLayout.LayoutParams ruleLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);

		LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The header appears only when at least one payment exists; with none, the layout stays
		// empty.
		if(paidList.size()>0){
			TextView head=new TextView(this);
			head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			head.setText(getString(R.string.paid_history));
			head.setBackgroundColor(Color.parseColor("#EDEDED"));
			head.setPadding(10, 10, 10, 10);

			rowLayout.addView(head,linearLp);
		}

		for(int i=0;i<paidList.size();i++){
			final View view = LayoutInflater.from(this).inflate(
					R.layout.improduct_row, null);

			TextView nameTxt = (TextView) view.findViewById(R.id.productTxt);
			nameTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			nameTxt.setText(""
					+ InvoiceUtils.formatDate(this, paidList.get(i).getDate(),
							dateFormat));

			TextView noteTxt = (TextView) view
					.findViewById(R.id.productNoteTxt);
			noteTxt.setVisibility(View.VISIBLE);
			noteTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			noteTxt.setTypeface(null, Typeface.ITALIC);
			noteTxt.setText(""
					+ paidList.get(i).getNote());

			TextView costTxt = (TextView) view.findViewById(R.id.unitCostTxt);
			costTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			costTxt.setText("" +  InvoiceUtils
					.formatCurrency(paidList.get(i).getAmount()));

			ImageButton menuBtn = (ImageButton) view
					.findViewById(R.id.moreOption);
			menuBtn.setVisibility(View.VISIBLE);
			menuBtn.setImageResource(R.drawable.ic_action_cancel);

			View rule = new View(this);
			rule.setBackgroundColor(Color.LTGRAY);

			// The tag ties the row to its payment, so the click handler below reads the id from
			// the view.
			view.setTag(paidList.get(i));

			menuBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletes by payment id, then runs a new LoadPaidTask, which clears and
					// redraws the whole list.
					dbHelper.deletePaid(((Statistic) view.getTag()).getId());
					new LoadPaidTask().execute("");
				}
			});

			rowLayout.addView(view);
			rowLayout.addView(rule, ruleLp);
		}
	}
	/**
	 * Always opens on today's date rather than the date already chosen. The picked value comes
	 * back through PaidDateSetHandler.
	 */
	private void showDatePicker() {
		DatePickerFragment date = new DatePickerFragment();
		Calendar calendar = Calendar.getInstance();

		Bundle args = new Bundle();
		args.putInt("year", calendar.get(Calendar.YEAR));
		args.putInt("month", calendar.get(Calendar.MONTH));
		args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
		date.setArguments(args);

		date.setDateSetListener(dateSetListener);	
		date.show(getSupportFragmentManager(), "Date Picker");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.impaid);
		
		// Ad failures are swallowed so the form still loads without an ad.
		try{
			AdRequest adRequest = new AdRequest.Builder().build();
			AdView adView=(AdView)findViewById(R.id.adView);
			adView.loadAd(adRequest);
		}catch(Exception ae){};


		dbHelper=new InvoiceDatabase(this);
		dbHelper.open();

		// Reads the static InvoiceUtils.prefs, which has to be assigned before this screen starts.
		dateFormat=InvoiceUtils.prefs.getInt("DateFormat", 0);

		paidList=new ArrayList<Statistic>();

		rowLayout=(LinearLayout)findViewById(R.id.row);
		partialEdit=(EditText)findViewById(R.id.partial_paid_ET);
		dateButton=(Button)findViewById(R.id.dateBtn);
		noteEdit=(EditText)findViewById(R.id.note_ET);
		fullyPaidCheck=(CheckBox)findViewById(R.id.is_FullyPaidChk);
		final TextView partialLabel=(TextView)findViewById(R.id.partialTV);

		fullyPaidCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked means the whole balance is paid, so the partial field is disabled and
				// its label hidden.
				if(isChecked){
					partialLabel.setVisibility(View.GONE);
					partialEdit.setEnabled(false);
				}else{
					partialLabel.setVisibility(View.VISIBLE);
					partialEdit.setEnabled(true);
				}

			}
		});

		// A new payment defaults to today; the edit branch below replaces this with the saved
		// date.
		date=InvoiceUtils.todayKey();
		dateButton.setText(""+InvoiceUtils.formatDate(this, date,dateFormat));
		dateButton.setOnClickListener(new DateButtonClickListener());
		partialEdit.setText(""+InvoiceUtils.formatNumber(getIntent().getFloatExtra("INVOICE_PAID_BALANCE", 0)));

		// A PAID_IS_FULLY value of 1 marks an existing fully paid record being edited, so its date
		// and note are restored. Checking the box also fires the listener above, which hides the
		// same views.
		if(getIntent().getIntExtra("PAID_IS_FULLY",0)==1){
			fullyPaidCheck.setChecked(true);
			partialLabel.setVisibility(View.GONE);
			partialEdit.setEnabled(false);

			date=getIntent().getStringExtra("PAID_DATE");
			dateButton.setText(""+InvoiceUtils.formatDate(this, date,dateFormat));
			noteEdit.setText(""+getIntent().getStringExtra("PAID_NOTE"));
		}
		new LoadPaidTask().execute("");
	
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
		// Only the icon changes. The item still goes to the cancelBtn case, which just closes the
		// screen.
		if(getIntent().getBooleanExtra("IS_UPDATE", false)){
			MenuItem delItem=menu.findItem(R.id.cancelBtn);
			delItem.setIcon(R.drawable.ic_action_discard);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){

		case R.id.cancelBtn:
			finish();
			return true;

		case R.id.saveBtn:
			String note=noteEdit.getText().toString().trim();
			float partial=0;
			int fullyPaid=0;

			// A full payment takes the balance from the intent and ignores the field. For example,
			// a balance of 120 saves 120 whatever the field holds.
			if(fullyPaidCheck.isChecked()){
				fullyPaid=1;
				partial=getIntent().getFloatExtra("INVOICE_PAID_BALANCE", 0);
			}else{
				String part=partialEdit.getText().toString().trim();
				if(part!=null && (!part.equals(""))){
					partial=InvoiceUtils.parseAmount(part);
				}
			}

			// When the box is unchecked and the field is empty or parses to 0, an error is shown,
			// the screen stays open and nothing is written.
			if(fullyPaid!=1 && partial==0){
				partialEdit.setError(getString(R.string.missing_input));
			}else{
				// The same PAID_IS_FULLY test as in onCreate decides the path: an edit updates by
				// PAID_ID, and anything else inserts under INVOICE_ID.
				if(getIntent().getIntExtra("PAID_IS_FULLY",0)==1){
					dbHelper.updatePaid(getIntent().getIntExtra("PAID_ID", -1),fullyPaid,partial,date,note);
				}else{
					dbHelper.insertPaid(getIntent().getIntExtra("INVOICE_ID", -1),fullyPaid,partial,date,note);
				}
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads payments off the UI thread while a cancelable progress dialog is shown. Rows are drawn
	 * on the UI thread from onPostExecute.
	 */
	class LoadPaidTask extends AsyncTask<String, Object, String> {
		private ProgressDialog progressDialog;

		protected String loadData(String... args) {
			try {
				loadPaidRecords();
			} catch (Exception e) {
				// A failed load is only printed; the rows are still drawn from whatever paidList
				// holds.
				e.printStackTrace();
			}
			return null;
		}

		protected void updateProgress(String... args) {
		}

		protected void onLoadFinished(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Update UI..
			showPaidRows();
		}

		@Override
		protected String doInBackground(String... args) {
			return loadData(args);
		}

		@Override
		protected void onPostExecute(String result) {
			onLoadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog
					.show(IMPaidInfo.this,
							"",
							getString(R.string.loading)
							+ "....", true);
			progressDialog.setCancelable(true);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			updateProgress((String[]) values);
		}
	}

	class DateButtonClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			showDatePicker();
		}

	}

	class PaidDateSetHandler implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The picker's month is zero-based, hence the +1: January arrives as 0 and is passed
			// to twoDigits as 1.
			date = ("" + year + InvoiceUtils.twoDigits(month + 1) + InvoiceUtils
					.twoDigits(day));
			dateButton.setText(""
					+ InvoiceUtils.formatDate(IMPaidInfo.this, date,
							dateFormat));
		}
	}
}
