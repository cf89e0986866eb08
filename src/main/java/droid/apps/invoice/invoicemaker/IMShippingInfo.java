/*
 * Edits an invoice's shipping details: cost, date, carrier, tracking and FOB. With IS_UPDATE set,
 * the form is prefilled from intent extras and saving updates the SHIP_ID record; otherwise saving
 * inserts a record for INVOICE_ID. The date lives in shipDate, which the picker handler sets and
 * the clear button nulls, and it is saved exactly as held.
 */
package droid.apps.invoice.invoicemaker;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Calendar;

public class IMShippingInfo extends android.support.v4.app.FragmentActivity{
	DatePickerDialog.OnDateSetListener dateSetListener;
	int dateFormat;
	Button dateButton;
	EditText costEdit,viaEdit,trackingEdit,fobEdit;
	InvoiceDatabase dbHelper;
	/**
	 * Date key made of the year plus the padded month and day, or null when no date was chosen or
	 * it was cleared.
	 */
	String shipDate;

	public IMShippingInfo(){
		dateSetListener = new ShipDateSetHandler();
	}

	/**
	 * Opens on today's date each time; the choice comes back through ShipDateSetHandler.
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
		setContentView(R.layout.imshipping_info);

		dbHelper=new InvoiceDatabase(this);
		dbHelper.open();
		// Assigns the shared preferences that other screens read through InvoiceUtils.prefs.
		InvoiceUtils.prefs=getSharedPreferences("myPref",MODE_PRIVATE);
		dateFormat=InvoiceUtils.prefs.getInt("DateFormat", 0);

		costEdit=(EditText)findViewById(R.id.ship_cost_ET);
		dateButton=(Button)findViewById(R.id.dateBtn);
		viaEdit=(EditText)findViewById(R.id.ship_via_ET);
		trackingEdit=(EditText)findViewById(R.id.ship_tracking_ET);
		fobEdit=(EditText)findViewById(R.id.ship_fob_ET);
		dateButton.setOnClickListener(new OpenDateClickListener());

		ImageView cancelDate=(ImageView) findViewById(R.id.cancelDateBtn);
		cancelDate.setOnClickListener(new ClearDateClickListener());

		if(getIntent().getBooleanExtra("IS_UPDATE", false)){
			//Update mode
			shipDate=getIntent().getStringExtra("SHIP_DATE");

			// An absent or empty saved date leaves the button with whatever text the layout gave
			// it.
			if(shipDate!=null && (!shipDate.equals(""))){
				dateButton.setText(""+InvoiceUtils.formatDate(this, shipDate,dateFormat));
			}

			costEdit.setText(""+InvoiceUtils.formatNumber(getIntent().getFloatExtra("SHIP_COST",0)));
			viaEdit.setText(getIntent().getStringExtra("SHIP_VIA"));
			trackingEdit.setText(""+getIntent().getStringExtra("SHIP_TRACKING"));
			fobEdit.setText(""+getIntent().getStringExtra("SHIP_FOB"));
		}

		Button saveBtn=(Button)findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new SaveClickListener());
		
		Button cancelBtn=(Button)findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new CancelClickListener());
	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}

	}

	class ShipDateSetHandler implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The zero-based picker month gets +1, so January is stored as twoDigits(1).
			shipDate = ("" + year + InvoiceUtils.twoDigits(month + 1) + InvoiceUtils
					.twoDigits(day));
			dateButton.setText(""
					+ InvoiceUtils.formatDate(IMShippingInfo.this, shipDate,
							dateFormat));
		}
	}
	
	class OpenDateClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			showDatePicker();
		}
		
	}
	
	class ClearDateClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Null rather than empty, so if no other field is filled, saving writes nothing.
			shipDate=null;
			dateButton.setText("");
		}
		
	}
	
	class SaveClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			String via=viaEdit.getText().toString().trim();
			String tracking=trackingEdit.getText().toString().trim();
			String fob=fobEdit.getText().toString().trim();

			String costStr=costEdit.getText().toString().trim();
			float shipCost=0;
			if(costStr!=null && !costStr.equals("")){
				shipCost=InvoiceUtils.parseAmount(costStr);
			}

			// Any one filled field is enough to save. A cost that parses to 0 counts as empty, so
			// all blank fields with a cost of 0 close the screen without touching the database.
			if((shipDate!=null && !shipDate.equals("")) || shipCost!=0 || (via!=null && !via.equals("")) || (tracking!=null && !tracking.equals("")) || (fob!=null && !fob.equals(""))){
				//One of the field is filled

				if(getIntent().getBooleanExtra("IS_UPDATE", false)){
					//Update
					dbHelper.updateShipping(getIntent().getIntExtra("SHIP_ID", -1),getIntent().getIntExtra("INVOICE_ID", -1), shipCost,shipDate, via, tracking, fob);
				}else{
					//Create
					dbHelper.insertShipping(getIntent().getIntExtra("INVOICE_ID", -1), shipCost,shipDate, via, tracking, fob);
				}

			}
			// Closes the screen whether or not anything was saved.
			finish();
		}
		
	}
	
	class CancelClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			finish();
		}
		
	}
}
