/*
 * Shows the invoice settings as a preference screen built in code instead of from XML, with values
 * stored in the "myPref" SharedPreferences. onCreate must place that preferences object in the
 * static InvoiceUtils.prefs before building the screen, because the builder and every listener
 * read and write through it. The text entries open IMInvoiceSettingsEditTextValue with a "Value"
 * extra, and nothing comes back here from that screen. Tax and terms open their screens for a
 * result, and onActivityResult stores the returned values in both the fields and the preferences.
 * The two checkboxes write 1 or 0 to the preferences as soon as they are toggled.
 */
package droid.apps.invoice.invoicemaker.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import droid.apps.invoice.invoicemaker.IMInvoiceInfo;
import droid.apps.invoice.invoicemaker.IMTaxInfo;
import droid.apps.invoice.invoicemaker.InvoiceUtils;
import droid.apps.invoice.invoicemaker.R;

@SuppressLint("NewApi")
public class InvoiceSettingsFragment extends PreferenceFragment 
{
	/**
	 * Cached copies of the stored tax and terms settings: loaded in onCreate, sent as extras when
	 * the tax or terms screen opens, and replaced when that screen returns RESULT_OK.
	 */
	float taxRate;
	int taxType,taxInclusive = 1,terms;
	// "Value" extras telling IMInvoiceSettingsEditTextValue which setting to edit
	private final int prefixValue = 0;
	private final int notesValue = 1;
	private final int emailMsgValue = 2;
	private final int emailCcValue = 3;
	private final int emailBccValue = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reassigned on every onCreate; it has to be set before buildPreferenceScreen below, which
		// reads it for the checkbox states.
		InvoiceUtils.prefs = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
		taxType = InvoiceUtils.prefs.getInt("tax_type", 0);
		taxRate = InvoiceUtils.prefs.getFloat("tax_rate", 0);
		taxInclusive = InvoiceUtils.prefs.getInt("tax_is_inclusive",1);
		// The default of 9 here must match the fallback used for "INV_TERMS_VAL" in
		// onActivityResult so an unset value reads the same both ways.
		terms = InvoiceUtils.prefs.getInt("terms", 9);
		
