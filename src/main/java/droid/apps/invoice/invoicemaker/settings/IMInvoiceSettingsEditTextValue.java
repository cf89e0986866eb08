/*
 * Builds a form at runtime for one invoice setting, chosen by the "Value" extra. Types 0 and 1 get
 * two rows, invoice and estimate, for prefixes or notes; types 2 to 4 get a single field for the
 * email message, CC or BCC. Save writes back to the matching preference keys and closes. Which
 * EditText fields are non-null tells save which branch applies, and valueType picks the keys. It
 * reads InvoiceUtils.prefs without assigning it, so that static must already be set when this
 * activity starts.
 */
package droid.apps.invoice.invoicemaker.settings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.R;
import droid.apps.invoice.invoicemaker.InvoiceUtils;

@SuppressLint("NewApi")
public class IMInvoiceSettingsEditTextValue extends android.support.v7.app.AppCompatActivity {
	/* value 0 - Prefix / 1 - Notes / 2 - Email_msg / 3 - Email_cc / 4 - Email_bcc
	 */
	EditText invoiceEdit, estimateEdit, emailEdit;
	/**
	 * Container that is emptied and then filled with the generated rows.
	 */
	LinearLayout rowLayout;
	/**
	 * Set in onCreate and read again on save to choose the preference keys.
	 */
	int valueType;
	
	private EditText createEditText(String txt) {
		EditText et = new EditText(this);
		et.setPadding(10, 20, 10, 10);
		et.setText(txt);
		return et;
	}
	
	/**
	 * Label with a light grey background; fontSize is in sp, so it follows the user's text scale.
	 */
	private TextView createLabel(String txt, int colorInt, float fontSize) {
		TextView tv = new TextView(this);
		tv.setPadding(10, 20, 10, 10);
		tv.setText(txt);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		tv.setTextColor(colorInt);
		tv.setBackgroundColor(Color.parseColor("#D3D3D3"));		    
		return tv;
	}
	
	/**
	 * Full-width vertical row with 20 px margins above and below, holding a label and its field.
	 */
	private LinearLayout createRow() {
		LinearLayout row = new LinearLayout(this);
		
		LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParam.setMargins(0, 20, 0, 20);
		row.setLayoutParams(rowParam);
		row.setOrientation(LinearLayout.VERTICAL);
		
		return row;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imlist1);
		
		rowLayout = (LinearLayout)findViewById(R.id.row);
		// Removes any children from the layout so only the rows built here are shown.
		rowLayout.removeAllViews();
		
		// A missing extra means 0 (prefixes). Values outside 0 to 4 build no rows, and save then
		// only finishes.
		valueType = getIntent().getIntExtra("Value", 0);
		switch(valueType) {
		case 0:
		case 1:
			String prefix = getString(R.string.prefix);
			// Falls back to the resource labels when no prefix has been saved yet.
			String finalInvoiceText = InvoiceUtils.prefs.getString("invoice_prefix", getString(R.string.invoice_no));
			String finalEstimateText = InvoiceUtils.prefs.getString("estimate_prefix", getString(R.string.estimate_no));
			
			// Notes replace both the title text and the values and default to empty.
			if(valueType == 1) {
				prefix = getString(R.string.notes);
				finalInvoiceText = InvoiceUtils.prefs.getString("invoice_note", "");
				finalEstimateText = InvoiceUtils.prefs.getString("estimate_note", "");
			}
			getSupportActionBar().setTitle(prefix);
			
			LinearLayout row1 = createRow();
		    // The label joins the type word and the setting name, for example the invoice string
		    // plus " " plus the prefix string.
		    TextView invoiceLabel = createLabel(getString(R.string.invoice)+" "+prefix, Color.BLACK, 16);
		    
		    invoiceEdit = createEditText(finalInvoiceText);
		    
		    row1.addView(invoiceLabel);
		    row1.addView(invoiceEdit);
		    
		    LinearLayout row2 = createRow();
		    TextView estimateLabel = createLabel(getString(R.string.estimate)+" "+prefix, Color.BLACK, 16);
		    
		    estimateEdit = createEditText(finalEstimateText);
		    
		    row2.addView(estimateLabel);
		    row2.addView(estimateEdit);
		    
		    rowLayout.addView(row1);
		    rowLayout.addView(row2);
		    break;
		case 2:
		case 3:
		case 4:
			String curValue = "";
			
			// The email message falls back to the default message resource until one is saved.
			if(valueType == 2) {
				curValue = InvoiceUtils.prefs.getString("email_msg", getString(R.string.email_msg_txt));
			}
			
			// Starts as the message title and is replaced for CC and BCC. Only those two types get
			// the grey hint label, and both use the same hint string.
			String typeTxt = getString(R.string.email_msg);
			TextView emailTV = null;
			if(valueType == 3) {
				curValue = InvoiceUtils.prefs.getString("email_cc", "");
				typeTxt = getString(R.string.email_cc);
				emailTV = createLabel(getString(R.string.email_cc_txt), Color.GRAY, 12);
			}else if(valueType == 4) {
				curValue = InvoiceUtils.prefs.getString("email_bcc", "");
				typeTxt = getString(R.string.email_bcc);
				emailTV = createLabel(getString(R.string.email_cc_txt), Color.GRAY, 12);
			}
			getSupportActionBar().setTitle(typeTxt);
			
			LinearLayout emailRow = createRow();
			
			emailEdit = createEditText(curValue);
			emailRow.addView(emailEdit);
			// The hint goes below the field and appears only for CC and BCC.
			if(emailTV != null)
				emailRow.addView(emailTV);
			
			rowLayout.addView(emailRow);
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.cancelBtn:
			finish();
			return true;
		case R.id.saveBtn:
			// Both fields exist only for types 0 and 1.
			if(invoiceEdit != null && estimateEdit != null) {
				String invoicePrefix = invoiceEdit.getText().toString().trim();
				String estimatePrefix = estimateEdit.getText().toString().trim();
			
				SharedPreferences.Editor prefEditor = InvoiceUtils.prefs.edit();
				// Prefixes are stored only as a pair. For example, "INV" with an empty estimate
				// prefix writes nothing, keeps both old values, and the screen still closes.
				if(valueType == 0) {
					// empty prefixes are not stored
					if(invoicePrefix != null && !invoicePrefix.equals("") && estimatePrefix != null && !estimatePrefix.equals("")) {
						prefEditor.putString("invoice_prefix", invoicePrefix);
						prefEditor.putString("estimate_prefix", estimatePrefix);
					}
				}else {
					// Notes are stored even when empty, so clearing a field removes the saved
					// note.
					prefEditor.putString("invoice_note", invoicePrefix);
					prefEditor.putString("estimate_note", estimatePrefix);
				}
				prefEditor.commit();
			}
			
			// emailEdit exists only for types 2 to 4. For type 2 the value is the message text,
			// not an address.
			if(emailEdit != null) {
				String emailAddress = emailEdit.getText().toString().trim();
				SharedPreferences.Editor prefEditor = InvoiceUtils.prefs.edit();
				
				if(valueType == 2)
					prefEditor.putString("email_msg", emailAddress);
				else if(valueType == 3)
					prefEditor.putString("email_cc", emailAddress);
				else if(valueType == 4)
					prefEditor.putString("email_bcc", emailAddress);
				prefEditor.commit();
			}
			
			// Closes after save whether or not anything was written.
			finish();
			return true;
		default: return super.onOptionsItemSelected(item);
		}
	}
}
