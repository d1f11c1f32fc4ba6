/*
 * Holds the scanned Wi-Fi BSSIDs and their signal values as two strings.
 */
package mk.ichatme.dto;

public class WifiScanResult {

	public String bssids;
	public String signals;
}
