/*
 * Shows a four-box keypad that serves two flows, chosen by the "FROM_HOME" intent extra. Without
 * that extra, four digits are collected and passed as "PASSCODE" to IMConfirmPasswordActivity to
 * set a new code. With it, the digits are compared with the stored "PASSCODE": a match opens
 * IMMainActivity with "SUCCESS" true, and a miss shows an error and clears the entry. The digit
 * and back keys keep currentDigit and enteredPasscode in step. When a security question and answer
 * are both stored, a forgot link offers the question as another way to unlock.
 */
package droid.apps.invoice.invoicemaker.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.IMMainActivity;
import droid.apps.invoice.invoicemaker.InvoiceUtils;
import droid.apps.invoice.invoicemaker.R;

public class IMPasswordActivity extends Activity implements OnClickListener {
	
	EditText pass1Field;
	EditText pass2Field;
	EditText pass3Field;
	EditText pass4Field;
	
	String pendingText = "";
	/**
	 * The box to fill next, from 1 to 4; 5 means all four boxes are filled and enterDigit has
	 * acted on the code.
	 */
	int currentDigit = 1;
	/**
	 * The digits typed so far, in order; its length stays currentDigit minus one.
	 */
	String enteredPasscode = "";
	
	/**
	 * Clears every box and returns to the first digit, so the user can retry after a wrong code
	 * without leaving the screen.
	 */
	private void resetPasscode(){
		pass1Field.setText("");
		pass2Field.setText("");
		pass3Field.setText("");
		pass4Field.setText("");
		
		enteredPasscode = "";
		currentDigit = 1;
	}
	
	
	/**
	 * Writes the digit into the box at currentDigit, then appends it to the code and advances. For
	 * example, keys 4, 7, 1, 9 fill the boxes "4", "7", "1", "9", give enteredPasscode "4719" and
	 * set currentDigit to 5, which triggers the check below.
	 */
	private void enterDigit(int number){
		switch(currentDigit){
		case 1: 
			pass1Field.setText(""+number);
			break;
		case 2: 
			pass2Field.setText(""+number);
			break;
		case 3: 
			pass3Field.setText(""+number);
			break;
		case 4: 
			pass4Field.setText(""+number);
			break;
		}
		
		// Once currentDigit reaches 5, further digits are ignored, so the code never grows past
		// four characters.
		if(currentDigit < 5){
			
			++currentDigit;
			
			enteredPasscode += number;
			// all four digits entered
			if(currentDigit == 5){
				Intent next = null;
				// In the setup flow nothing is stored here; the new code travels in the intent
				// extra to be confirmed.
				if(!getIntent().getBooleanExtra("FROM_HOME", false)){
				 next = new Intent(this, IMConfirmPasswordActivity.class);
				 next.putExtra("PASSCODE",enteredPasscode);
				}else{
					// Compares with the stored code, using "" as the default. For example, stored
					// "4719" and typed "4719" opens the main screen.
					if(enteredPasscode.equals(InvoiceUtils.prefs.getString("PASSCODE", ""))){
						 next = new Intent(this, IMMainActivity.class);
					     next.putExtra("SUCCESS", true);					
					}else{
						// On a mismatch the activity stays open: mismatchTV shows the
						// wrong-passcode text and the entry restarts at box 1.
						TextView textView = (TextView)findViewById(R.id.mismatchTV);
						textView.setText(""+getString(R.string.wrong_passcode));
						textView.setVisibility(View.VISIBLE);	
						resetPasscode();
						return;
					}
				}
				// finish removes the keypad from the back stack, so Back on the next screen does
				// not return here.
				startActivity(next);
				finish();	
				return;
			}
		}
	}
	
	private void showSecurityQuestionDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog message is the stored question. The trimmed answer must equal the stored
		// "SEC_A" exactly, including letter case.
		String question = InvoiceUtils.prefs.getString("SEC_Q", "");
		builder.setMessage(question);
		final EditText answerField = new EditText(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		answerField.setLayoutParams(layoutParams);
		builder.setView(answerField);
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String answer = answerField.getText().toString().trim();
				// A correct answer unlocks the same way as a correct passcode; a wrong one only
				// clears the dialog field, and the user stays on the keypad.
				if(answer.equals(InvoiceUtils.prefs.getString("SEC_A", ""))){
					Intent next = new Intent(IMPasswordActivity.this, IMMainActivity.class);
					next.putExtra("SUCCESS", true);					
					startActivity(next);
					finish();
					return;
				}
				answerField.setText("");
			}});
		builder.setNegativeButton(getString(android.R.string.cancel), new CancelListener());
		builder.show();
		
	}
			
	@Override
	public void onClick(View v) {
		// All ten digit keys and the back key go through this one handler.
		switch(v.getId()){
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
		case R.id.btn0:
			enterDigit(0);
			break;
		case R.id.btnBack:
			// Back empties the last filled box, the one before currentDigit. At currentDigit 3 it
			// clears box 2, drops to 2 and trims "47" to "4". At 1 nothing changes.
			switch(currentDigit){
			case 2:
				pass1Field.setText("");
				break;
			case 3:
				pass2Field.setText("");
				break;
			case 4:
				pass3Field.setText("");
				break;
			case 5:
				pass4Field.setText("");
				break;
			}
			if(currentDigit>1){
				--currentDigit;
				if(enteredPasscode.length() > 0)
				enteredPasscode = enteredPasscode.substring(0, enteredPasscode.length()-1);
			}
			break;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.impassword_setup);
		
		InvoiceUtils.prefs = getSharedPreferences("myPref", MODE_PRIVATE);

		TextView titleTV = (TextView)findViewById(R.id.titleTV);
		
		// The home flow changes the title and shows the forgot link only when both SEC_Q and SEC_A
		// are non-empty.
		if(getIntent().getBooleanExtra("FROM_HOME", false)){
			titleTV.setText(""+getString(R.string.enter_your_passcode));
			if(!InvoiceUtils.prefs.getString("SEC_Q","").equals("") && !InvoiceUtils.prefs.getString("SEC_A","").equals("")){
				TextView forgetPassTV = (TextView)findViewById(R.id.forgetPassTV);
				forgetPassTV.setVisibility(View.VISIBLE);
				forgetPassTV.setOnClickListener(new ForgotPasscodeListener());
			}
		}
		
		// The "PASSCODE_MISMATCH" extra shows mismatchTV from the start with its layout text,
		// because the wrong-passcode text is set only in enterDigit.
		if(getIntent().getBooleanExtra("PASSCODE_MISMATCH", false)){
			TextView textView = (TextView)findViewById(R.id.mismatchTV);
			textView.setVisibility(View.VISIBLE);
		}
		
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
	    // The back key is a RelativeLayout rather than a Button, but it shares the same listener.
	    RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.btnBack);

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
	    btnBack.setOnClickListener(this);
	 }
	
	class ForgotPasscodeListener implements OnClickListener{

		@Override
		public void onClick(View v) {
		     showSecurityQuestionDialog();
			
		}
		
	}
	
	class CancelListener implements DialogInterface.OnClickListener{

		/**
		 * Does nothing; the dialog's own button handling closes it.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
		
	}

}
