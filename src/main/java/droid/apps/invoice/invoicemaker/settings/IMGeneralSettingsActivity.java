/*
 * Fills the screen with one of two preference fragments: SettingsFragment when the "GEN_SETTING"
 * extra is true or absent, otherwise InvoiceSettingsFragment, with the action bar titled from the
 * "Title" extra.
 */
package droid.apps.invoice.invoicemaker.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

@SuppressLint("NewApi")
public class IMGeneralSettingsActivity  extends android.support.v7.app.AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Display the fragment as the main content.
	    if(getIntent().getBooleanExtra("GEN_SETTING", true)) {
	    	getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	    }else {
	    	getSupportActionBar().setTitle(getIntent().getStringExtra("Title"));
	    	getFragmentManager().beginTransaction().replace(android.R.id.content, new InvoiceSettingsFragment()).commit();
	    }	    
	}

}
