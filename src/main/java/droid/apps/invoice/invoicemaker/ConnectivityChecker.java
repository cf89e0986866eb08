/*
 * Reports whether the device has an active network that is both available and connected.
 * getInstance returns one shared instance and stores the given context in a static field, while
 * isConnected queries the context passed to it and caches the answer in connected.
 */
package droid.apps.invoice.invoicemaker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityChecker {

	private static ConnectivityChecker instance = new ConnectivityChecker();
    static Context c=null;
    ConnectivityManager connectivityManager;
    boolean connected = false; 

     public static ConnectivityChecker getInstance(Context ctx) {
      c = ctx;
      return instance;
    } 
     
    
    
     public boolean isConnected(Context c){
    	 try {
             connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
             NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
             // False when there is no active network at all. If an exception is thrown, the value
             // cached by the last successful call is returned instead, which is false before any
             // call succeeds.
             connected = networkInfo!=null && networkInfo.isAvailable() && networkInfo.isConnected();
             return connected;
         } catch (Exception e) {
             System.out.println("CheckConnectivity Exception: " + e.getMessage());
             Log.v("connectivity", e.toString());
         }
    	 return connected;
     }

}
