/*
 * Lets the user turn a four-digit passcode on or off, and store a security question and answer, in
 * the shared "myPref" preferences held in InvoiceUtils.prefs. onResume works out the checkbox
 * state from whether a non-empty "PASSCODE" is stored, then writes that result back as
 * "IS_PASSWORD_SETUP", so the flag read by the settings list follows the stored code. Checking the
 * box opens IMPasswordActivity to choose a code, and unchecking it removes the code. The save and
 * clear buttons write or remove the "SEC_Q"/"SEC_A" pair; those fields and both buttons are
 * enabled only while the box is checked.
 */
package droid.apps.invoice.invoicemaker.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import droid.apps.invoice.invoicemaker.InvoiceUtils;
import droid.apps.invoice.invoicemaker.R;

public class IMPasscodeScreen extends Activity {
	
	CheckBox passcodeCheckBox;
	EditText securityQuestionField;
	EditText securityAnswerField;
	Button saveButton;
	Button cancelButton;
	
	/**
	 * Enables or disables both text fields and both buttons together, so the security pair can't
	 * be edited while the passcode is off.
	 */
	void setFieldsEnabled(boolean isEnabled){
		securityQuestionField.setEnabled(isEnabled);
		securityAnswerField.setEnabled(isEnabled);
		saveButton.setEnabled(isEnabled);
		cancelButton.setEnabled(isEnabled);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.impasscode_screen);
		
		// The ad loads inside a catch-all, so a missing ad view or an ad error never stops the
		// screen from opening.
		try{
		AdRequest adRequest = new AdRequest.Builder().build();
		AdView adView = (AdView)findViewById(R.id.adView);
		adView.loadAd(adRequest);
		}catch(Exception ex){}
		
		// Assigns the shared static handle here, so this screen does not depend on another screen
		// having set it first.
		InvoiceUtils.prefs = getSharedPreferences("myPref", MODE_PRIVATE);
		
		
		passcodeCheckBox = (CheckBox)findViewById(R.id.passcodeCheckBtn);
		securityQuestionField = (EditText)findViewById(R.id.security_Q_ET);
		securityAnswerField  = (EditText)findViewById(R.id.security_A_ET);
		
		saveButton = (Button)findViewById(R.id.saveBtn);
		cancelButton = (Button)findViewById(R.id.cancelBtn);
		
		
		// Only the question is restored; the stored answer is never shown again.
		if(InvoiceUtils.prefs.contains("SEC_Q"))
			securityQuestionField.setText(InvoiceUtils.prefs.getString("SEC_Q",""));
		
		// Here the checkbox still has its layout default; onResume runs after onCreate and sets
		// the real state.
		if(passcodeCheckBox.isChecked())
			setFieldsEnabled(true);
		else
			setFieldsEnabled(false);
		
		saveButton.setOnClickListener(new SaveListener());
		
		cancelButton.setOnClickListener(new ClearListener());
		
		passcodeCheckBox.setOnClickListener(new CheckBoxClickListener());
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		
		boolean flag = false;
		// An empty stored string counts as no passcode. For example, "PASSCODE" = "" gives flag
		// false: the box is unchecked and the fields are disabled.
		if(InvoiceUtils.prefs.contains("PASSCODE") && !InvoiceUtils.prefs.getString("PASSCODE", "").equals("")){
			flag = true;
		}
		passcodeCheckBox.setChecked(flag);
		setFieldsEnabled(flag);
		// Committing on every resume keeps "IS_PASSWORD_SETUP" in step after returning from the
		// passcode screens, whether or not they stored a code.
		Editor editor = InvoiceUtils.prefs.edit();
		editor.putBoolean("IS_PASSWORD_SETUP", flag);
		editor.commit();
	}
	
	class SaveListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			String question = securityQuestionField.getText().toString().trim();
			String answer = securityAnswerField.getText().toString().trim();
			
			EditText field;
			// Input is trimmed first, so a question made only of spaces counts as missing. The
			// question is checked before the answer, so only one field shows an error at a time.
			if(question == null || question.equals(""))
				field = securityQuestionField;
			else if(answer == null || answer.equals("")){
				field = securityAnswerField;
			}else{
				// Both values go in one commit and the screen closes; the return skips the error
				// line below.
				Editor editor = InvoiceUtils.prefs.edit();
				editor.putString("SEC_Q", question);
				editor.putString("SEC_A", answer);
				editor.commit();
				finish();
				return;
			}
			
			field.setError(getString(R.string.missing_input));			
		}	
	}
	
	class ClearListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// Only the security pair is removed; the passcode and its flag are left as they are.
			Editor editor = InvoiceUtils.prefs.edit();
			
			if(InvoiceUtils.prefs.contains("SEC_Q"))
				editor.remove("SEC_Q");
			
			if(InvoiceUtils.prefs.contains("SEC_A"))
				editor.remove("SEC_A");
			
			editor.commit();
			securityQuestionField.setText("");
			securityAnswerField.setText("");
		}	
	}
	
	class CheckBoxClickListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			Editor editor = InvoiceUtils.prefs.edit();
			// The flag follows the click at once. If the user backs out of IMPasswordActivity
			// without a code, onResume resets the flag from the stored passcode.
			editor.putBoolean("IS_PASSWORD_SETUP", ((CheckBox)view).isChecked());
			if(((CheckBox)view).isChecked()){
				setFieldsEnabled(true);
				 startActivity(new Intent(IMPasscodeScreen.this, IMPasswordActivity.class));
			}else{
				setFieldsEnabled(false);
				// Unchecking deletes the stored code, so the next onResume also finds the passcode
				// off.
				if(InvoiceUtils.prefs.contains("PASSCODE"))
				editor.remove("PASSCODE");
			}
		
			editor.commit();
		}		
	}

}
