/*
 * Lets the user choose an invoice-level discount type and amount and returns both to the caller as
 * an activity result. The spinner position is the discount type: positions 2 and 3 show an amount
 * field labelled as a percentage or as a currency amount, and any other position hides it. Save
 * returns INV_DISCOUNT_TYPE and INV_DISCOUNT_VAL with RESULT_OK, while cancel returns nothing.
 * Both buttons leave through onBackPressed, which first shows the interstitial ad if it has
 * loaded.
 */
package droid.apps.invoice.invoicemaker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.NumberFormat;
import java.util.Locale;

//This class provides UI to add or edit discount related to an invoice

public class IMDiscountInfo extends android.support.v4.app.FragmentActivity 
{
	EditText amountField;
	InvoiceDatabase database;
	Spinner typeSpinner;
	int discountType;
	/**
	 * Loaded by setupAd in onCreate so it may be ready by the time the user leaves.
	 */
	private InterstitialAd interstitialAd;

	private void setupAd()
	{
		try 
		{
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.full));
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		} 
		catch (Exception e) {}
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// If setupAd failed before assigning the ad, the exception here is swallowed, so back
			// navigation still happens.
			if(interstitialAd.isLoaded())
			interstitialAd.show();
		}catch(Exception e){}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imdiscount);
		setupAd();
		database = new InvoiceDatabase(this);
		database.open();

		amountField = (EditText) findViewById(R.id.editText);
		typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
		final LinearLayout amountLayout = (LinearLayout) findViewById(R.id.amtLay);
		final TextView amountLabelTV = (TextView) findViewById(R.id.textView);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.discount_options_array));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// The type code is the spinner position itself, so the order of
				// discount_options_array defines the codes.
				IMDiscountInfo.this.discountType = position;
				if(IMDiscountInfo.this.discountType == 2 || IMDiscountInfo.this.discountType == 3)
				{
					amountLayout.setVisibility(View.VISIBLE);
					if(IMDiscountInfo.this.discountType == 2)
					amountLabelTV.setText(getString(R.string.discount_per));
					else
					{
						// Same currency rule as elsewhere: -1 uses the locale symbol, otherwise
						// the stored custom symbol.
						if(InvoiceUtils.prefs.getInt("CurrencyIndex", -1) == -1)
						amountLabelTV.setText(getString(R.string.amount)+ " ("+NumberFormat.getCurrencyInstance().getCurrency().getSymbol(Locale.getDefault())+")");
						else
						amountLabelTV.setText(getString(R.string.amount)+ " ("+InvoiceUtils.prefs.getString("CustomCurrencySymbol", "")+")");
					}
				}
				else
				amountLayout.setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0){}
		});

		// The amount layout is also set directly below, so the screen matches the incoming type
		// even before the spinner delivers its selection callback.
		this.discountType = this.getIntent().getIntExtra("INV_DISCOUNT_TYPE", 0);
		typeSpinner.setSelection(this.discountType);
		if(discountType == 2 || discountType == 3)
		{
			amountLayout.setVisibility(View.VISIBLE);
			if(discountType == 2)
			amountLabelTV.setText(getString(R.string.discount_per));
			else
			{
				if(InvoiceUtils.prefs.getInt("CurrencyIndex", -1) == -1)
				amountLabelTV.setText(getString(R.string.amount)+ " ("+NumberFormat.getCurrencyInstance().getCurrency().getSymbol(Locale.getDefault())+")");
				else
				amountLabelTV.setText(getString(R.string.amount)+ " ("+InvoiceUtils.prefs.getString("CustomCurrencySymbol", "")+")");
			}
			// The previous amount is prefilled only for the two types that use it.
			amountField.setText(InvoiceUtils.formatDecimal(this.getIntent().getFloatExtra("INV_DISCOUNT_VAL", 0.0f)));
		}
		else
		amountLayout.setVisibility(View.GONE);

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
			String amtString = amountField.getText().toString().trim();
			// The field is parsed even while hidden, so the returned value is whatever it holds,
			// or 0 when it is empty.
			float amount = 0.0f;
			if(amtString!=null&&!amtString.equals(""))
			amount = InvoiceUtils.parseAmount(amtString);
			
			Intent intent = new Intent();
			intent.putExtra("INV_DISCOUNT_TYPE", IMDiscountInfo.this.discountType);
			intent.putExtra("INV_DISCOUNT_VAL", amount);
			// The result is set before leaving so it reaches the caller; cancel sets none, and the
			// caller receives RESULT_CANCELED.
			setResult(RESULT_OK, intent);
			onBackPressed();
		}
	}

	class CancelClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	}
}
