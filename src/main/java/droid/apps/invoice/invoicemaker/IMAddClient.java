/*
 * Shows a form for one client record and writes it through InvoiceDatabase when the user saves.
 * When IS_UPDATE is set, the form is first filled from the launching intent's extras. FIELD_IDS,
 * FIELD_EXTRAS and the text arguments that addClient and updateClient take after the name and
 * image all run in the same order, index for index, so they must change together. A gallery pick
 * is returned through onActivityResult and copied to local storage, and only the copy's path is
 * held in imagePath until save. The database is opened in onCreate and closed in onDestroy.
 */
package droid.apps.invoice.invoicemaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The activity class that provides UI to Add or Edit clients. IS_UPDATE with the CLIENT_* extras
 * edits a client; the name is required. A picked photo is copied into Invoice/client_photo and its
 * path is stored with the client.
 */
public class IMAddClient extends android.support.v7.app.AppCompatActivity
{
	/**
	 * Opened in onCreate, then closed and set to null in onDestroy; the click handlers and save
	 * use it in between.
	 */
	InvoiceDatabase database;
	/**
	 * Filled from FIELD_IDS in the same order, so fields[0] is the name field that save checks.
	 */
	EditText[] fields;
	ImageView photo, cancelPhoto;
	/**
	 * The stored photo path; empty when the client has none.
	 */
	String imagePath = "";

