/*
 * Builds the settings list in code: a passcode entry, a date format entry, a currency group and a
 * backup group, all stored in the shared "myPref" preferences through InvoiceUtils.prefs. onCreate
 * loads stored values and string arrays before calling buildPreferenceScreen, which needs them for
 * summaries and dialogs. Clicks open dialogs or IMPasscodeScreen. Dialog listeners write the
 * chosen index straight to the preferences and refresh the matching summary. onResume refreshes
 * the passcode summary, because the passcode screens change "IS_PASSWORD_SETUP" while this
 * fragment is hidden.
 */
package droid.apps.invoice.invoicemaker.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import droid.apps.invoice.invoicemaker.InvoiceUtils;
import droid.apps.invoice.invoicemaker.R;

import java.util.Currency;
import java.util.Locale;

@SuppressLint("NewApi")
public class SettingsFragment extends PreferenceFragment{
	
	int fiscalMonth;
	/**
	 * The stored date format index, read once in onCreate. It is used only for the first summary;
	 * later picks update the summary directly.
	 */
	int dateFormat;
	
	Preference dateFormatPref;
	
	/**
	 * Runs parallel to R.array.currency_option: choosing row i of that list stores
	 * currencySymbols[i] as the custom symbol.
	 */
	String[] currencySymbols;
	String[] monthNames;
	/**
	 * Labels for the backup dialog; the row index, not the label, is what gets stored.
	 */
	String[] backupChoices;
	
	Preference backupPref;
	Preference passcodePref;

