/*
 * Small helpers for checking connectivity and for asking the user to turn Wi-Fi on.
 */
package mk.ichatme.utls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import mk.ichatme.R;

public class Util {

	/**
	 * Returns true whenever the system reports an active network of any type. The tasks call it to
	 * stop before they post.
	 */
	public static boolean hasInternetConnection(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null;
	}

    /**
     * Looks up the Wi-Fi service from the given context and passes it on to showWifiDialog.
     */
    public static void showWiFiDialog(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        showWifiDialog(ctx, wifiManager);
    }

	public static void showWifiDialog(Context ctx, final WifiManager wifiManager) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	builder.setTitle(R.string.lblWifiIsTurnedOff);
    	// The positive button enables Wi-Fi through the given manager and then closes the dialog.
    	// The cancel button only closes it.
    	builder.setPositiveButton(R.string.lblTurnOnWifi, new DialogInterface.OnClickListener() {               
    	    public void onClick(DialogInterface dialog, int id) {
    	    	wifiManager.setWifiEnabled(true);
    	        dialog.dismiss();
    	    }
    	});
    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {               
    	    public void onClick(DialogInterface dialog, int which) {
    	    	dialog.dismiss();
    	    }
    	});
    	        
    	AlertDialog alert = builder.create();
    	alert.show();
	}
}
