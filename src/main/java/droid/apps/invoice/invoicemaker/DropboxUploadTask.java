package droid.apps.invoice.invoicemaker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropboxUploadTask extends AsyncTask {

	private Context appContext;
	private File file;
	private com.dropbox.client2.a_2<?> dropboxApi;
	private String uploadPath;
	private com.dropbox.client2.a_2.f activeUpload;
	private final ProgressDialog progressDialog;
	private long totalBytes;

	private String errorMessage;

	/**
	 * The progress dialog is shown right away, so the task has to be constructed on the UI thread.
	 */
	public DropboxUploadTask(Context context,
			com.dropbox.client2.a_2<?> dropboxApi, String dropboxPath,
			File file) {
		// Toasts use the application context. The dialog uses the context that was passed in.
		appContext = context.getApplicationContext();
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

	class UploadProgressListener extends com.dropbox.client2.b_2 {
		@Override
		public long a() {
			return 500;
		}

		@Override
		public void a(long bytes, long total) {
			// Only bytes is published. updateProgress divides it by totalBytes, read in the
			// constructor, not by total.
			publishProgress(new Long[] { bytes });
		}
	}

	class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Before the request exists there is nothing to abort yet.
			if (activeUpload != null) {
				activeUpload.a();
			}
		}
	}

	protected Boolean upload(Void... params) {

		String msg = "Unknown error.  Try again.";

		try (FileInputStream fis = new FileInputStream(file)) {

			activeUpload = dropboxApi.a(this.uploadPath, fis,
					file.length(), new UploadProgressListener());

            // A null upload request returns false without setting errorMessage.
            if (activeUpload != null) {
				activeUpload.b();
				return Boolean.valueOf(true);
			}
			return Boolean.valueOf(false);

		} catch (com.dropbox.client2.a.i e) {
			msg = "This app wasn't authenticated properly.";
		} catch (com.dropbox.client2.a.b e) {
			msg = "This file is too big to upload";
		} catch (com.dropbox.client2.a.f e) {
			msg = "Upload canceled";
		} catch (com.dropbox.client2.a.h e) {
			if (e.b != 401 && e.b != 403 && e.b != 404) {
				int statusCode = e.b;
			}
			// A non-null e.a.b is kept as errorMessage and shown as it is. Otherwise e.a.a goes
			// through the shared path below.
			errorMessage = e.a.b;
			if (errorMessage == null) {
				msg = e.a.a;
			} else {
				return Boolean.valueOf(false);
			}

		} catch (com.dropbox.client2.a.c e) {
			// No network connection
			msg = "Network error.  Try again.";
		} catch (com.dropbox.client2.a.e e) {
			msg = "Dropbox error.  Try again.";
		} catch (com.dropbox.client2.a.a e) {
			// Unknown error
			msg = "Unknown error.  Try again.";
		} catch (IOException e) {
			// The local file is missing or unreadable.
			msg = "Couldn't read the file.  Try again.";
		}

		errorMessage = msg;

		return Boolean.valueOf(false);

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
		// Rounds to the nearest percent: 1,997 of 2,000 bytes gives 99.85 + 0.5, shown as 100.
		int percent = (int) (100.0 * (double) progress[0] / totalBytes + 0.5);
		progressDialog.setProgress(percent);
	}

	// Overridden methods
	@Override
	protected Object doInBackground(Object[] paramArrayOfParams) {
		return upload();
	}

	@Override
	protected void onPostExecute(Object paramObject) {
		showResult((Boolean) paramObject);
	}

	@Override
	protected void onProgressUpdate(Object[] progress) {
		updateProgress((Long[]) progress);
	}

}
