/*
 * Lets the user choose an invoice's tax mode, rate and inclusive flag, prefilled from the
 * INV_TAX_* extras. The spinner position decides which inputs show: 0 hides them all, 1 shows only
 * the inclusive option, and 2 shows the rate and the inclusive option. Saving hands the values
 * back to the caller in a RESULT_OK intent rather than writing them to the database. Save and
 * cancel both leave through onBackPressed, which first shows an interstitial ad if one has loaded.
 */
package droid.apps.invoice.invoicemaker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class IMTaxInfo extends android.support.v4.app.FragmentActivity{
	EditText rateEdit;
	CheckBox inclusiveCheck;
	TextView inclusiveInfo;
	Spinner typeSpinner;
	InvoiceDatabase dbHelper;
	int taxType;
	
	/**
	 * Built and loaded in onCreate. If building it throws, it stays null, and the try in
	 * onBackPressed absorbs that.
	 */
	private InterstitialAd interstitialAd;
	
	private void loadInterstitialAd(){
		try{
			interstitialAd=new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.full));
	    	AdRequest adRequest = new AdRequest.Builder().build();
	    	interstitialAd.loadAd(adRequest);
		}catch(Exception ae){};
	    
	}
	
	@Override
	public void onBackPressed(){
		try{
			// A loaded ad is shown before the screen finishes; if none has loaded, the screen
			// simply closes.
			if(interstitialAd.isLoaded()){
				interstitialAd.show();
			}
		}catch(Exception ae){};
		
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imtax);
		 
		loadInterstitialAd();
		
		dbHelper=new InvoiceDatabase(this);
		dbHelper.open();
		rateEdit=(EditText)findViewById(R.id.rateET);
		inclusiveCheck=(CheckBox)findViewById(R.id.is_inclusiveChk);
		inclusiveInfo=(TextView)findViewById(R.id.inclu_info);
		typeSpinner = ((Spinner) findViewById(R.id.typeSpinner));
		
		rateEdit.setText(""+InvoiceUtils.formatNumber(getIntent().getFloatExtra("INV_TAX_RATE", 0)));
		
		if(getIntent().getIntExtra("INV_TAX_IS_INCLUSIVE", 0)==0){
			inclusiveCheck.setChecked(false);
		}else{
			inclusiveCheck.setChecked(true);
		}
		
		final LinearLayout rateLayout=(LinearLayout)findViewById(R.id.rateLay);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.tax_options_array));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		typeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View view, int pos, long arg3) {
						// The spinner position is stored directly as the tax type, so the order of
						// tax_options_array defines the type codes.
						taxType=pos;
						if (taxType==1) {
							//Show only inclusive
							
							inclusiveCheck.setVisibility(View.VISIBLE);
							inclusiveInfo.setVisibility(View.VISIBLE);
							rateLayout.setVisibility(View.GONE);
						}else if(taxType==2){
							//Show rate and inclusive
							rateLayout.setVisibility(View.VISIBLE);
							inclusiveCheck.setVisibility(View.VISIBLE);
							inclusiveInfo.setVisibility(View.VISIBLE);
						}else{
							//hide all
							rateLayout.setVisibility(View.GONE);
							inclusiveCheck.setVisibility(View.GONE);
							inclusiveInfo.setVisibility(View.GONE);
						}
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		
		// Visibility is also set below, so the form is right before the spinner callback first
		// fires.
		taxType=getIntent().getIntExtra("INV_TAX_TYPE", 0);
		typeSpinner.setSelection(taxType);
		
		if (taxType==1) {
			//Show only inclusive
			inclusiveCheck.setVisibility(View.VISIBLE);
			inclusiveInfo.setVisibility(View.VISIBLE);
		}else if(taxType==2){
			//Show rate and inclusive
			rateLayout.setVisibility(View.VISIBLE);
			inclusiveCheck.setVisibility(View.VISIBLE);
			inclusiveInfo.setVisibility(View.VISIBLE);
		}else{
			//hide all
			rateLayout.setVisibility(View.GONE);
			inclusiveCheck.setVisibility(View.GONE);
			inclusiveInfo.setVisibility(View.GONE);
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
	
	
	class SaveClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			String rateStr=rateEdit.getText().toString().trim();
			float rate=0;
			// The rate is parsed whatever the type, so a hidden field still sends its value. For
			// example, type 0 with 5 left in the field returns 5.
			if(rateStr!=null && !rateStr.equals("")){
				rate=InvoiceUtils.parseAmount(rateStr);
			}
			int isInclu=0;
			if(inclusiveCheck.isChecked()){
				isInclu=1;
			}
			Intent intent=new Intent();
			intent.putExtra("INV_TAX_TYPE", taxType);
			// Returned under INV_TAX_INCLUSIVE, a different key from the INV_TAX_IS_INCLUSIVE
			// extra read in onCreate.
			intent.putExtra("INV_TAX_INCLUSIVE", isInclu);
			intent.putExtra("INV_TAX_RATE", rate);
			// The result is set before onBackPressed, so the caller receives it when the screen
			// finishes.
			setResult(RESULT_OK,intent);
			onBackPressed();
		}
		
	}
	
	class CancelClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// No result is set here, so the caller gets the activity's default cancelled result.
			onBackPressed();
		}
		
	}
}
