/*
 * Shows and edits the business profile stored in the "myPref" shared preferences, and keeps a logo
 * image as a single fixed file at logoPath. onCreate points the static InvoiceUtils.prefs at those
 * preferences, fills every field from it and shows the logo file if one exists. Picking an image
 * copies it over that file, and clearing deletes it. Saving needs a non-empty name and writes
 * every trimmed field back under the same keys. The first save, while IS_FIRST_TIME is true or
 * absent, also inserts a default settings row into InvoiceDatabase, clears the flag and starts
 * IMMainActivity.
 */
package droid.apps.invoice.invoicemaker.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import droid.apps.invoice.invoicemaker.IMMainActivity;
import droid.apps.invoice.invoicemaker.R;
import droid.apps.invoice.invoicemaker.InvoiceDatabase;
import droid.apps.invoice.invoicemaker.InvoiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class IMBusinessSettings extends android.support.v7.app.AppCompatActivity {
	
	AutoCompleteTextView name; // persist
	EditText regisNo, addressLine1, addressLine2, addressLine3, // persist
	phone, mobile, fax, email, web, paypal, check, bankTransfer, other; // persist others
	
	/**
	 * logo is the preview. cancelLogo is made visible only while a logo is shown, and tapping it
	 * removes the logo.
	 */
	ImageView logo, cancelLogo;
	/**
	 * Fixed destination shared by onCreate (display), onActivityResult (overwrite) and
	 * LogoClearListener (delete), so each pick replaces the previous logo.
	 */
	String logoPath = InvoiceUtils.storageRoot + File.separator + "Invoice" + File.separator + "logo.jpg";
	
	/**
	 * Copies the file at sourcePath over logoPath byte for byte. A missing source does nothing,
	 * unmounted storage shows a toast, and any exception is swallowed, so the caller gets no sign
	 * of failure.
	 */
	private void copyToLogo(String sourcePath) {
		try{
			if(InvoiceUtils.isStorageMounted()) {
				File sourceFile = new File(sourcePath);
				File destFile = new File(logoPath);
				// On the first start the app's folder does not exist yet.
				destFile.getParentFile().mkdirs();
				if(sourceFile.exists()) {
					// Opening a FileOutputStream truncates the destination, so an older and larger
					// logo leaves no trailing bytes behind the new one.
					try (FileInputStream fIn = new FileInputStream(sourceFile);
		            FileOutputStream fOut = new FileOutputStream(destFile)) {
		            FileChannel inSrc = fIn.getChannel();
		            FileChannel outDest = fOut.getChannel();
		            outDest.transferFrom(inSrc, 0, inSrc.size());
		            }
				}
			}else {
				Toast.makeText(this, getString(R.string.sdcard_not_mounted), Toast.LENGTH_LONG).show();
			}
		}catch(Exception e) {}
	 }
	
	public Uri getFileUri(String packageName, File file) {
		Uri uri = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				uri = FileProvider.getUriForFile(this, packageName+".provider", file);
			else
				uri = Uri.fromFile(file);
		} catch(NullPointerException e) {}
		return uri;
		
	}

	/**
	 * Resolves a picked image's content URI to a file system path by reading the MediaStore DATA
	 * column from the first result row. The cursor is closed in finally, even when a step throws.
	 */
	public String getRealPathFromUri(Context context, Uri contentUri) {
	      Cursor cursor = null;
	      try {
	           String[] proj = { MediaStore.Images.Media.DATA };
	           cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	           // Throws IllegalArgumentException if the provider has no DATA column, and reading
	           // an empty cursor throws an IndexOutOfBoundsException subclass; onActivityResult
	           // catches both.
	           int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	           cursor.moveToFirst();
	           return cursor.getString(column_index);
	      } finally {
	           if (cursor != null) {
	               cursor.close();
	          }
		}
	}
	
	/**
	 * Opens the system image picker. Request code 100 must match the case in onActivityResult.
	 */
	class LogoPickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent gallery = new Intent(Intent.ACTION_PICK);
			gallery.setType("image/*");
			startActivityForResult(gallery, 100);
		}
		
	}
	
	/**
	 * Returns the preview to the camera icon and deletes the logo file, so the next onCreate finds
	 * no file and shows no logo.
	 */
	class LogoClearListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			logo.setImageResource(android.R.drawable.ic_menu_camera);
			cancelLogo.setVisibility(View.GONE);
			File logoFile = new File(logoPath);
			logoFile.delete();
		}
		
	}
	
	class SignatureClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(IMBusinessSettings.this,IMSignatureActivity.class));
		}
	}
	
	/**
	 * Handles the picker result only for request code 100 with RESULT_OK. A cancelled pick leaves
	 * the current logo unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode) {
			case 100:
				if(resultCode == RESULT_OK){  
		            Uri imageFileUri = intent.getData();
		            try {
			            // Decoding comes first. If it throws, the copy and the preview update are
			            // both skipped and the old logo file stays.
			            Bitmap reqBitmap = InvoiceUtils.decodeSampledBitmap(this, imageFileUri, 140);
			            // If no file path can be resolved, this throws before the preview changes,
			            // so the screen keeps showing the old logo.
			            copyToLogo(getRealPathFromUri(this, imageFileUri));
			            logo.setImageBitmap(reqBitmap);
			            // The clear button is shown only when decoding produced a bitmap.
			            if(reqBitmap != null)
			            	cancelLogo.setVisibility(View.VISIBLE);
			            else
			            	cancelLogo.setVisibility(View.GONE);
		            }catch (FileNotFoundException | IllegalArgumentException | IndexOutOfBoundsException e) {
						// Also reached when the picker gives no file path for the image.
						e.printStackTrace();
					}
		        }
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imbusiness_settings);
		// A failed ad load is swallowed so the settings form still opens.
		try{
			AdRequest adRequest = new AdRequest.Builder().build();
			
			// Look up the AdView as a resource and load a request.
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.loadAd(adRequest);
		}catch(Exception e) {}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Must be assigned before the field loading below and before onOptionsItemSelected, which
		// reads and writes through this shared static.
		InvoiceUtils.prefs = this.getSharedPreferences("myPref",MODE_PRIVATE); // load from my preferences
		
		logo = (ImageView)findViewById(R.id.logo);
		cancelLogo = (ImageView)findViewById(R.id.cancel_logo);
		File file = new File(logoPath);
		// A saved logo is displayed only when the file exists; otherwise the layout's default
		// image and clear-button visibility stay.
		if(file.exists()) {
			try {
		        // Goes through getFileUri so the URI form matches the running API level.
		        Bitmap reqBitmap = InvoiceUtils.decodeSampledBitmap(this, getFileUri(this.getPackageName(), file), 140);
		        logo.setImageBitmap(reqBitmap);
		        cancelLogo.setVisibility(View.VISIBLE);
	        }catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		RelativeLayout logoLayout = (RelativeLayout)findViewById(R.id.logoLay);
		logoLayout.setVisibility(View.VISIBLE);
		logoLayout.setOnClickListener(new LogoPickListener());
		cancelLogo.setOnClickListener(new LogoClearListener());
		
		TextView signTV = (TextView)findViewById(R.id.signTV);
		signTV.setVisibility(View.VISIBLE);
		signTV.setOnClickListener(new SignatureClickListener());
		
		name = (AutoCompleteTextView)this.findViewById(R.id.nameET);
		regisNo = (EditText)this.findViewById(R.id.regisNoET);
		regisNo.setVisibility(View.VISIBLE);
		addressLine1 = (EditText)this.findViewById(R.id.addressLine1ET);
		addressLine2 = (EditText)this.findViewById(R.id.addressLine2ET);
		addressLine3 = (EditText)this.findViewById(R.id.addressLine3ET);
		phone = (EditText)this.findViewById(R.id.phoneET);
		mobile = (EditText)this.findViewById(R.id.mobileET);
		fax = (EditText)this.findViewById(R.id.faxET);
		email = (EditText)this.findViewById(R.id.emailET);
		web = (EditText)this.findViewById(R.id.webET);
		paypal = (EditText)this.findViewById(R.id.paypalET);
		check = (EditText)this.findViewById(R.id.checkET);
		bankTransfer = (EditText)this.findViewById(R.id.bankTransferET);
		other = (EditText)this.findViewById(R.id.otherET);
		
		/* get values from shared preference */
		name.setText(InvoiceUtils.prefs.getString("BUSINESS_NAME", ""));
		// Each key here matches a key written on save; a missing key leaves the field empty.
		regisNo.setText(InvoiceUtils.prefs.getString("BUSINESS_REGIS_NO", ""));
		addressLine1.setText(InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_1", ""));
		addressLine2.setText(InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_2", ""));
		addressLine3.setText(InvoiceUtils.prefs.getString("BUSINESS_ADDRESS_3", ""));
		phone.setText(InvoiceUtils.prefs.getString("BUSINESS_PHONE", ""));
		mobile.setText(InvoiceUtils.prefs.getString("BUSINESS_MOBILE", ""));
		fax.setText(InvoiceUtils.prefs.getString("BUSINESS_FAX", ""));
		email.setText(InvoiceUtils.prefs.getString("BUSINESS_EMAIL", ""));
		web.setText(InvoiceUtils.prefs.getString("BUSINESS_WEBSITE", ""));
		paypal.setText(InvoiceUtils.prefs.getString("BUSINESS_PAYPAL", ""));
		check.setText(InvoiceUtils.prefs.getString("BUSINESS_CHECK", ""));
		bankTransfer.setText(InvoiceUtils.prefs.getString("BUSINESS_BANK_TRANSFER", ""));
		other.setText(InvoiceUtils.prefs.getString("BUSINESS_OTHER", ""));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
		return true;
	}

	/**
	 * Cancel finishes without writing anything. Save validates, persists and may run first-time
	 * setup.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.cancelBtn:
			finish();
			return true;
		case R.id.saveBtn:
			// Trimming makes a name of only spaces count as empty, so the error is shown and the
			// screen stays open.
			String invoiceList = name.getText().toString().trim();
			
			if(invoiceList == null || invoiceList.equals("")){
				name.setError(this.getString(R.string.missing_input));
				return true;
			}
			
			/* Store in pref */
			SharedPreferences.Editor prefEditor = InvoiceUtils.prefs.edit();
			prefEditor.putString("BUSINESS_NAME", name.getText().toString().trim());
			prefEditor.putString("BUSINESS_REGIS_NO", regisNo.getText().toString().trim());
			prefEditor.putString("BUSINESS_ADDRESS_1", addressLine1.getText().toString().trim());
			prefEditor.putString("BUSINESS_ADDRESS_2", addressLine2.getText().toString().trim());
			prefEditor.putString("BUSINESS_ADDRESS_3", addressLine3.getText().toString().trim());
			prefEditor.putString("BUSINESS_PHONE", phone.getText().toString().trim());
			prefEditor.putString("BUSINESS_MOBILE", mobile.getText().toString().trim());
			prefEditor.putString("BUSINESS_FAX", fax.getText().toString().trim());
			prefEditor.putString("BUSINESS_EMAIL", email.getText().toString().trim());
			prefEditor.putString("BUSINESS_WEBSITE", web.getText().toString().trim());
			prefEditor.putString("BUSINESS_PAYPAL", paypal.getText().toString().trim());
			prefEditor.putString("BUSINESS_CHECK", check.getText().toString().trim());
			prefEditor.putString("BUSINESS_BANK_TRANSFER", bankTransfer.getText().toString().trim());
			prefEditor.putString("BUSINESS_OTHER", other.getText().toString().trim());
			// commit writes synchronously, so the values are stored before the activity finishes
			// below.
			prefEditor.commit();
			
			/* Add default settings at the first time */
			if(InvoiceUtils.prefs.getBoolean("IS_FIRST_TIME", true)) {
				InvoiceDatabase db = new InvoiceDatabase(this);
				db.open();
				
				// Seeds the default settings row. Localized invoice and estimate number labels and
				// the default email message come from resources.
				db.insertSettings(1, 0, 0, "", 2, "", "", 0, 0, 0, 0, 1, 1, this.getString(R.string.invoice_no), this.getString(R.string.estimate_no), 0, 0.0F, 1, 9, 1, 0, this.getString(R.string.email_msg_txt), "", "", "", "", 0, -1, "", 0, 1, "", "", "", "", "", "", "", "", "", "", "", "", "", "");
				db.close(); 
				prefEditor = InvoiceUtils.prefs.edit();
				// Cleared only after the insert, so later saves never insert a second default row.
				prefEditor.putBoolean("IS_FIRST_TIME", false);
				prefEditor.commit();
				
				// Only the first save opens the main screen; later saves just return to the
				// caller.
				startActivity(new Intent(this,IMMainActivity.class));
			}
			
			finish();
			return true;
		default: return super.onOptionsItemSelected(item);
		}
	}

}
