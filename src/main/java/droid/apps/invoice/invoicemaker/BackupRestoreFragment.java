/*
 * Backs up and restores the app's invoice.db SQLite file, either to a Backups folder under
 * InvoiceUtils.storageRoot or to the app folder of a linked Dropbox account. On creation the
 * fragment copies every setting from the "myPref" SharedPreferences into the database through
 * InvoiceDatabase.saveSettings, so that a backup file also carries the settings. A restore
 * overwrites invoice.db and sets needsReload, and onDestroyView then copies the settings row back
 * into SharedPreferences. Button listeners start AsyncTasks that close and reopen the shared
 * dbHelper around file copies, and the Dropbox session gets its token pair from the "acc_prefs"
 * preferences written after authentication returns.
 */
package droid.apps.invoice.invoicemaker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@SuppressLint("NewApi")
public class BackupRestoreFragment extends android.support.v4.app.Fragment {

	/**
	 * The session uses app-folder access, so paths such as "/" in later Dropbox calls refer to
	 * this app's folder rather than the account root.
	 */
	private static final Session.AccessType accessType = Session.AccessType.APP_FOLDER;
	private DropboxAPI<AndroidAuthSession> dropboxApi;
	/**
	 * Mirrors the link state last passed to updateLinkStatus; toggleDropboxLink reads it to decide
	 * between unlinking and starting authentication.
	 */
	private boolean linked;
	View rootView;
	TextView statusText;
	/**
	 * Set by either restore path after invoice.db has been overwritten; onDestroyView reads it to
	 * copy the restored settings back into SharedPreferences, then clears it.
	 */
	boolean needsReload = false;
	/**
	 * Date format chosen in settings; formatBackupName passes it to InvoiceUtils.formatDate so
	 * backup names follow the user's date style.
	 */
	int dateFormatIndex;
	/**
	 * One open database helper shared by the fragment and its tasks; tasks set it to null while
	 * they copy the file, and code that finds it null opens a new one.
	 */
	InvoiceDatabase dbHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.imbackup_restore, container, false);
		// The helper must be open before savePrefsToDb, which writes through it on the next line.
		dbHelper = new InvoiceDatabase(this.getActivity());
		dbHelper.open();
		// Reads InvoiceUtils.prefs, which is assigned only further down in this method, so the
		// field must already have been set before this fragment is created.
		savePrefsToDb();
		// Lifts all StrictMode thread checks, so disk or network work run on the main thread here
		// does not trigger policy penalties.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
		// createSession reads any stored token pair, so an account linked earlier is still linked
		// when the screen reopens.
		dropboxApi = new DropboxAPI<AndroidAuthSession>(
				createSession());
		InvoiceUtils.prefs = this.getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
		this.dateFormatIndex = InvoiceUtils.prefs.getInt("DateFormat", 0);
		statusText = (TextView) rootView.findViewById(R.id.text);
		Button backupBT = (Button) rootView.findViewById(R.id.backupBtn);
		Button restoreBT = (Button) rootView.findViewById(R.id.restoreBtn);
		// Sets the status text and shows or hides the Dropbox button panel before any listener can
		// fire.
		updateLinkStatus(dropboxApi.getSession().isLinked());
		// Tapping the status line toggles the link: it unlinks when linked and starts Dropbox
		// authentication otherwise.
		statusText.setOnClickListener(new DropboxLinkClickListener());
		backupBT.setOnClickListener(new DropboxBackupClickListener());
		restoreBT.setOnClickListener(new DropboxRestoreClickListener());
		Button sdRestoreBT = (Button) rootView.findViewById(R.id.sdRestoreBtn);
		Button sdBackupBT = (Button) rootView.findViewById(R.id.sdBackupBtn);
		sdBackupBT.setOnClickListener(new SdBackupClickListener());
		sdRestoreBT.setOnClickListener(new SdRestoreClickListener());
		return rootView;
	}
	
	/**
	 * Dialog button handler that only dismisses; used for the cancel button of the local restore
	 * confirmation.
	 */
	class DismissDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Same behaviour as DismissDialogListener; used for the cancel button of the local backup
	 * chooser.
	 */
	class CloseDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Returns the bare file names in the Backups folder, creating the folder first if it does not
	 * exist. Names are sorted in reverse lexicographic order, and the chooser preselects index 0,
	 * so the name that sorts last appears first and is checked by default.
	 */
	String[] listLocalBackups() {
		File dir = new File(InvoiceUtils.storageRoot
				+ "/Invoice/Backups");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File[] f = dir.listFiles();
		String[] files = new String[f.length];
		for (int i = 0; i < f.length; i++) {
			files[i] = f[i].getName();
		}
		// Names begin with the formatted date, so this order matches newest-first only when the
		// date format sorts that way as text.
		Arrays.sort(files, Collections.reverseOrder());
		return files;
	}
	
	/**
	 * Completes the Dropbox login flow: startAuthentication sends the user to another screen, and
	 * when the fragment resumes this check detects a successful login.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// authenticationSuccessful is true only after returning from a started login, so an
		// ordinary resume skips this block.
		if (dropboxApi != null && dropboxApi.getSession().authenticationSuccessful()) {
			try {
				// Complete the authentication and keep the access token pair
				dropboxApi.getSession().finishAuthentication();
				AccessTokenPair tokens = dropboxApi.getSession().getAccessTokenPair();
				// Storing the pair in "acc_prefs" lets createSession build an already linked
				// session the next time the fragment is created.
				saveKeys(tokens.key, tokens.secret);
				updateLinkStatus(true);
			} catch (IllegalStateException e) {
				Toast.makeText(this.getActivity(),
						"Couldn't authenticate with Dropbox:"
								+ e.getLocalizedMessage(), Toast.LENGTH_LONG)
						.show();
				Log.i("DbAuthLog", "Error authenticating", e);
			}
		}
	}

	/**
	 * Settings must be reloaded before the helper is closed, because loadPrefsFromDb reads the
	 * settings row through dbHelper.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (needsReload) {
			loadPrefsFromDb();
			needsReload = false;
		}
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}

	}

	/**
	 * Starts a local backup only when external storage is mounted; otherwise it shows a toast and
	 * writes nothing.
	 */
	class SdBackupClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (InvoiceUtils.isStorageMounted()) {
				new BackupDbTask(BackupRestoreFragment.this.getActivity())
						.execute("");
			} else {
				Toast.makeText(BackupRestoreFragment.this.getActivity(),
						BackupRestoreFragment.this.getString(R.string.sdcard_not_mounted),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Opens the chooser of local backup files only when external storage is mounted, since the
	 * list is read from storageRoot.
	 */
	class SdRestoreClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (InvoiceUtils.isStorageMounted()) {
				showLocalRestoreDialog();
			} else {
				Toast.makeText(BackupRestoreFragment.this.getActivity(),
						BackupRestoreFragment.this.getString(R.string.sdcard_not_mounted),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Copies a chosen backup file over invoice.db. onPreExecute closes the shared helper so the
	 * file is not held open while it is overwritten, and onCopyDone reopens it whether or not the
	 * copy succeeded.
	 */
	private class RestoreDbTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;
		Context context;

		public RestoreDbTask(Context ctx) {
			this.context = ctx;
		}

		/**
		 * Only paths[0] is used; it is the full path built by showLocalRestoreDialog from the
		 * Backups folder and the selected name.
		 */
		protected Boolean copyFromBackup(String... paths) {
			File inFileName = new File(paths[0]);
			File dbFile = context.getDatabasePath("invoice.db");
			try {
				// Creates an empty invoice.db when none exists yet; copyFile's output stream then
				// truncates and rewrites it either way.
				dbFile.createNewFile();
				BackupRestoreFragment.copyFile(inFileName, dbFile);
				// Set on the background thread once the file has been copied; the settings reload
				// waits until onDestroyView.
				BackupRestoreFragment.this.needsReload = true;
				return true;

			} catch (Exception e) {
				// Any failure, such as a missing source file, is reported only through the false
				// result, which onCopyDone turns into a restore_failed toast.
				return false;
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return copyFromBackup(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onCopyDone(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate spinner titled with the loading string, shown for the whole copy.
			progressDialog = ProgressDialog
					.show(context, context.getResources()
							.getString(R.string.loading) + "...", "", true);
			progressDialog.setCancelable(true);
			if (BackupRestoreFragment.this.dbHelper != null) {
				BackupRestoreFragment.this.dbHelper.close();
				BackupRestoreFragment.this.dbHelper = null;
			}

		}

		/**
		 * Runs on the UI thread after the copy finishes. The toast appears only on failure, and
		 * the helper is reopened from the activity so later settings reads work.
		 */
		protected void onCopyDone(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (!result) {
				Toast.makeText(context, R.string.restore_failed, Toast.LENGTH_LONG).show();
			}
			if (BackupRestoreFragment.this.dbHelper == null) {
				BackupRestoreFragment.this.dbHelper = new InvoiceDatabase(
						BackupRestoreFragment.this.getActivity());
				BackupRestoreFragment.this.dbHelper.open();
			}
		}
	}

	/**
	 * Builds the date part of a backup file name from today's date in the chosen format. Slash,
	 * dash, dot, space and comma each become an underscore, and then one pass turns each "__" into
	 * "_". For example "x, y" becomes "x,_y", then "x__y", then "x_y"; a run of three underscores
	 * ends as two, since the pass does not repeat.
	 */
	private String formatBackupName() {
		String today_date = InvoiceUtils.formatDate(this.getActivity(),
				InvoiceUtils.todayKey(), this.dateFormatIndex);
		if (today_date.contains("/")) {
			today_date = today_date.replaceAll("/", "_");
		}
		if (today_date.contains("-")) {
			today_date = today_date.replaceAll("-", "_");
		}
		if (today_date.contains(".")) {
			// The dot is escaped because replaceAll treats its first argument as a regular
			// expression, where a bare "." matches any character.
			today_date = today_date.replaceAll("\\.", "_");
		}
		if (today_date.contains(" ")) {
			today_date = today_date.replaceAll(" ", "_");
		}
		if (today_date.contains(",")) {
			today_date = today_date.replaceAll(",", "_");
		}
		if (today_date.contains("__")) {
			today_date = today_date.replaceAll("__", "_");
		}
		return today_date;
	}

	// File Region

	public static void copyFile(File sourceDB, File destDB) throws IOException {
		// Copies the whole source file into the destination through FileChannel.transferTo
		// starting at offset 0; the FileOutputStream truncates any existing destination first.
		// Both channels are closed in the finally block even when the copy throws, and the
		// IOException still reaches the caller.
		FileChannel src = null;
		FileChannel dst = null;
		try {
			// If opening the source throws, dst is still null and the finally block closes
			// nothing.
			src = new FileInputStream(sourceDB).getChannel();

			dst = new FileOutputStream(destDB).getChannel();
			src.transferTo(0, src.size(), dst);
		} finally {
			if (src != null) {
				src.close();
			}
			if (dst != null) {
				dst.close();
			}

		}
	}

	/**
	 * Copies invoice.db into the Backups folder as "<date>_invoice.db"; the execute argument is
	 * ignored. Like RestoreDbTask, it closes the shared helper before the copy and reopens it
	 * afterwards.
	 */
	private class BackupDbTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;
		Context context;

		public BackupDbTask(Context ctx) {
			this.context = ctx;
		}

		protected Boolean backupInBackground(String... params) {
			File sourceDB = context.getDatabasePath("invoice.db");
			File backupPath = new File(InvoiceUtils.storageRoot
					+ "/Invoice/Backups", "");
			if (!backupPath.exists()) {
				backupPath.mkdirs();
			}
			// Example: a formatted date of "x_y" gives the file name "x_y_invoice.db"; a second
			// backup on the same day has the same name and overwrites the first.
			File destDB = new File(backupPath,
					BackupRestoreFragment.this.formatBackupName() + "_"
							+ sourceDB.getName());
			try {
				destDB.createNewFile();
				BackupRestoreFragment.copyFile(sourceDB, destDB);
				return true;
			} catch (Exception e) {
			}
			// Reached only when the copy threw; the exception is swallowed and onBackupDone shows
			// backup_failed.
			return false;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return backupInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onBackupDone(result);
		}

		protected void onBackupDone(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (!result) {
				Toast.makeText(context, R.string.backup_failed, Toast.LENGTH_LONG).show();
			}
			// Called whether or not this backup succeeded, after the dialog is dismissed and any
			// failure toast is shown.
			InvoiceUtils.deleteOldBackups();
			if (BackupRestoreFragment.this.dbHelper == null) {
				BackupRestoreFragment.this.dbHelper = new InvoiceDatabase(
						BackupRestoreFragment.this.getActivity());
				BackupRestoreFragment.this.dbHelper.open();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog
					.show(context, context.getResources()
							.getString(R.string.loading) + "...", "", true);
			progressDialog.setCancelable(true);
			// Closing here, on the UI thread before doInBackground, keeps the database from being
			// held open while its file is read.
			if (BackupRestoreFragment.this.dbHelper != null) {
				BackupRestoreFragment.this.dbHelper.close();
				BackupRestoreFragment.this.dbHelper = null;
			}

		}
	}

	/**
	 * Lists local backups as single-choice items with the first one checked, and passes the chosen
	 * full path to restoreLocalFile for confirmation; with no files it shows a message and only a
	 * cancel button.
	 */
	private void showLocalRestoreDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(getString(R.string.restore_db));
		final String[] files = listLocalBackups();
		if (files.length > 0) {
			builder.setSingleChoiceItems(files, 0, null);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (files.length > 0) {
								// The checked position indexes the same sorted array shown in the
								// list, so it maps directly to a file name.
								restoreLocalFile(InvoiceUtils.storageRoot
										+ "/Invoice/Backups/"
										+ files[((AlertDialog) dialog).getListView()
												.getCheckedItemPosition()]);
							}
						}
					});
		} else {
			builder.setMessage(getString(R.string.no_backup_files));
		}
		builder.setNegativeButton(android.R.string.cancel, new CloseDialogListener());
		builder.create().show();
	}

	/**
	 * Shows the Dropbox backups as a single-choice list; doclist holds the display names and dir
	 * the matching entries in the same order. The checked position is used as an index into dir,
	 * so both lists must stay the same length and order.
	 */
	private void showDropboxRestoreDialog(
			final ArrayList<DropboxAPI.Entry> dir,
			ArrayList<String> doclist) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(getResources().getString(R.string.restore_db));
		if (dir.size() > 0) {
			builder.setSingleChoiceItems(
					doclist.toArray(new String[doclist.size()]), 0, null);

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (dir.size() > 0) {
								// The entry, not just its name, is passed on because
								// confirmRestore downloads by the entry's full path.
								confirmRestore(dir
										.get(((AlertDialog) dialog).getListView()
												.getCheckedItemPosition()));
							}
						}
					});
		} else {
			builder.setMessage(getString(R.string.no_backup_files));
		}
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Shared Preferences Region

	private void saveKeys(String key, String secret) {
		// Writes the Dropbox token pair to the private "acc_prefs" file that loadKeys and
		// clearKeys use; commit writes synchronously.
		SharedPreferences prefs = this.getActivity().getSharedPreferences("acc_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ACCESS_KEY", key);
		editor.putString("ACCESS_SECRET", secret);
		editor.commit();
	}

	private void clearKeys() {
		// Removes every key in "acc_prefs", so loadKeys returns null afterwards and the next
		// session starts unlinked.
		SharedPreferences prefs = this.getActivity().getSharedPreferences("acc_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Copies each setting from SharedPreferences into the database settings row so a backup of
	 * invoice.db includes them. Boolean flags are stored as 1 or 0, and each read supplies a
	 * default so every column gets a value even for keys never saved. loadPrefsFromDb reverses
	 * this mapping key by key.
	 */
	private void savePrefsToDb() {
		SharedPreferences prefs = InvoiceUtils.prefs;
		int isFirstTime = prefs.getBoolean("IS_FIRST_TIME", true) ? 1 : 0;
		int isPasswordExistis = prefs.getBoolean("IS_PASSWORD_SETUP", false) ? 1
				: 0;
		String passcode = prefs.getString("PASSCODE", "");
		int numberOfBackupToKeep = prefs.getInt("NumberOfBackupToKeep", 2);
		String sec_q = prefs.getString("SEC_Q", "");
		String sec_a = prefs.getString("SEC_A", "");
		int inv_type_val = prefs.getInt("INV_TYPE_VAL", 0);
		int inv_group_by_val = prefs.getInt("INV_GROUP_BY_VAL", 0);
		int est_type_val = prefs.getInt("EST_TYPE_VAL", 0);
		int est_group_by_val = prefs.getInt("EST_GROUP_BY_VAL", 0);
		int inv_auto_inc_no = prefs.getInt("inv_auto_inc_no", 1);
		int est_auto_inc_no = prefs.getInt("est_auto_inc_no", 1);
		String invoice_prefix = prefs.getString("invoice_prefix",
				this.getString(R.string.invoice_no));
		String estimate_prefix = prefs.getString("estimate_prefix",
				this.getString(R.string.estimate_no));
		int tax_type = prefs.getInt("tax_type", 0);
		float tax_rate = prefs.getFloat("tax_rate", 0f);
		int tax_is_inclusive = prefs.getInt("tax_is_inclusive", 1);
		int terms = prefs.getInt("terms", 9);
		int is_show_client_photo = prefs.getInt("is_show_client_photo", 1);
		int is_fully_paid = prefs.getInt("is_fully_paid", 0);
		String email_msg = prefs.getString("email_msg",
				this.getString(R.string.email_msg_txt));
		String email_cc = prefs.getString("email_cc", "");
		String email_bcc = prefs.getString("email_bcc", "");
		String invoice_note = prefs.getString("invoice_note", "");
		String estimate_note = prefs.getString("estimate_note", "");
		int dateFormat = prefs.getInt("DateFormat", 0);
		int currencyIndex = prefs.getInt("CurrencyIndex", -1);
		String customCUrrencySymbol = prefs.getString("CustomCurrencySymbol",
				"");
		int firstDayofWeek = prefs.getInt("firstDayOfWeek", 0);
		int fiscalMonth = prefs.getInt("FiscalMonth", 1);
		String businessName = prefs.getString("BUSINESS_NAME", "");
		String businessRegistrationNo = prefs.getString("BUSINESS_REGIS_NO", "");
		String businessAddress1 = prefs.getString("BUSINESS_ADDRESS_1", "");
		String businessAddress2 = prefs.getString("BUSINESS_ADDRESS_2", "");
		String businessAddress3 = prefs.getString("BUSINESS_ADDRESS_3", "");
		String businessPhone = prefs.getString("BUSINESS_PHONE", "");
		String businessMobile = prefs.getString("BUSINESS_MOBILE", "");
		String businessFax = prefs.getString("BUSINESS_FAX", "");
		String businessEmail = prefs.getString("BUSINESS_EMAIL", "");
		String businessWebsite = prefs.getString("BUSINESS_WEBSITE", "");
		String businessPaypal = prefs.getString("BUSINESS_PAYPAL", "");
		String businessCheck = prefs.getString("BUSINESS_CHECK", "");
		String businessBankTransfer = prefs.getString("BUSINESS_BANK_TRANSFER",
				"");
		String businessOther = prefs.getString("BUSINESS_OTHER", "");

		// The argument order must match the parameter order of InvoiceDatabase.saveSettings; a
		// shift would store values under the wrong columns.
		dbHelper.saveSettings(isFirstTime, isPasswordExistis, passcode,
				numberOfBackupToKeep, sec_q, sec_a, inv_type_val,
				inv_group_by_val, est_type_val, est_group_by_val,
				inv_auto_inc_no, est_auto_inc_no, invoice_prefix,
				estimate_prefix, tax_type, tax_rate, tax_is_inclusive, terms,
				is_show_client_photo, is_fully_paid, email_msg, email_cc,
				email_bcc, invoice_note, estimate_note, dateFormat,
				currencyIndex, customCUrrencySymbol, firstDayofWeek,
				fiscalMonth, businessName, businessRegistrationNo,
				businessAddress1, businessAddress2, businessAddress3,
				businessPhone, businessMobile, businessFax, businessEmail,
				businessWebsite, businessPaypal, businessCheck,
				businessBankTransfer, businessOther);

	}

	/**
	 * Reads the first settings row, normally after a restore, and writes each column back into the
	 * SharedPreferences key of the same name. With no cursor or no rows nothing changes, and the
	 * cursor is closed in both cases.
	 */
	private void loadPrefsFromDb() {
		Cursor cc = dbHelper.getSettingsCursor();
		if (cc != null && cc.getCount() > 0) {
			cc.moveToFirst();
			SharedPreferences.Editor editor = InvoiceUtils.prefs.edit();
			// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, for
			// example in a backup whose table lacks one of these columns.
			int isFirstTime = cc.getInt(cc.getColumnIndexOrThrow("IS_FIRST_TIME"));
			int isPasswordExistis = cc.getInt(cc
					.getColumnIndexOrThrow("IS_PASSWORD_SETUP"));
			// Only the value 1 maps to true; 0 or any other number becomes false.
			if (isFirstTime == 1) {
				editor.putBoolean("IS_FIRST_TIME", true);
			} else {
				editor.putBoolean("IS_FIRST_TIME", false);
			}
			if (isPasswordExistis == 1) {
				editor.putBoolean("IS_PASSWORD_SETUP", true);
			} else {
				editor.putBoolean("IS_PASSWORD_SETUP", false);
			}
			editor.putString("PASSCODE", cc.getString(cc.getColumnIndexOrThrow("PASSCODE")));
			editor.putInt("NumberOfBackupToKeep",
					cc.getInt(cc.getColumnIndexOrThrow("NumberOfBackupToKeep")));
			editor.putString("SEC_Q", cc.getString(cc.getColumnIndexOrThrow("SEC_Q")));
			editor.putString("SEC_A", cc.getString(cc.getColumnIndexOrThrow("SEC_A")));
			editor.putInt("INV_TYPE_VAL",
					cc.getInt(cc.getColumnIndexOrThrow("INV_TYPE_VAL")));
			editor.putInt("INV_GROUP_BY_VAL",
					cc.getInt(cc.getColumnIndexOrThrow("INV_GROUP_BY_VAL")));
			editor.putInt("EST_TYPE_VAL",
					cc.getInt(cc.getColumnIndexOrThrow("EST_TYPE_VAL")));
			editor.putInt("EST_GROUP_BY_VAL",
					cc.getInt(cc.getColumnIndexOrThrow("EST_GROUP_BY_VAL")));
			editor.putInt("inv_auto_inc_no",
					cc.getInt(cc.getColumnIndexOrThrow("inv_auto_inc_no")));
			editor.putInt("est_auto_inc_no",
					cc.getInt(cc.getColumnIndexOrThrow("est_auto_inc_no")));
			editor.putString("invoice_prefix",
					cc.getString(cc.getColumnIndexOrThrow("invoice_prefix")));
			editor.putString("estimate_prefix",
					cc.getString(cc.getColumnIndexOrThrow("estimate_prefix")));
			editor.putInt("tax_type",
					cc.getInt(cc.getColumnIndexOrThrow("tax_type")));
			editor.putFloat("tax_rate",
					cc.getFloat(cc.getColumnIndexOrThrow("tax_rate")));
			editor.putInt("tax_is_inclusive",
					cc.getInt(cc.getColumnIndexOrThrow("tax_is_inclusive")));
			editor.putInt("terms", cc.getInt(cc.getColumnIndexOrThrow("terms")));
			editor.putInt("is_show_client_photo",
					cc.getInt(cc.getColumnIndexOrThrow("is_show_client_photo")));
			editor.putInt("is_fully_paid",
					cc.getInt(cc.getColumnIndexOrThrow("is_fully_paid")));
			editor.putString("email_msg",
					cc.getString(cc.getColumnIndexOrThrow("email_msg")));
			editor.putString("email_cc",
					cc.getString(cc.getColumnIndexOrThrow("email_cc")));
			editor.putString("email_bcc",
					cc.getString(cc.getColumnIndexOrThrow("email_bcc")));
			editor.putString("invoice_note",
					cc.getString(cc.getColumnIndexOrThrow("invoice_note")));
			editor.putString("estimate_note",
					cc.getString(cc.getColumnIndexOrThrow("estimate_note")));
			editor.putInt("DateFormat",
					cc.getInt(cc.getColumnIndexOrThrow("DateFormat")));
			editor.putInt("CurrencyIndex",
					cc.getInt(cc.getColumnIndexOrThrow("CurrencyIndex")));
			editor.putString("CustomCurrencySymbol", cc.getString(cc
					.getColumnIndexOrThrow("CustomCurrencySymbol")));
			editor.putInt("firstDayOfWeek",
					cc.getInt(cc.getColumnIndexOrThrow("firstDayOfWeek")));
			editor.putInt("FiscalMonth",
					cc.getInt(cc.getColumnIndexOrThrow("FiscalMonth")));
			editor.putString("BUSINESS_NAME",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_NAME")));
			editor.putString("BUSINESS_REGIS_NO",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_REGIS_NO")));
			editor.putString("BUSINESS_ADDRESS_1",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_ADDRESS_1")));
			editor.putString("BUSINESS_ADDRESS_2",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_ADDRESS_2")));
			editor.putString("BUSINESS_ADDRESS_3",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_ADDRESS_3")));
			editor.putString("BUSINESS_PHONE",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_PHONE")));
			editor.putString("BUSINESS_MOBILE",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_MOBILE")));
			editor.putString("BUSINESS_FAX",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_FAX")));
			editor.putString("BUSINESS_EMAIL",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_EMAIL")));
			editor.putString("BUSINESS_WEBSITE",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_WEBSITE")));
			editor.putString("BUSINESS_PAYPAL",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_PAYPAL")));
			editor.putString("BUSINESS_CHECK",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_CHECK")));
			editor.putString("BUSINESS_BANK_TRANSFER", cc.getString(cc
					.getColumnIndexOrThrow("BUSINESS_BANK_TRANSFER")));
			editor.putString("BUSINESS_OTHER",
					cc.getString(cc.getColumnIndexOrThrow("BUSINESS_OTHER")));
			// All keys are committed together, so readers of InvoiceUtils.prefs see the restored
			// settings only after this line.
			editor.commit();
		}
		if (cc != null) {
			cc.close();
		}
	}

	// Dropbox Region

	private void updateLinkStatus(boolean linked) {
		// Besides recording the state, it rebuilds the status text from two string resources
		// joined with an HTML line break, with the connect or disconnect hint in small type.
		this.linked = linked;
		LinearLayout displayLay = (LinearLayout) rootView
				.findViewById(R.id.displayLay);
		if (linked) {
			statusText.setText(Html.fromHtml(getString(R.string.dropbox_back_restore)
					+ "<br/><small>" + getString(R.string.disconnect_dropbox)
					+ "</small>"));
			// The panel holding the Dropbox backup and restore buttons is visible only while
			// linked, so those listeners run only with a linked session.
			displayLay.setVisibility(View.VISIBLE);
		} else {
			statusText.setText(Html.fromHtml(getString(R.string.dropbox_back_restore)
					+ "<br/><small>" + getString(R.string.connect_dropbox)
					+ "</small>"));
			displayLay.setVisibility(View.GONE);
		}
	}

	private void toggleDropboxLink() {
		if (linked) {
			unlinkDropbox();
		} else {
			// Leaves this screen for Dropbox login; onResume completes the flow when the user
			// returns.
			dropboxApi.getSession().startAuthentication(this.getActivity());
		}
	}

	private AndroidAuthSession createSession() {
		AppKeyPair appKeys = new AppKeyPair(
				"YOUR_APP_KEY", "YOUR_APP_SECRET");
		AndroidAuthSession session;
		String[] stored = loadKeys();
		// Without a stored pair the session starts unlinked and the UI offers to connect; with one
		// it is linked at once.
		if (stored == null) {
			session = new AndroidAuthSession(appKeys,
					accessType);
		} else {
			AccessTokenPair accessToken = new AccessTokenPair(
					stored[0], stored[1]);
			session = new AndroidAuthSession(appKeys,
					accessType, accessToken);
		}
		return session;
	}

	/**
	 * Returns {key, secret} only when both values are stored; if either is missing it returns null
	 * and no partial pair is used.
	 */
	private String[] loadKeys() {
		SharedPreferences prefs = this.getActivity().getSharedPreferences("acc_prefs", Context.MODE_PRIVATE);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);
		if (key != null && secret != null) {
			String[] ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			return ret;
		} else {
			return null;
		}
	}

	private void unlinkDropbox() {
		// Drops the session's tokens and then the stored copy, so a restart cannot relink with the
		// old pair.
		dropboxApi.getSession().unlink();
		clearKeys();
		updateLinkStatus(false);
	}

	class DropboxBackupClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The database file is passed together with a name built like a local backup's, so
			// backups in both places use the same naming.
			File srcFileName = BackupRestoreFragment.this.getActivity().getDatabasePath("invoice.db");
			new DropboxUploadTask(BackupRestoreFragment.this.getActivity(),
					dropboxApi, BackupRestoreFragment.this.formatBackupName() + "_"
							+ "invoice.db", srcFileName).execute();
		}
	}

	class DropboxRestoreClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The task first lists the app folder; the chosen file is downloaded later, in
			// confirmRestore.
			new DropboxDownloadTask(BackupRestoreFragment.this.getActivity(),
					dropboxApi).execute();
		}
	}

	class DropboxLinkClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			toggleDropboxLink();
		}
	}

	/**
	 * Despite its name, this task only lists the Dropbox app folder: it collects the root's
	 * entries and names into two parallel lists and, on success, hands them to
	 * showDropboxRestoreDialog. The progress dialog is built and shown in the constructor, so the
	 * task must be created on the UI thread.
	 */
	class DropboxDownloadTask extends AsyncTask<Void, Long, Boolean> {
		private DropboxAPI<?> dropboxApi;
		private final ProgressDialog progressDialog;
		private FileOutputStream outputStream;
		private Context appContext;
		private Long totalBytes;
		private String errorMessage;
		private ArrayList<DropboxAPI.Entry> entries;
		ArrayList<String> fileNames;
		private boolean canceled;

		public DropboxDownloadTask(Context context, DropboxAPI<?> api) {
			// Toasts use the application context, which stays valid if the activity goes away
			// while the listing runs.
			appContext = context.getApplicationContext();
			dropboxApi = api;
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Downloading... ");
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					BackupRestoreFragment.this.getString(android.R.string.cancel),
					new CancelDownloadListener());
			progressDialog.show();
		}

		private void showToast(String msg) {
			Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The flag is set by the dialog's cancel button; it is checked before the network
				// call and again after the listing, so a cancel during the call takes effect once
				// it returns.
				if (canceled) {
					return false;
				}
				// Lists up to 1000 entries of the folder root with their contents, no hash and the
				// latest revision.
				DropboxAPI.Entry root = dropboxApi.metadata("/", 1000,
						null, true, null);
				// A root that is not a folder, or has no contents list, is treated the same as an
				// empty folder.
				if (!root.isDir || root.contents == null) {
					errorMessage = BackupRestoreFragment.this
							.getString(R.string.no_backup_files);
					return false;
				} else {
					entries = new ArrayList<DropboxAPI.Entry>();
					fileNames = new ArrayList<String>();
					int i = 0;
					for (DropboxAPI.Entry entry : root.contents) {
						entries.add(entry);
						// entries and fileNames grow together, so index i in one matches index i
						// in the other.
						fileNames.add(new String(entries.get(i).fileName()));
						i++;
					}
					if (canceled) {
						return false;
					}
					if (entries.size() == 0) {
						errorMessage = BackupRestoreFragment.this
								.getString(R.string.no_backup_files);
						return false;
					} else {
						return true;
					}
				}
			} catch (DropboxUnlinkedException e) {
				return false;
			} catch (DropboxPartialFileException e) {
				errorMessage = "Download canceled";
				return false;
			} catch (DropboxServerException e) {
				if (e.error == 304) {
				} else if (e.error == 401) {
				} else if (e.error == 403) {
				} else if (e.error == 404) {
				} else if (e.error == 406) {
				} else if (e.error == 415) {
				}
				// Shows the server's user-facing message when it sends one, otherwise its plain
				// error text.
				errorMessage = e.body.userError != null ? e.body.userError : e.body.error;
				return false;
			} catch (DropboxIOException e) {
				errorMessage = "Network error.  Try again.";
				return false;
			} catch (DropboxParseException e) {
				errorMessage = "Dropbox error.  Try again.";
				return false;
			} catch (DropboxException e) {
			}
			// Reached only from the generic DropboxException catch; every other path has already
			// returned.
			errorMessage = "Unknown error.  Try again.";
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed before either result is handled, so it never stays on screen
			// after the task.
			progressDialog.dismiss();
			if (!result) {
				showToast(errorMessage);
			} else {
				if (entries != null) {
					showDropboxRestoreDialog(entries, fileNames);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			int percent = (int) (100.0 * (double) progress[0] / totalBytes
					+ 0.5);
			progressDialog.setProgress(percent);
		}

		class CancelDownloadListener implements
				DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only marks the task as canceled and sets the message; doInBackground checks the
				// flag and returns false, and onPostExecute shows "Canceled".
				canceled = true;
				errorMessage = "Canceled";
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	// Operations on Database

	private void confirmRestore(final DropboxAPI.Entry entry) {
		// After confirmation, downloads the chosen Dropbox entry into a temporary file beside
		// invoice.db, then copies it over the database and sets needsReload.
		final File dbFile = getActivity().getDatabasePath("invoice.db"); // use invoice db to restore
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(R.string.restore_db_info);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Taken from the application context before the task starts, so the
						// failure toast does not need the activity later.
						final Context context = getActivity().getApplicationContext();
						// The download runs off the UI thread into a separate file, so a failed
						// download leaves the database as it was.
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... params) {
								// For a database at .../invoice.db the temporary file is
								// .../invoice.db.download, in the same directory.
								File download = new File(dbFile.getPath() + ".download");
								BufferedOutputStream out = null;
								try {
									out = new BufferedOutputStream(
											new FileOutputStream(download));
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									return false;
								}
								try {
									dropboxApi.getFile(entry.path, null, out, null);
									// The stream is closed before copying so buffered bytes reach
									// the temporary file and the copy reads a complete download.
									out.close();
									copyFile(download, dbFile);
									needsReload = true;
									return true;
								} catch (DropboxException e) {
								} catch (IOException e) {
								} finally {
									try {
										out.close();
									} catch (IOException e) {
									}
									// The temporary file is deleted on every path, after success
									// as well as after a failed download or copy.
									download.delete();
								}
								return false;
							}

							@Override
							protected void onPostExecute(Boolean restored) {
								// Only failure is reported; a successful restore shows nothing
								// until the settings are reloaded in onDestroyView.
								if (!restored) {
									Toast.makeText(context, R.string.restore_failed, Toast.LENGTH_LONG).show();
								}
							}
						}.execute();
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Asks for confirmation with the same message as the Dropbox restore, then overwrites
	 * invoice.db from the given path through RestoreDbTask; cancel just dismisses.
	 */
	private void restoreLocalFile(final String filePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(R.string.restore_db_info);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new RestoreDbTask(BackupRestoreFragment.this.getActivity())
								.execute(filePath);
					}
				});
		builder.setNegativeButton(android.R.string.cancel, new DismissDialogListener());
		AlertDialog alert = builder.create();
		alert.show();
	}

}
