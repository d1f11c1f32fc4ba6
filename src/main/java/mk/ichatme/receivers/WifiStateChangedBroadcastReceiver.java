package mk.ichatme.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import mk.ichatme.services.PeopleNearbyService;

@Deprecated
public class WifiStateChangedBroadcastReceiver extends WakefulBroadcastReceiver {
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(),
				PeopleNearbyService.class.getName());
		// Passes on the received intent itself, retargeted to PeopleNearbyService, so the service gets
		// its action and extras while a wake lock is held.
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
