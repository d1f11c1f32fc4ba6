/*
 * Wakeful receiver that turns a refresh broadcast into a PeopleNearbyService start while a wake
 * lock keeps the device awake.
 */
package mk.ichatme.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import mk.ichatme.services.PeopleNearbyService;

public class PeopleNearbyRefreshReceiver extends WakefulBroadcastReceiver {
	public static final String ACTION = "mk.ichatme.receivers.PEOPLE_NEARBY_REFRESH";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Intent serviceIntent = new Intent(ctx, PeopleNearbyService.class);
		// The lock is released only when the service calls completeWakefulIntent with this intent,
		// which PeopleNearbyService does at the end of onHandleIntent.
		startWakefulService(ctx, serviceIntent);
	}
}
