/*
 * Shows the privacy policy in a WebView. When the connectivity check passes it loads the online
 * page; otherwise it loads a copy bundled in the app's assets and asks the user to connect. A
 * progress dialog is shown before either load. The WebViewClient closes it when the page finishes,
 * and it is closed at once if loadUrl throws.
 */
package droid.apps.invoice.invoicemaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class PrivacyPolicyFragment extends Fragment{
    
    WebView webView;
    ProgressDialog progressDialog;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.imprivacy_policy, container,
                false);

        // 5 = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        progressDialog=new ProgressDialog(getActivity(), 5);
        progressDialog.setMessage("Please wait..."); 
        progressDialog.setCancelable(true);


        webView = (WebView) rootView.findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true); 


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Runs for either source, so it closes the dialog opened in both branches.
                progressDialog.dismiss();
                super.onPageFinished(view, url);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {


                // Shows the WebView's error description as a short toast. This callback leaves the
                // dialog open; setCancelable(true) lets the user close it.
                Toast.makeText(getActivity().getApplicationContext(), description, Toast.LENGTH_SHORT).show();

            }
        });

        // The application context is passed to both the singleton lookup and isConnected, so the
        // check does not hold on to this fragment's activity.
        if(ConnectivityChecker.getInstance(getActivity().getApplicationContext()).isConnected(getActivity().getApplicationContext())){

            progressDialog.show();
            try{
                webView.loadUrl("http://policy-host.example/Privacy_Policy.html");
            }catch (Exception e) {
                // Dismissed here so that a throwing loadUrl does not leave the dialog showing.
                progressDialog.dismiss(); 
            }


        } else {

            progressDialog.show();
            try{
                webView.loadUrl("file:///android_asset/Privacypolicy.html");
            }catch (Exception e) {
                progressDialog.dismiss(); 
            }
            
            // Shown after the asset load starts, so an offline user sees the bundled copy together
            // with the notice.
            Toast.makeText(getActivity().getApplicationContext(), "Please connect to internet! ", Toast.LENGTH_LONG).show();
        }


        return rootView;
    }
}
