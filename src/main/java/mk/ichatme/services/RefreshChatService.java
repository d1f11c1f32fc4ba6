/*
 * Self-rescheduling service that, while the REFRESH_ACTIVE preference holds "1", broadcasts
 * C.CHAT_REFRESH and sets an alarm to start itself again 10 seconds later. Any other value, null
 * included, ends the cycle without a broadcast.
 */
package mk.ichatme.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import mk.ichatme.constants.C;
import mk.ichatme.shared.SharedPrefsUtil;

public class RefreshChatService extends IntentService {
	
	public RefreshChatService() {
		super("");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String refreshActive = SharedPrefsUtil.getFromShared(this, "REFRESH_ACTIVE");
		boolean shouldRefresh = "1".equals(refreshActive);
		if (shouldRefresh) {
			sendBroadcast(new Intent(C.CHAT_REFRESH));
			scheduleNextUpdate();
		}
	}
	
	private void scheduleNextUpdate() {
		// create intent, pending intent and an alarm
		Intent intent = new Intent(this, getClass());
		// The alarm starts this service directly, and with plain RTC it waits until the device is
		// awake instead of waking it; FLAG_UPDATE_CURRENT makes each new alarm replace the pending
		// one.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long nextUpdateTimeMillis = System.currentTimeMillis() + 10L * 1000L;
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, nextUpdateTimeMillis, pendingIntent);
	}

}
