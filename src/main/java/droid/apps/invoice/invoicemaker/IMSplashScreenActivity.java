/*
 * Splash screen that opens IMMainActivity three seconds after it starts, once storage read and
 * write permissions are held. On Android M and later, checkPermissions requests any missing
 * permission and returns false, so the launch waits for onRequestPermissionsResult. If either
 * permission is refused, a toast is shown and the screen finishes without launching.
 */
package droid.apps.invoice.invoicemaker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.Toast;

public class IMSplashScreenActivity extends Activity {
	Handler handler;
	Runnable launchMainRunnable;

	public void scheduleLaunch() {
		// A 3000 ms delay. The runnable starts the main screen and finishes this one, so back does
		// not return here.
		handler.postDelayed(launchMainRunnable, 3000);
	}

	@SuppressLint("InlinedApi")
	boolean checkPermissions() {
		boolean permissionNeeded = false;

		int writeResult = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		int readResult = ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);

		if (writeResult != PackageManager.PERMISSION_GRANTED) {
			permissionNeeded = true;
		}
		if (readResult != PackageManager.PERMISSION_GRANTED) {
			permissionNeeded = true;
		}

		// Below Android M no request is made, so the launch goes ahead even when a check reported
		// a missing permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionNeeded) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE }, 201);


			return false;
		} else {
			return true;
		}
	}

	public IMSplashScreenActivity() {
		handler = new Handler();
		launchMainRunnable = new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(IMSplashScreenActivity.this,
						IMMainActivity.class);
				startActivity(intent);
				finish();
			}

		};

	}

	@Override
	public void onBackPressed() {
		try {
			// Removes the pending launch, so pressing back during the delay does not open the main
			// screen afterwards.
			handler.removeCallbacks(launchMainRunnable);
		} catch (Exception ae) {
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.immainsplash_screen);

		if (checkPermissions()) {
			scheduleLaunch();
		}
	}

	@SuppressLint("Override")
	@Override
	public  void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 201:
			// Both grants are required: index 0 is write and index 1 is read, in the order they
			// were requested.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				scheduleLaunch();
			} else {
				Toast.makeText(this, "Premission not granted", Toast.LENGTH_SHORT)
				.show();
				finish();
			} 
		}
	}
}
