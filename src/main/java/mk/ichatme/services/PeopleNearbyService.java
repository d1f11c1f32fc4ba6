/*
 * Periodic worker, started by a wakeful receiver, that runs a location refresh while the app is
 * flagged active and Wi-Fi is on. Each active run sets an alarm 10 seconds ahead that broadcasts
 * PeopleNearbyRefreshReceiver.ACTION, which starts this service again. The loop stops once
 * APPLICATION_ACTIVE in the user preferences reads false.
 */
package mk.ichatme.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import mk.ichatme.constants.C;
import mk.ichatme.receivers.PeopleNearbyRefreshReceiver;
import mk.ichatme.tasks.RefreshLocationTask;
import mk.ichatme.utls.WifiUtils;

public class PeopleNearbyService extends IntentService {

	public PeopleNearbyService() {
		super("");
	}

	public PeopleNearbyService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		boolean active = getSharedPreferences(C.SHARED_PREF_USER, MODE_PRIVATE).getBoolean("APPLICATION_ACTIVE", false);
		
		if (active) {
			boolean is_wifi_on = WifiUtils.isWifiEnabled(this);
			
			if (!is_wifi_on) {
				// Without Wi-Fi no refresh runs, but the alarm below is still set, so the loop
				// keeps checking every 10 seconds.
				sendBroadcast(new Intent("wifi_not_enabled"));
			} else {
				RefreshLocationTask peopleTask = new RefreshLocationTask(this);
				peopleTask.execute("");
			}
			
			scheduleNextUpdate();
		}
		// Releases the wake lock that a wakeful receiver holds for this start.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void scheduleNextUpdate() {		
		Intent intent = new Intent(PeopleNearbyRefreshReceiver.ACTION);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new alarm
		// replaces the pending one instead of stacking.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		long nextUpdateTimeMillis = System.currentTimeMillis() + 10L * 1000L;
		
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP wakes the device when the alarm is due, and the wakeful receiver then keeps
		// it awake while the service runs.
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);
	}
}