	private PreferenceScreen buildPreferenceScreen() {
		PreferenceManager prefMgr = getPreferenceManager();
		PreferenceScreen scrn = prefMgr.createPreferenceScreen(getActivity());
		
		passcodePref = new Preference(getActivity());
		passcodePref.setKey("kPass");
		passcodePref.setTitle(getResources().getString(R.string.password_setup));
		
		if(InvoiceUtils.prefs.getBoolean("IS_PASSWORD_SETUP", false))
			passcodePref.setSummary(getResources().getString(R.string.on));
		else
			passcodePref.setSummary(getResources().getString(R.string.off));
				
		scrn.addPreference(passcodePref);
		
		passcodePref.setOnPreferenceClickListener(new PasscodeClickListener());
		
		dateFormatPref = new Preference(getActivity());
		dateFormatPref.setKey("kDateFormat");
		dateFormatPref.setTitle(getString(R.string.select_date_format));
		// The summary shows today's date in the stored format, so the user sees a sample rather
		// than a format name.
		dateFormatPref.setSummary(InvoiceUtils.formatDate(getActivity(), InvoiceUtils.todayKey(), dateFormat));
		scrn.addPreference(dateFormatPref);	
		
		dateFormatPref.setOnPreferenceClickListener(new DateFormatClickListener());
	
		PreferenceCategory currencyPrefCat = new PreferenceCategory(getActivity());
		currencyPrefCat.setTitle(getResources().getString(R.string.currency));
		scrn.addPreference(currencyPrefCat);	
		
		// The currency of the device's default locale; only its code appears, in the checkbox
		// summary.
		Currency currency = Currency.getInstance(Locale.getDefault());
		
		final CheckBoxPreference defaultCurrencyPref = new CheckBoxPreference(getActivity());
		defaultCurrencyPref.setKey("kDefaultCurrency");
		defaultCurrencyPref.setTitle(getResources().getString(R.string.use_phone_currency));
		defaultCurrencyPref.setSummary(getResources().getString(R.string.use_phone_default_currency)+" "+currency.getCurrencyCode());
		currencyPrefCat.addPreference(defaultCurrencyPref);
		
		// A CurrencyIndex of -1, or no stored value, means the device currency: the box is checked
		// and manual choice is disabled. Any stored index of 0 or more reverses both.
		if(InvoiceUtils.prefs.getInt("CurrencyIndex", -1) == -1)
			defaultCurrencyPref.setChecked(true);
		else
			defaultCurrencyPref.setChecked(false);
			
		final Preference currencyPref = new Preference(getActivity());
		currencyPref.setKey("kCurrency");
		currencyPref.setTitle(getResources().getString(R.string.set_currency_manually));
		currencyPref.setSummary(getResources().getString(R.string.set_currency_manually_summary));
		currencyPrefCat.addPreference(currencyPref);
	
		  if(InvoiceUtils.prefs.getInt("CurrencyIndex", -1) == -1)
			  currencyPref.setEnabled(false);
			else
				currencyPref.setEnabled(true);
			
			    
		defaultCurrencyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the box's new state. Checking it resets CurrencyIndex to -1 and
				// clears the custom symbol; unchecking it only enables manual choice. Returning
				// true lets the box take the new value.
				boolean isEnabled = Boolean.parseBoolean((newValue.toString()));
				if(isEnabled){
					Editor editor = InvoiceUtils.prefs.edit();
					editor.putInt("CurrencyIndex", -1);
					editor.putString("CustomCurrencySymbol","");
					editor.commit();
				}
				currencyPref.setEnabled(!Boolean.parseBoolean((newValue.toString())));
					return true;
			}
		});
		
		currencyPref.setOnPreferenceClickListener(new CurrencyClickListener());
		
		int nBackup = InvoiceUtils.backupsToKeep();
		backupPref = new Preference(getActivity());
		backupPref.setKey("kNoOfBackup");
		backupPref.setTitle(getString(R.string.keep_no_of_backup));
		// A result of -1 is shown as unlimited; any other value is shown as a count.
		if(nBackup == -1)
			backupPref.setSummary(getString(R.string.unlimited));
		else
			backupPref.setSummary(getString(R.string.keep_no_of_backup_summary)+" : "+nBackup);
		
		PreferenceCategory backupPrefCat = new PreferenceCategory(getActivity());
		backupPrefCat.setTitle(getResources().getString(R.string.backup_db));
		scrn.addPreference(backupPrefCat);
		
		backupPrefCat.addPreference(backupPref);
		
		backupPref.setOnPreferenceClickListener(new BackupClickListener());
		
		return(scrn);
	}
	
	class BackupClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference preference) {
			showBackupCountDialog();
			return true;
		}	
	}
	
	class PasscodeClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference preference) {
			 startActivity(new Intent(getActivity(), IMPasscodeScreen.class));
			return true;
		}	
	}
	
	class CurrencyClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference preference) {
			showCurrencyDialog();
			return true;
		}	
	}
	
	private void showBackupCountDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setItems(backupChoices, new BackupCountListener())	
		.setNegativeButton(android.R.string.cancel,  new DismissListener());	
		final AlertDialog dialog = builder.create();	
		dialog.show();
	}
	
	class BackupCountListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Editor editor = InvoiceUtils.prefs.edit();	 
			// Stores the row index; for example, picking "10" stores 3. The summary is then
			// rebuilt from InvoiceUtils.backupsToKeep() rather than from the label.
			editor.putInt("NumberOfBackupToKeep", which);
			editor.commit();	 
			int nBackup = InvoiceUtils.backupsToKeep();
			if(nBackup == -1)
				backupPref.setSummary(getString(R.string.unlimited));
			else
				backupPref.setSummary(getString(R.string.keep_no_of_backup_summary)+" : "+nBackup);
		}	
	}
	
	class DismissListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();		
		}
		
		
	}
	
	class DateFormatClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference preference) {
			showDateFormatDialog();
			return true;
		}	
	}


	class DateFormatSelectListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Editor editor = InvoiceUtils.prefs.edit();		
			// Stores the row index from showDateFormatDialog; for example, the row "2013-12-31"
			// stores 4. The summary then redraws today's date with that index.
			editor.putInt("DateFormat", which);
			editor.commit();
		
		    dateFormatPref.setSummary(InvoiceUtils.formatDate(getActivity(), InvoiceUtils.todayKey(), which));
			
		}
		
	}
	
	class CancelListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
		
	}
	
	private void showCurrencyDialog(){
		
		String[] currencyStr = getResources().getStringArray(R.array.currency_option);		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Preselects the stored index, and -1 preselects nothing. The null listener means the
		// choice is read only when OK is pressed.
		builder.setSingleChoiceItems(currencyStr, InvoiceUtils.prefs.getInt("CurrencyIndex", -1), null)
		.setCancelable(true)
		.setPositiveButton(android.R.string.ok, 
	    		new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 AlertDialog alertDialog = (AlertDialog) dialog;
						 // The list reports a negative position when no row is checked, and OK
						 // then changes nothing.
						 int selectedPosition = alertDialog.getListView().getCheckedItemPosition();
						 // nothing selected
						 if(selectedPosition < 0)
							 return;
						 Editor editor = InvoiceUtils.prefs.edit();		
						 editor.putInt("CurrencyIndex", selectedPosition);
						 editor.putString("CustomCurrencySymbol",currencySymbols[selectedPosition]);
						 editor.commit();	
					}
				}
				)
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});						
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showDateFormatDialog(){
		// Eleven samples of one fixed date, in the order of format indexes 0 to 10. Rows 0 and 5
		// use the localized month abbreviation.
		String[] format = new String[11];
		
		format[0] = getString(R.string.dec)+" 31, 2013";
		format[1] = "12/31/2013";
		format[2] = "31/12/2013";
		format[3] = "2013/12/31";
		format[4] = "2013-12-31";
		format[5] = getString(R.string.dec)+"-31-2013";
		format[6] = "12-31-2013";
		format[7] = "31-12-2013";
		format[8] = "12.31.2013";
		format[9] = "31.12.2013";
		format[10] = "2013.12.31";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.select_date_format))
		.setCancelable(true)		
		.setItems(format,  new DateFormatSelectListener())
		.setNegativeButton(android.R.string.cancel, new CancelListener());	
		final AlertDialog dialog = builder.create();	
		dialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Sets the static handle before buildPreferenceScreen or any listener reads it.
		InvoiceUtils.prefs = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
		dateFormat = InvoiceUtils.prefs.getInt("DateFormat", 0);
		
		fiscalMonth = InvoiceUtils.prefs.getInt("FiscalMonth", 1);
		currencySymbols = getResources().getStringArray(R.array.currency_symbol_arr);
		monthNames = getResources().getStringArray(R.array.monthStr);	
		// Six choices, the last one labelled unlimited.
		backupChoices = new String[]{"1", "3", "5", "10", "20", getString(R.string.unlimited)};

		setPreferenceScreen(buildPreferenceScreen());	
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
	
		super.onResume();
		
		// Runs again after returning from IMPasscodeScreen, which rewrites the flag in its
		// onResume and in its checkbox handler.
		if(InvoiceUtils.prefs.getBoolean("IS_PASSWORD_SETUP", false))
			passcodePref.setSummary(getResources().getString(R.string.on));
		else
			passcodePref.setSummary(getResources().getString(R.string.off));	
	}

}
