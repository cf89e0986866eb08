/*
 * Edits a product either in the saved product catalog or as a line item of an invoice, chosen by
 * the launching intent's FROM_INVOICE and IS_UPDATE extras. onCreate opens the database, then
 * shows and prefills fields according to those extras. The save menu item checks description and
 * unit cost and writes through InvoiceDatabase. The cancel item either closes the screen or, when
 * editing, asks whether to delete. For invoice items a catalog product can be picked through
 * IMListPopupActivity, and onActivityResult copies its values into the fields; the database opened
 * in onCreate is closed in onDestroy.
 */
package droid.apps.invoice.invoicemaker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * The activity class that provides UI to Add or Edit products
 */
@SuppressLint("NewApi")
public class IMAddProduct extends android.support.v7.app.AppCompatActivity
{
	InvoiceDatabase database;
	EditText descField, unitCostField, quantityField, notesField, discountField, rateField;
	CheckBox taxableCheckBox;
	Switch saveForFutureSwitch;
	/**
	 * Id returned by the product picker in onActivityResult, -1 until a product is picked.
	 */
	int productId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imadd_product);
		
		// Any exception from loading the banner is swallowed, so the screen still opens without
		// the ad.
		try
		{
			AdRequest adRequest = new AdRequest.Builder().build();

		    AdView adView = (AdView) this.findViewById(R.id.adView);
		    adView.loadAd(adRequest);		
		}catch(Exception e){}		
		
		database = new InvoiceDatabase(this);
		database.open();
		// InvoiceUtils.prefs is a static field; it is assigned here before the currency label
		// below reads it.
		InvoiceUtils.prefs = getSharedPreferences("myPref", MODE_PRIVATE);

		descField = (EditText) findViewById(R.id.product_desc);
		quantityField = (EditText) findViewById(R.id.quanET);
		unitCostField = (EditText) findViewById(R.id.unitCost);
		discountField = (EditText) findViewById(R.id.discountET);
		rateField = (EditText) findViewById(R.id.rateET);
		
		TextView unitCostTV = (TextView) findViewById(R.id.unitCostTxt);
		
		// A CurrencyIndex of -1 means no custom currency is stored, so the label uses the default
		// locale's symbol; otherwise the saved custom symbol is appended, giving a label such as
		// "Unit Cost ($)".
		if(InvoiceUtils.prefs.getInt("CurrencyIndex", -1) == -1)
		unitCostTV.setText(getString(R.string.unit_cost)+ " ("+NumberFormat.getCurrencyInstance().getCurrency().getSymbol(Locale.getDefault())+")");
		else
		unitCostTV.setText(getString(R.string.unit_cost)+ " ("+InvoiceUtils.prefs.getString("CustomCurrencySymbol", "")+")");
				
		taxableCheckBox = (CheckBox) findViewById(R.id.is_taxableChk);
		final LinearLayout taxLayout = (LinearLayout) findViewById(R.id.taxLay);
		notesField= (EditText) findViewById(R.id.notes);
		// The quantity, discount, tax and save-for-future controls are only set up for invoice
		// line items; in catalog mode saveForFutureSwitch stays null.
		if(this.getIntent().getBooleanExtra("FROM_INVOICE", false))
		{
			saveForFutureSwitch = (Switch) findViewById(R.id.save_product_for_future);
			saveForFutureSwitch.setVisibility(View.VISIBLE);
			
			final LinearLayout quantityLayout = (LinearLayout) findViewById(R.id.quantityLay);
			quantityLayout.setVisibility(View.VISIBLE);
			
			final LinearLayout discountLayout = (LinearLayout) findViewById(R.id.discountLay);
			// The per-item discount field is shown only when the invoice's discount type is 1.
			if(this.getIntent().getIntExtra("INVOICE_DISCOUNT_TYPE", 0) == 1)
			discountLayout.setVisibility(View.VISIBLE);
			else
			discountLayout.setVisibility(View.GONE);
			
			// Tax type 0 hides the checkbox and rate field, type 1 shows the checkbox and a rate
			// field that follows its checked state, and any other value shows the checkbox but
			// never the rate field.
			if(this.getIntent().getIntExtra("INVOICE_TAX_TYPE", 0) == 0)
			{
				taxableCheckBox.setVisibility(View.GONE);
				taxLayout.setVisibility(View.GONE);
			}			
			else if(this.getIntent().getIntExtra("INVOICE_TAX_TYPE", 0) == 1)
			{
				taxLayout.setVisibility(taxableCheckBox.isChecked() ? View.VISIBLE : View.GONE);
				taxableCheckBox.setVisibility(View.VISIBLE);
				// Registered before the edit branch below calls setChecked, so loading a taxable
				// product also reveals the rate field.
				taxableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if(isChecked)
						taxLayout.setVisibility(View.VISIBLE);							
						else
						taxLayout.setVisibility(View.GONE);
					}
				});
			}
			else
			{
				taxableCheckBox.setVisibility(View.VISIBLE);					
				taxLayout.setVisibility(View.GONE);
			}

			TextView selectFormList = (TextView) findViewById(R.id.selectFormProdListTxt);
			selectFormList.setVisibility(View.VISIBLE);
			selectFormList.setOnClickListener(new ListPopupListener());
			
			// Invoice-only values are prefilled when editing; missing extras fall back to quantity
			// 1, discount 0 and tax 0.
			if(this.getIntent().getBooleanExtra("IS_UPDATE", false))
			{
				quantityField.setText(""+InvoiceUtils.formatNumber(this.getIntent().getFloatExtra("PRODUCT_QUANTITY", 1.0f)));
				discountField.setText(""+InvoiceUtils.formatDecimal(this.getIntent().getFloatExtra("PRODUCT_DISCOUNT", 0.0f)));
				rateField.setText(""+InvoiceUtils.formatDecimal(this.getIntent().getFloatExtra("PRODUCT_TAX", 0.0f)));
			}
		}		
		
		// If a product is being updated
		if(this.getIntent().getBooleanExtra("IS_UPDATE", false))
		{
			getSupportActionBar().setTitle(getString(R.string.edit_product));

			// Setting UI with values from the product to be edited
			descField.setText(""+this.getIntent().getStringExtra("PRODUCT_DESC"));
			notesField.setText(this.getIntent().getStringExtra("PRODUCT_NOTES"));
			unitCostField.setText(""+InvoiceUtils.formatDecimal(this.getIntent().getFloatExtra("PRODUCT_UNIT_COST", 0.0f)));
			if(this.getIntent().getIntExtra("PRODUCT_IS_TAXABLE", 0) == 0)
			taxableCheckBox.setChecked(false);
			else
			taxableCheckBox.setChecked(true);
		}
		// If a product is being added
		else
		{
			getSupportActionBar().setTitle(getString(R.string.add_product));
			// The hint uses the locale's decimal separator, for example "0.00" or "0,00".
			unitCostField.setHint("0"+DecimalFormatSymbols.getInstance().getDecimalSeparator()+"00");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.save_cancel_menu, menu);
		// In edit mode the cancel item acts as delete, so it gets the discard icon.
		if(this.getIntent().getBooleanExtra("IS_UPDATE", false))
		{
			menu.findItem(R.id.cancelBtn).setIcon(R.drawable.ic_action_discard);
		}
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clearing the field after closing keeps a second call from closing the database twice.
		if (database != null)
		{
			database.close();
			database = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String desc, unitCostString, notesString, quantityString, taxRateString, discountString;
		// These defaults are kept when a field is empty: quantity 1, everything else 0.
		float unitCost = 0.0f, quantity = 1.0f, taxRate = 0.0f, discount = 0.0f;
		int isTaxable = 0;
		
		switch(item.getItemId())
		{
			case R.id.saveBtn:
				desc = descField.getText().toString().trim();
				unitCostString = unitCostField.getText().toString().trim();
				notesString = notesField.getText().toString().trim();
				discountString = discountField.getText().toString().trim();
				
				taxRateString = rateField.getText().toString().trim();

				// The tax rate is read only when the item is taxable; otherwise both taxRate and
				// isTaxable stay 0.
				if(taxableCheckBox.isChecked())
				{
					isTaxable = 1;
					if(taxRateString != null && !taxRateString.equals(""))
					taxRate = InvoiceUtils.parseAmount(taxRateString);
				}				
				
				if(unitCostString != null && !unitCostString.equals(""))
				unitCost = InvoiceUtils.parseAmount(unitCostString);
				
				if(discountString != null && !discountString.equals(""))
				discount = InvoiceUtils.parseAmount(discountString);
				
				// If description is empty, show the missing input error
				if(desc == null || desc.equals(""))
				{
					descField.setError(getString(R.string.missing_input));
				}
				// If unit cost is 0, show the invalid input error
				else if(unitCost == 0.0f)
				{
					unitCostField.setError(getString(R.string.invalid_input));
				}
				// If both desc and unit cost are ok, proceed..
				else
				{
					// Product belongs to an invoice
					if(this.getIntent().getBooleanExtra("FROM_INVOICE", false))
					{
						// Quantity is read only for invoice items, since the catalog methods take
						// no quantity.
						quantityString = quantityField.getText().toString().trim();
						if(quantityString != null && !quantityString.equals(""))
						quantity = InvoiceUtils.parseAmount(quantityString);
						
						if(this.getIntent().getBooleanExtra("IS_UPDATE", false))// Editing existing product
						{
							// The update is keyed by both the invoice id and the item's PRODUCT_ID
							// from the intent.
							database.updateInvoiceItem(this.getIntent().getIntExtra("INVOICE_ID", -1),this.getIntent().getIntExtra("PRODUCT_ID", -1), desc, unitCost, isTaxable, notesString,
							quantity, discount, taxRate);
						}
						else//Adding new product
						{
							database.addInvoiceItem(this.getIntent().getIntExtra("INVOICE_ID", -1), desc, unitCost, isTaxable, notesString,
							quantity, discount, taxRate);
						}
						
						// The switch exists only in invoice mode; when it is on, the item is also
						// copied into the catalog as a new product.
						if(saveForFutureSwitch != null && saveForFutureSwitch.isChecked())
						database.addProduct(desc, unitCost, isTaxable, notesString);
					}
					else if(this.getIntent().getBooleanExtra("IS_UPDATE", false))// Editing existing product
					{
						// The toast appears only when the update reports success, or when
						// addProduct returns an id other than -1; the screen closes in both cases.
						if(database.updateProduct(this.getIntent().getIntExtra("PRODUCT_ID", -1), desc, unitCost, isTaxable, notesString))
						Toast.makeText(this, getString(R.string.edit_product) + " '"+desc+"'", Toast.LENGTH_SHORT).show();
					}
					else//Adding new product
					{
						if((int)database.addProduct(desc, unitCost, isTaxable, notesString) != -1)
						Toast.makeText(this, getString(R.string.add_product) + " '"+desc+"'", Toast.LENGTH_SHORT).show();
					}
					finish();
				}
				return true;

			case R.id.cancelBtn:
				// Cancel while editing offers deletion instead of just closing.
				if(this.getIntent().getBooleanExtra("IS_UPDATE", false))
				showDeleteConfirmation();
				else
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a confirm action dialog for deleting a product.
	 */
	private void showDeleteConfirmation()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(this.getIntent().getStringExtra("PRODUCT_DESC")).setMessage(getString(R.string.delete_confirmation)).setCancelable(true)
		.setPositiveButton(getString(R.string.delete), new DeleteListener())
		.setNegativeButton(android.R.string.no, new CancelListener());

		AlertDialog a = ad.create();
		a.setIcon(android.R.drawable.ic_dialog_alert);
		a.show();
	}

	/**
	 * Listener which deletes a product
	 */
	class DeleteListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// PRODUCT_ID names an invoice item or a catalog product depending on FROM_INVOICE, so
			// the matching delete is chosen.
			if(IMAddProduct.this.getIntent().getBooleanExtra("FROM_INVOICE", false))
			database.deleteInvoiceItem(getIntent().getIntExtra("PRODUCT_ID", -1));
			else
			database.deleteProduct(getIntent().getIntExtra("PRODUCT_ID", -1));// Deleting the product
			finish();
		}
	}

	/**
	 * Dummy listener
	 */
	class CancelListener implements DialogInterface.OnClickListener
	{
		/**
		 * Does nothing; the dialog dismisses itself when the button is pressed.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which){}
	}

	class ListPopupListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The request code 1002 must match the case in onActivityResult.
			Intent intent = new Intent(IMAddProduct.this, IMListPopupActivity.class);
			intent.putExtra("IS_RUN", 1);
			startActivityForResult(intent, 1002);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 1002:
				// Only a successful pick overwrites description, unit cost, taxable state and
				// notes; quantity, discount and rate keep their values.
				if(resultCode == RESULT_OK)
				{
					productId = data.getIntExtra("PRODUCT_ID", -1);
					descField.setText(data.getStringExtra("PRODUCT_DESC"));
					unitCostField.setText(""+InvoiceUtils.formatDecimal(data.getFloatExtra("PRODUCT_UNIT_COST", 0.0f)));
					if(data.getIntExtra("PRODUCT_IS_TAXABLE", 0) == 1)
					taxableCheckBox.setChecked(true);
					else
					taxableCheckBox.setChecked(false);
					notesField.setText(data.getStringExtra("PRODUCT_NOTES"));
				}
			break;
		}
	}
}
