package mk.ichatme.utls;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import mk.ichatme.MainActivity;
import mk.ichatme.R;

/**
 * Posts the app's own notification, which opens MainActivity, and removes the app's notifications.
 */
public class NotificationUtils {
	/**
	 * Push notifications use the sender's id, so this one stays apart from them.
	 */
	public static final int APP_NOTIFICATION_ID = -1;

	public static void createNotification(Context ctx, String body, String title, boolean ongoing) {
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, APP_NOTIFICATION_ID,
				new Intent(ctx, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(body)
				.setOngoing(ongoing)
				.setContentIntent(contentIntent);

		manager(ctx).notify(APP_NOTIFICATION_ID, builder.build());
	}

	public static void cancelAllNotifications(Context ctx) {
		manager(ctx).cancelAll();
	}

	private static NotificationManager manager(Context ctx) {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