	/**
	 * Index i here pairs with index i of FIELD_EXTRAS and with v[i] in save. For example, index 8
	 * is the phone field: it is filled from CLIENT_PHONE and passed as v[8] to the phone
	 * parameter.
	 */
	static final int[] FIELD_IDS = { R.id.nameET, R.id.addressLine1ET, R.id.addressLine2ET,
			R.id.addressLine3ET, R.id.shipNameET, R.id.shipAddress1ET, R.id.shipAddress2ET,
			R.id.shipAddress3ET, R.id.phoneET, R.id.mobileET, R.id.faxET, R.id.emailET, R.id.webET };
	/**
	 * These keys are read only in edit mode; a missing key returns null, which onCreate shows as
	 * empty text.
	 */
	static final String[] FIELD_EXTRAS = { "CLIENT_NAME", "CLIENT_ADDRESS_1", "CLIENT_ADDRESS_2",
			"CLIENT_ADDRESS_3", "CLIENT_SHIPPING_NAME", "CLIENT_SHIP_ADDRESS_1",
			"CLIENT_SHIP_ADDRESS_2", "CLIENT_SHIP_ADDRESS_3", "CLIENT_PHONE", "CLIENT_MOB",
			"CLIENT_FAX", "CLIENT_EMAIL", "CLIENT_WEB" };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imadd_client);

		// Any exception while loading the ad is swallowed, so the form still opens without it.
		try
		{
			AdRequest adRequest = new AdRequest.Builder().build();
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.loadAd(adRequest);
		}catch(Exception e){}

		database = new InvoiceDatabase(this);
		database.open();
		// Sets the static preferences field of InvoiceUtils before this screen calls into that
		// class.
		InvoiceUtils.prefs = getSharedPreferences("myPref", MODE_PRIVATE);

		fields = new EditText[FIELD_IDS.length];
		for (int i = 0; i < FIELD_IDS.length; i++)
		{
			fields[i] = (EditText) findViewById(FIELD_IDS[i]);
		}
		photo = (ImageView) findViewById(R.id.logo);
		cancelPhoto = (ImageView) findViewById(R.id.cancel_logo);
		findViewById(R.id.logoLay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 100 marks the gallery pick, and onActivityResult acts only on that
				// code.
				Intent gallery = new Intent(Intent.ACTION_PICK);
				gallery.setType("image/*");
				startActivityForResult(gallery, 100);
			}
		});
		cancelPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the path makes the next save store an empty image; the copied file is
				// not deleted from disk.
				imagePath = "";
				photo.setImageResource(android.R.drawable.ic_menu_camera);
				cancelPhoto.setVisibility(View.GONE);
			}
		});

		// The same IS_UPDATE flag is read again by the options menu, the cancel item and save, so
		// all four agree on add or edit mode.
		if(getIntent().getBooleanExtra("IS_UPDATE", false))
		{
			getSupportActionBar().setTitle(getString(R.string.edit_client));
			for (int i = 0; i < fields.length; i++)
			{
				String value = getIntent().getStringExtra(FIELD_EXTRAS[i]);
				fields[i].setText(value == null ? "" : value);
			}
			String image = getIntent().getStringExtra("CLIENT_IMAGE");
			// A stored path whose file no longer exists is dropped, so imagePath stays empty and
			// saving removes the photo from the client.
			if (image != null && new File(image).exists())
			{
				imagePath = image;
				showPhoto(getFileUri(new File(image)));
			}
		}
		else
		{
			getSupportActionBar().setTitle(getString(R.string.add_client));
		}
	}

	/**
	 * On API 24 and later a FileProvider content Uri, as the other screens load images.
	 */
	Uri getFileUri(File file)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
		return Uri.fromFile(file);
	}

	private void showPhoto(Uri uri)
	{
		try
		{
			// Decodes a reduced bitmap with 140 as the size argument. The cancel button shows only
			// when a bitmap comes back, and a decoding exception leaves the previous image in
			// place.
			Bitmap bitmap = InvoiceUtils.decodeSampledBitmap(this, uri, 140);
			photo.setImageBitmap(bitmap);
			cancelPhoto.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
		}catch(Exception e){}
	}

	/**
	 * Copies the picked image into Invoice/client_photo and returns its path, or "" when that
	 * fails.
	 */
	private String copyPhoto(Uri uri)
	{
		// Without mounted storage nothing is copied, and the toast tells the user why.
		if(!InvoiceUtils.isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.sdcard_not_mounted), Toast.LENGTH_LONG).show();
			return "";
		}
		File dir = new File(InvoiceUtils.storageRoot + File.separator + "Invoice" + File.separator + "client_photo");
		dir.mkdirs();
		// The file is named after the current time in milliseconds, so each pick gets a new file
		// instead of replacing an earlier photo.
		File dest = new File(dir, System.currentTimeMillis() + ".jpg");
		try
		{
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			// The absolute path is both stored with the client and turned into a Uri by the
			// caller.
			return dest.getAbsolutePath();
		}catch(Exception e)
		{
			return "";
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled pick, another request code or a result without data leaves the current photo
		// unchanged.
		if(requestCode == 100 && resultCode == RESULT_OK && intent != null && intent.getData() != null)
		{
			String path = copyPhoto(intent.getData());
			// An empty path means the copy failed, so the previous photo and path are kept.
			if(!path.equals(""))
			{
				imagePath = path;
				showPhoto(getFileUri(new File(path)));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
		// In edit mode cancel becomes discard, which leads to the delete confirmation.
		if(getIntent().getBooleanExtra("IS_UPDATE", false))
		{
			menu.findItem(R.id.cancelBtn).setIcon(R.drawable.ic_action_discard);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.saveBtn:
				save();
				return true;
			case R.id.cancelBtn:
				// In edit mode this item deletes the client after confirmation; in add mode it
				// closes the screen without saving.
				if(getIntent().getBooleanExtra("IS_UPDATE", false))
				showDeleteConfirmation();
				else
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The trimmed name is required; the lists sort and head clients by its first letter.
	 */
	private void save()
	{
		String[] v = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			// Each value is trimmed, so a name of only spaces counts as empty and no stored value
			// keeps surrounding blanks.
			v[i] = fields[i].getText().toString().trim();
		}
		if(v[0].equals(""))
		{
			// Marks the name field with an error and returns before any write, which keeps the
			// screen open.
			fields[0].setError(getString(R.string.missing_input));
			return;
		}
		if(getIntent().getBooleanExtra("IS_UPDATE", false))
		{
			// With no CLIENT_ID extra the id is -1, which matches no client row.
			database.updateClient(getIntent().getIntExtra("CLIENT_ID", -1), v[0], imagePath, v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12]);
			Toast.makeText(this, getString(R.string.client_updated) + " '" + v[0] + "'", Toast.LENGTH_SHORT).show();
		}
		else
		{
			database.addClient(v[0], imagePath, v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12]);
			Toast.makeText(this, getString(R.string.client_added) + " '" + v[0] + "'", Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	private void showDeleteConfirmation()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		// The dialog title is the name the screen was opened with, not the text currently being
		// edited.
		ad.setTitle(getIntent().getStringExtra("CLIENT_NAME")).setMessage(getString(R.string.delete_confirmation)).setCancelable(true)
		.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes by the id from the intent and then closes the screen; choosing no only
				// dismisses the dialog.
				database.deleteClient(getIntent().getIntExtra("CLIENT_ID", -1));
				finish();
			}
		})
		.setNegativeButton(android.R.string.no, null);
		AlertDialog a = ad.create();
		a.setIcon(android.R.drawable.ic_dialog_alert);
		a.show();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Setting the field to null after closing makes a repeated call do nothing.
		if (database != null)
		{
			database.close();
			database = null;
		}
	}
}
