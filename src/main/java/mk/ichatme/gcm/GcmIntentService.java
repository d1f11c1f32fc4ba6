package mk.ichatme.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import mk.ichatme.ChatActivity;
import mk.ichatme.R;
import mk.ichatme.constants.C;
import mk.ichatme.models.PersonModel;
import mk.ichatme.shared.SharedPrefsUtil;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * notify below does not use this value; each notification uses the sender's id instead.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder builder;
	private Bitmap bm;
	String title;
	int width;
	int height;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The icon is decoded and scaled once per service instance, not once per message.
		bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);

		Resources res = getApplicationContext().getResources();
		title = res.getString(R.string.notification_title_prefix);

		height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
		// The bitmap is scaled to the platform's large-icon size; false means no filtering.
		bm = Bitmap.createScaledBitmap(bm, width, height, false);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Only regular GCM messages are handled; other message types are ignored.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
				.equals(messageType)) {
			// userId must be decimal number text; parseLong throws on null or non-numeric input.
			String message = extras.getString("message");
			String userId = extras.getString("userId");
			String nickName = extras.getString("userNick");

			sendNotificationMessage(message,
					Long.parseLong(userId), nickName);
			// Open screens hear of the push once its notification is posted.
			sendBroadcast(new Intent(C.GCM_PUSH_NOTIFICATION_RECEIVED).putExtras(extras));
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	public void sendNotificationMessage(String message, Long userId, String user_nickname) {
		Intent intent = new Intent(this, ChatActivity.class);

		PersonModel pm = new PersonModel();
		pm.id = userId;
		pm.nickname = user_nickname;
		intent.putExtra("friend", (Parcelable) pm);
		// The sender is sent both as the parcelable and as separate plain extras.
		intent.putExtra("friend_id", pm.id);
		intent.putExtra("friend_nickname", pm.nickname);
		// The notification id and the request code both come from the sender id truncated to int,
		// so each sender has one notification that later messages replace. For example, id
		// 4294967297 truncates to 1, the same as id 1.
		int requestId = pm.id.intValue();
		PendingIntent contentIntent = PendingIntent.getActivity(this, requestId,
				intent, 0 );

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(message);

		// Auto-cancel removes the notification once it is tapped.
		this.builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(bm)
				.setAutoCancel(true).setDefaults(Notification.DEFAULT_VIBRATE);
				this.builder.setContentTitle(title + user_nickname).setStyle(bigTextStyle);
		this.builder.setContentIntent(contentIntent);

		mNotificationManager.notify(requestId, this.builder.build());

		// Records the same id that was passed to notify.
		SharedPrefsUtil.addNotification(this, requestId);
	}

}
