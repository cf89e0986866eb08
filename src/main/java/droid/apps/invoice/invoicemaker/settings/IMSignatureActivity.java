/*
 * Hosts a SignaturePad as the whole content view and wires its save button to store the drawing
 * and leave. Leaving, whether by that button or the Back key, passes through onBackPressed, which
 * first shows the interstitial ad if it has loaded.
 */
package droid.apps.invoice.invoicemaker.settings;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import droid.apps.invoice.invoicemaker.R;

public class IMSignatureActivity extends Activity {
	
	SignaturePad signatureView;	
	private InterstitialAd interstitialAd;
	
	/**
	 * Loaded in onCreate so the ad may be ready by exit. Any exception is swallowed, which can
	 * leave the ad null or unloaded; onBackPressed has its own catch for that case.
	 */
	private void loadInterstitialAd(){
		try{
		interstitialAd = new InterstitialAd(this);        
		interstitialAd.setAdUnitId(getString(R.string.full));
				
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		}catch(Exception ex){}
	}
	
	OnClickListener makeClickListener(Button btn){
		return new DoneClickListener();
	}


	@Override
	public void onBackPressed() {
		
		try{
		if(interstitialAd.isLoaded())
			interstitialAd.show();
		}catch(Exception ex){}
		
		super.onBackPressed();
	}
	
	class DoneClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			
			// The bitmap is saved only while the static SignaturePad.hasSignature is false; either
			// way, the screen then closes through onBackPressed.
			if(!SignaturePad.hasSignature)
				signatureView.saveBitmap(signatureView.canvas.toBitmap());
			 onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		signatureView = new SignaturePad(this);	
		setContentView(signatureView);	
		
		
		
		loadInterstitialAd();
		
		signatureView.saveButton.setOnClickListener(makeClickListener(signatureView.saveButton));
		
		signatureView.setBackgroundColor(Color.WHITE);
			
	}

}