		setPreferenceScreen(buildPreferenceScreen());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK results are stored, so a cancelled tax or terms screen leaves both fields
		// and preferences unchanged; request codes other than 101 and 102 are ignored.
		if(resultCode==Activity.RESULT_OK){
			switch(requestCode){
			case 101:
				// Missing extras fall back to 0, 0 and 1, the same defaults onCreate uses when the
				// keys were never written.
				taxType = data.getIntExtra("INV_TAX_TYPE", 0);
				taxRate = data.getFloatExtra("INV_TAX_RATE", 0);
				
				taxInclusive = data.getIntExtra("INV_TAX_INCLUSIVE",1);
				SharedPreferences.Editor editor = InvoiceUtils.prefs.edit();
				editor.putInt("tax_type", taxType);
				editor.putFloat("tax_rate", taxRate);
				editor.putInt("tax_is_inclusive", taxInclusive);
				// The fields are updated as well as the preferences, so the next TaxClickListener
				// launch sends the values just saved.
				editor.commit();
				break;
			case 102:
				terms = data.getIntExtra("INV_TERMS_VAL", 9);
				SharedPreferences.Editor ed = InvoiceUtils.prefs.edit();
				ed.putInt("terms", terms);
				ed.commit();
				break;
			}
		}
	}

	/**
	 * Entries appear in the order they are added, and each one gets a key, a title from string
	 * resources and its own listener.
	 */
	private PreferenceScreen buildPreferenceScreen(){
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

		Preference prefix = new Preference(getActivity());
		prefix.setKey("kPrefix");
		prefix.setTitle(getResources().getString(R.string.prefix));
		root.addPreference(prefix);
		prefix.setOnPreferenceClickListener(new PrefixClickListener());

		Preference tax = new Preference(getActivity());
		tax.setKey("kTax");
		tax.setTitle(getResources().getString(R.string.tax));
		root.addPreference(tax);
		tax.setOnPreferenceClickListener(new TaxClickListener());

		Preference terms = new Preference(getActivity());
		terms.setKey("kTerms");
		terms.setTitle(getResources().getString(R.string.terms));
		root.addPreference(terms);
		terms.setOnPreferenceClickListener(new TermsClickListener());

		CheckBoxPreference showPhoto = new CheckBoxPreference(getActivity());
		showPhoto.setKey("kClientPhoto");
		showPhoto.setTitle(getResources().getString(R.string.show_client_photo));
		// The stored value is an int rather than a boolean; a missing key counts as 1, so the
		// photo is shown by default.
		if(InvoiceUtils.prefs.getInt("is_show_client_photo", 1)==1)
			showPhoto.setChecked(true);
		else
			showPhoto.setChecked(false);
		root.addPreference(showPhoto);
		showPhoto.setOnPreferenceChangeListener(new ClientPhotoChangeListener());

		final CheckBoxPreference fullypaid = new CheckBoxPreference(getActivity());
		fullypaid.setKey("kFullyPaid");
		fullypaid.setTitle(getResources().getString(R.string.fully_paid));
		// A missing key counts as 0, so not paid; the summary text is shown only while the box is
		// checked, the same rule the listener below applies.
		if(InvoiceUtils.prefs.getInt("is_fully_paid", 0)==1){
			fullypaid.setChecked(true);
			fullypaid.setSummary(getString(R.string.fully_paid_txt));
		} else {
			fullypaid.setChecked(false);
			fullypaid.setSummary("");
		}
		
		root.addPreference(fullypaid);
		// fullypaid is final so this anonymous listener can update its summary when the box is
		// toggled.
		fullypaid.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newValue) {
				// A non-Boolean value skips the write but still falls through to return true.
				if((newValue instanceof Boolean)){
					boolean val = ((Boolean)newValue).booleanValue();
					SharedPreferences.Editor ed = InvoiceUtils.prefs.edit();
					int paid=0;
					if(val){
						paid=1;
						fullypaid.setSummary(getString(R.string.fully_paid_txt));
					} else {
						fullypaid.setSummary("");
					}
					ed.putInt("is_fully_paid",paid);
					ed.commit();
				}
				// Returning true lets the checkbox take the new checked state; false would reject
				// the toggle.
				return true;
			}
		});

		Preference emailMsg = new Preference(getActivity());
		emailMsg.setKey("kEmailMsg");
		emailMsg.setTitle(getResources().getString(R.string.email_msg));
		root.addPreference(emailMsg);
		emailMsg.setOnPreferenceClickListener(new EmailMsgClickListener());

		Preference emailCc = new Preference(getActivity());
		emailCc.setKey("kEmailCc");
		emailCc.setTitle(getResources().getString(R.string.email_cc));
		root.addPreference(emailCc);
		emailCc.setOnPreferenceClickListener(new EmailCcClickListener());

		Preference emailBcc = new Preference(getActivity());
		emailBcc.setKey("kEmailBcc");
		emailBcc.setTitle(getResources().getString(R.string.email_bcc));
		root.addPreference(emailBcc);
		emailBcc.setOnPreferenceClickListener(new EmailBccClickListener());

		Preference notes = new Preference(getActivity());
		notes.setKey("kNotes");
		notes.setTitle(getResources().getString(R.string.notes));
		root.addPreference(notes);
		notes.setOnPreferenceClickListener(new NotesClickListener());

		return root;		
	}

	/**
	 * The prefix, notes and email listeners differ only in the "Value" constant they send, and
	 * they use startActivity, so onActivityResult never sees their results.
	 */
	class PrefixClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent i = new Intent();
			i.putExtra("Value", prefixValue);
			i.setClass(getActivity(), IMInvoiceSettingsEditTextValue.class);
			startActivity(i);				
			return true;
		}

	}

	class NotesClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent i = new Intent();
			i.putExtra("Value", notesValue);
			i.setClass(getActivity(), IMInvoiceSettingsEditTextValue.class);
			startActivity(i);				
			return true;			
		}
	}

	class EmailMsgClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent i = new Intent();
			i.putExtra("Value", emailMsgValue);
			i.setClass(getActivity(), IMInvoiceSettingsEditTextValue.class);
			startActivity(i);				
			return true;			
		}
	}

	class EmailCcClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent i = new Intent();
			i.putExtra("Value", emailCcValue);
			i.setClass(getActivity(), IMInvoiceSettingsEditTextValue.class);
			startActivity(i);				
			return true;			
		}
	}

	class EmailBccClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent i = new Intent();
			i.putExtra("Value", emailBccValue);
			i.setClass(getActivity(), IMInvoiceSettingsEditTextValue.class);
			startActivity(i);				
			return true;			
		}
	}

	/**
	 * Writes 1 when checked and 0 otherwise, to the same key buildPreferenceScreen reads for the
	 * initial state.
	 */
	class ClientPhotoChangeListener implements OnPreferenceChangeListener{

		@Override
		public boolean onPreferenceChange(Preference arg0, Object newValue) {
			if((newValue instanceof Boolean)){
				boolean val = ((Boolean)newValue).booleanValue();
				SharedPreferences.Editor ed = InvoiceUtils.prefs.edit();
				ed.putInt("is_show_client_photo", val ? 1 : 0);
				ed.commit();
			}
			return true;
		}

	}

	/**
	 * Sends the cached tax fields to IMTaxInfo; the reply comes back under request code 101.
	 */
	class TaxClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent i = new Intent();
			i.putExtra("INV_TAX_TYPE", taxType);
			i.putExtra("INV_TAX_RATE", taxRate);
			i.putExtra("INV_TAX_IS_INCLUSIVE", taxInclusive);
			i.setClass(getActivity(), IMTaxInfo.class);
			startActivityForResult(i, 101);
			return true;
		}

	}

	/**
	 * Opens IMInvoiceInfo with the "FROM_PREF" and "IS_INVOICE" flags and the current terms; the
	 * reply comes back under request code 102.
	 */
	class TermsClickListener implements OnPreferenceClickListener{
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent i = new Intent(getActivity(),IMInvoiceInfo.class);
			i.putExtra("FROM_PREF", true);
			i.putExtra("INV_TERMS_VAL", terms);
			i.putExtra("IS_INVOICE", 1);
			startActivityForResult(i, 102);
			return true;
		}
	}
}
