/*
 * Edits an invoice's number, PO number, date and due terms, prefilled from the launching intent
 * and returned as result extras on save. IS_INVOICE 0 hides the PO and terms rows, and FROM_PREF
 * hides the date, PO and invoice-number rows, leaving the terms. The date is kept as a string of
 * the year followed by a two-digit month and day; DateSetListener rebuilds it from the
 * DatePickerFragment opened by the date button. Spinner changes update termsValue, and save sends
 * the fields back with RESULT_OK.
 */
package droid.apps.invoice.invoicemaker;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Calendar;

/**
 * The activity class that provides UI to edit some of the fields in an invoice.
 */
public class IMInvoiceInfo extends android.support.v4.app.FragmentActivity
{
	EditText	invoiceNoField, poNumberField;
	Button		dateButton;
	InvoiceDatabase	database;
	Spinner		termsSpinner;
	String		date;
	int			dateFormat, termsValue;

	/**
	 * One listener instance is handed to each date picker that showDatePicker creates.
	 */
	DatePickerDialog.OnDateSetListener	dateSetListener	= new DateSetListener();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iminvoice_info);

		database = new InvoiceDatabase(this);
		database.open();

		invoiceNoField = (EditText) findViewById(R.id.invoice_no_ET);
		// A missing INV_NO extra shows 1.
		invoiceNoField.setText(""+getIntent().getIntExtra("INV_NO", 1));

		poNumberField = (EditText) findViewById(R.id.po_number_ET);
		poNumberField.setText(""+getIntent().getStringExtra("INV_PO_NUMBER"));

		// Relies on InvoiceUtils.prefs already being assigned before this screen opens.
		dateFormat = InvoiceUtils.prefs.getInt("DateFormat", 0);
		date = getIntent().getStringExtra("INV_DATE");
		dateButton = (Button) findViewById(R.id.dateBtn);
		// With FROM_PREF the date button is neither labelled nor clickable; its row is hidden
		// below.
		if(!getIntent().getBooleanExtra("FROM_PREF", false))
		{
			dateButton.setText(""+InvoiceUtils.formatDate(this, date, dateFormat));
			dateButton.setOnClickListener(new DateClickListener());
		}

		termsSpinner = (Spinner) findViewById(R.id.terms_Spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, InvoiceUtils.dueTerms);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		termsSpinner.setAdapter(adapter);
		termsSpinner.setOnItemSelectedListener(new TermsSelectedListener());
		// Terms are stored as an index into InvoiceUtils.dueTerms, 9 when the extra is missing.
		termsValue = getIntent().getIntExtra("INV_TERMS_VAL", 9);
		termsSpinner.setSelection(termsValue);

		if(getIntent().getIntExtra("IS_INVOICE", 0) == 0)
		{
			LinearLayout tempLayout = (LinearLayout) findViewById(R.id.poLay);
			tempLayout.setVisibility(View.GONE);

			tempLayout = (LinearLayout) findViewById(R.id.termsLay);
			tempLayout.setVisibility(View.GONE);
		}
		else
		{
			if (getIntent().getBooleanExtra("FROM_PREF", false)) 
			{
				LinearLayout tempLayout = (LinearLayout) findViewById(R.id.dateLay);
				tempLayout.setVisibility(View.GONE);

				tempLayout = (LinearLayout) findViewById(R.id.poLay);
				tempLayout.setVisibility(View.GONE);

				tempLayout = (LinearLayout) findViewById(R.id.invNoLay);
				tempLayout.setVisibility(View.GONE);
			}
		}
		
		Button saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new SaveClickListener());

		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new CancelClickListener());

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(database != null)
		{
			database.close();
			database = null;
		}
	}

	class SaveClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			String invoiceNoString = invoiceNoField.getText().toString().trim();
			// An empty number shows a missing-input error, and text that does not parse as an int
			// shows an invalid-input error; in both cases the screen stays open.
			if(invoiceNoString != null && !invoiceNoString.equals(""))
			{
				Intent intent = new Intent();
				try {
					intent.putExtra("INV_NO", Integer.parseInt(invoiceNoString));
				} catch (NumberFormatException e) {
					// Longer than an int can hold.
					invoiceNoField.setError(getString(R.string.invalid_input));
					return;
				}
				intent.putExtra("INV_TERMS_VAL", termsValue);
				// The date is returned as received unless the picker changed it.
				intent.putExtra("INV_DATE", date);
				intent.putExtra("INV_PO_NUMBER", poNumberField.getText().toString().trim());
				setResult(RESULT_OK, intent);
				finish();
			}
			else 
			invoiceNoField.setError(getString(R.string.missing_input));
		}
	}
	//Listener implementation for discarding the changes in invoice details
	class CancelClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	}
	//Listener implementation for collecting the changes in due terms selected from Spinner
	class TermsSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			// The spinner position is stored directly as the terms index returned on save.
			termsValue = pos;
		}
		public void onNothingSelected(AdapterView<?> parent){}
	}
	//Listener implementation for collecting the invoice date
	class DateSetListener implements DatePickerDialog.OnDateSetListener
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// The picker's month is 0-based, so 1 is added before padding month and day to two
			// digits each.
			date = new StringBuilder(String.valueOf(year)).append(InvoiceUtils.twoDigits(monthOfYear+1)).append(InvoiceUtils.twoDigits(dayOfMonth)).toString();
			dateButton.setText(""+InvoiceUtils.formatDate(IMInvoiceInfo.this, date, dateFormat));
		}
	}
	//Listener implementation for opening the date picker
	class DateClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			showDatePicker();
		}
	}
	//Shows a date picker set to the current date
	private void showDatePicker() 
	{
		// The picker always opens on today's date, not on the invoice's current date.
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
}
