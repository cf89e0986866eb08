/*
 * Second step of passcode setup: the user re-types a four-digit code on an on-screen keypad, and
 * it is compared with the "PASSCODE" extra from the first step. On a match the code is stored in
 * preferences under "PASSCODE" and the screen closes. On a mismatch IMPasswordActivity is reopened
 * with PASSCODE_MISMATCH set, and this screen closes. entryIndex and enteredPasscode are shared by
 * digit entry and the back button and always move together.
 */
package droid.apps.invoice.invoicemaker.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.R;
import droid.apps.invoice.invoicemaker.InvoiceUtils;

public class IMConfirmPasswordActivity extends Activity implements View.OnClickListener{
	EditText pass1Field, pass2Field, pass3Field, pass4Field;
	
	String enteredPasscode = "";
	/**
	 * Position of the next box to fill, from 1 to 4; 5 means all four digits are in.
	 */
	int entryIndex=1;
	
	/**
	 * Writes the digit into the box at entryIndex and appends it to enteredPasscode. Typing 1, 2,
	 * 3, 4 gives "1234" with entryIndex 5, which triggers the comparison.
	 */
	private void enterDigit(int digit) {
		switch(entryIndex) {
		case 1: pass1Field.setText(digit+""); break;
		case 2: pass2Field.setText(digit+""); break;
		case 3: pass3Field.setText(digit+""); break;
		case 4: pass4Field.setText(digit+""); break;
		}
		
		// At index 5 further digits are ignored, because no box matches and the code is not
		// extended.
		if(entryIndex < 5) {
			entryIndex++;
			enteredPasscode = enteredPasscode + digit;
			
			if(entryIndex == 5) {
				// If the extra is absent, prevPasscode is null, equals returns false, and the
				// mismatch path runs.
				String prevPasscode = getIntent().getStringExtra("PASSCODE");
				if(enteredPasscode.equals(prevPasscode)) {
					SharedPreferences.Editor prefEditor = InvoiceUtils.prefs.edit();
					prefEditor.putString("PASSCODE", enteredPasscode);
					prefEditor.commit();
					finish();
				}else {
					Intent i = new Intent(this, IMPasswordActivity.class);
					i.putExtra("PASSCODE_MISMATCH", true);
					startActivity(i);
					finish();
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn0:
			enterDigit(0);
			break;
		case R.id.btnBack:
			// Back clears the last filled box (the one before entryIndex) and drops the last
			// digit. From index 3 with "12" it clears box 2, leaving index 2 and "1"; at index 1
			// it does nothing.
			switch(entryIndex) {
			case 2: pass1Field.setText(""); break;
			case 3: pass2Field.setText(""); break;
			case 4: pass3Field.setText(""); break;
			case 5: pass4Field.setText(""); break;
			}
			
			if(entryIndex > 1) {
				entryIndex--;
				
				if(enteredPasscode.length() > 0)
					enteredPasscode = enteredPasscode.substring(0,enteredPasscode.length()-1);
			}
			break;
		case R.id.btn1:
			enterDigit(1);
			break;
		case R.id.btn2:
			enterDigit(2);
			break;
		case R.id.btn3:
			enterDigit(3);
			break;
		case R.id.btn4:
			enterDigit(4);
			break;
		case R.id.btn5:
			enterDigit(5);
			break;
		case R.id.btn6:
			enterDigit(6);
			break;
		case R.id.btn7:
			enterDigit(7);
			break;
		case R.id.btn8:
			enterDigit(8);
			break;
		case R.id.btn9:
			enterDigit(9);
			break;
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.impassword_setup);
		
		// Must be set before enterDigit saves a matching code through it.
		InvoiceUtils.prefs = getSharedPreferences("myPref", MODE_PRIVATE); // load from my preferences
		
		TextView titleTV = (TextView)findViewById(R.id.titleTV); // text view
		titleTV.setText(""+this.getString(R.string.confirm_passcode));
		
		pass1Field = (EditText)findViewById(R.id.pass1);
		pass2Field = (EditText)findViewById(R.id.pass2);
		pass3Field = (EditText)findViewById(R.id.pass3);
		pass4Field = (EditText)findViewById(R.id.pass4);
		
		Button btn1 = (Button)findViewById(R.id.btn1);
		Button btn2 = (Button)findViewById(R.id.btn2);
		Button btn3 = (Button)findViewById(R.id.btn3);
		Button btn4 = (Button)findViewById(R.id.btn4);
		Button btn5 = (Button)findViewById(R.id.btn5);
		Button btn6 = (Button)findViewById(R.id.btn6);
		Button btn7 = (Button)findViewById(R.id.btn7);
		Button btn8 = (Button)findViewById(R.id.btn8);
		Button btn9 = (Button)findViewById(R.id.btn9);
		Button btn0 = (Button)findViewById(R.id.btn0);
		RelativeLayout backButton = (RelativeLayout)findViewById(R.id.btnBack);
		
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);
		btn7.setOnClickListener(this);
		btn8.setOnClickListener(this);
		btn9.setOnClickListener(this);
		btn0.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
}
