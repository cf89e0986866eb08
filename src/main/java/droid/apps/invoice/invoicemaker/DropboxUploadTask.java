/*
 * Uploads one local file to a Dropbox path on a background thread, overwriting any file already
 * there, while a horizontal progress dialog shows the percent done and offers a Cancel button. The
 * constructor shows the dialog at once. doInBackground runs upload, whose listener sends byte
 * counts through publishProgress to updateProgress, and onPostExecute passes the Boolean result to
 * showResult. activeUpload is shared between the worker thread that sets it and the Cancel button
 * that aborts it. errorMessage carries the failure text from upload to showResult.
 */
package droid.apps.invoice.invoicemaker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropboxUploadTask extends AsyncTask {

	private Context appContext;
	private File file;
	private DropboxAPI<?> dropboxApi;
	private String uploadPath;
	private DropboxAPI.UploadRequest activeUpload;
	private final ProgressDialog progressDialog;
	private long totalBytes;

	private String errorMessage;

	public DropboxUploadTask(Context context,
			DropboxAPI<?> dropboxApi, String dropboxPath,
			File file) {
		// The application context is used only for toasts, while the dialog is built with the
		// context that was passed in.
		appContext = context.getApplicationContext();
		// The file size is read once here and is the denominator for every percent shown.
		totalBytes = file.length();

		this.dropboxApi = dropboxApi;
		this.uploadPath = dropboxPath;
		this.file = file;

		progressDialog = new ProgressDialog(context);
		progressDialog.setMax(100);
		progressDialog.setMessage("Uploading... ");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setButton("Cancel", new CancelClickListener());

		progressDialog.show();
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(appContext, msg, Toast.LENGTH_LONG);
		error.show();
	}

	class UploadProgressListener extends ProgressListener {
		@Override
		public long progressInterval() {
			return 500;
		}

		@Override
		public void onProgress(long bytes, long total) {
			publishProgress(new Long[] { bytes });
		}
	}

	class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Before the request exists there is nothing to abort yet.
			if (activeUpload != null) {
				activeUpload.abort();
			}
		}
	}

	/**
	 * Returns true only when a request was created and its upload finished without an exception;
	 * every caught failure sets errorMessage and returns false.
	 */
	protected Boolean upload(Void... params) {

		String msg = "Unknown error.  Try again.";

		try (FileInputStream fis = new FileInputStream(file)) {

			// The request is stored in the field before upload() starts, so a Cancel tap during
			// the transfer can reach it and abort it.
			activeUpload = dropboxApi.putFileOverwriteRequest(this.uploadPath, fis,
					file.length(), new UploadProgressListener());

            if (activeUpload != null) {
				activeUpload.upload();
				return true;
			}
			return false;

		} catch (DropboxUnlinkedException e) {
			msg = "This app wasn't authenticated properly.";
		} catch (DropboxFileSizeException e) {
			msg = "This file is too big to upload";
		} catch (DropboxPartialFileException e) {
			msg = "Upload canceled";
		} catch (DropboxServerException e) {
			if (e.error != 401 && e.error != 403 && e.error != 404) {
				int statusCode = e.error;
			}
			// A non-null e.body.userError is kept as errorMessage and shown as it is. Otherwise
			// e.body.error goes through the shared path below.
			errorMessage = e.body.userError;
			if (errorMessage == null) {
				msg = e.body.error;
			} else {
				return false;
			}

		} catch (DropboxIOException e) {
			// No network connection
			msg = "Network error.  Try again.";
		} catch (DropboxParseException e) {
			msg = "Dropbox error.  Try again.";
		} catch (DropboxException e) {
			// Unknown error
			msg = "Unknown error.  Try again.";
		} catch (IOException e) {
			// The local file is missing or unreadable.
			msg = "Couldn't read the file.  Try again.";
		}

		// Each catch branch that does not return lands here, so errorMessage holds the message
		// that branch picked.
		errorMessage = msg;

		return false;

	}

	protected void showResult(Boolean result) {

		progressDialog.dismiss();

		if (result.booleanValue()) {
			showToast("Successfully uploaded");
		} else {
			showToast(errorMessage);
		}

	}

	protected void updateProgress(Long... progress) {
		// Rounds to the nearest percent: 250 of 1000 bytes gives 25.0 + 0.5 = 25.5, cast to 25;
		// 996 of 1000 gives 99.6 + 0.5 = 100.1, cast to 100.
		int percent = (int) (100.0 * (double) progress[0] / totalBytes + 0.5);
		progressDialog.setProgress(percent);
	}

	// Overridden methods
	@Override
	protected Object doInBackground(Object[] params) {
		// Called with no arguments, so upload receives an empty params array.
		return upload();
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

	@Override
	protected void onProgressUpdate(Object[] progress) {
		updateProgress((Long[]) progress);
	}

}
