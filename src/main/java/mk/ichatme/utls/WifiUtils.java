/*
 * Scans the visible Wi-Fi access points and flattens them into strings for a request.
 */
package mk.ichatme.utls;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import mk.ichatme.dto.WifiScanResult;

public class WifiUtils {

	public static Boolean isWifiEnabled(Context ctx) {
		 WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);   
		 return wifi.isWifiEnabled();
	}
	
	/**
	 * Joins BSSIDs and signal levels into two comma-separated strings in matching order. For
	 * networks A at -45 and B at -70 it gives "A,B" and "-45,-70". A null or empty scan gives two
	 * empty strings.
	 */
	public WifiScanResult getBSSIDS(WifiManager wifiManager) {
		WifiScanResult result = new WifiScanResult();
		List<ScanResult> scanResults = scanWifiNetworks(wifiManager);
		
		String bssids = new String();
		String signals = new String();
		if(scanResults != null) {
			for(ScanResult sr : scanResults) {
				bssids += sr.BSSID;
				signals += sr.level;
				// The comma is left off after the last entry.
				if(scanResults.indexOf(sr) != scanResults.size() - 1) {
					bssids += ",";
					signals += ",";
				}
			}
		}
		
		result.bssids = bssids;
		result.signals = signals;
		return result;
	}
	
	
	private List<ScanResult> scanWifiNetworks(WifiManager wifiManager) {
		wifiManager.startScan();
		return wifiManager.getScanResults();
	}
}
