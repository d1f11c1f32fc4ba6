/*
 * Receiver that reacts to any broadcast delivered to it by showing the Wi-Fi dialog through Util
 * with the receiver's context.
 */
package mk.ichatme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mk.ichatme.utls.Util;

public class WiFiNotEnabledReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		Util.showWiFiDialog(ctx);
	}
}
