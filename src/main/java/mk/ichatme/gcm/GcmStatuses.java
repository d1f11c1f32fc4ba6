/*
 * Defines the registration status codes and the extra keys used to report them, and sends them as
 * broadcasts. Both broadcast methods put the status under EXTRA_GCM_STATUS with the same
 * INTENT_ACTION. The exception overload also adds the exception's class name and message, which
 * GcmStatusReceiver reads only for codes 500 and 501.
 */
package mk.ichatme.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmStatuses {

	/**
	 * Both broadcast methods send their intents with this action.
	 */
	public static final String INTENT_ACTION = "";

	/**
	 * Success codes are in the 200s, preconditions and GCM-side failures in the 400s, and
	 * exception cases in the 500s.
	 */
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_ALREADY_REGISTERED = 201;
	public static final int STATUS_NO_PLAY_SERVICE = 402;
	public static final int STATUS_NO_GCM_INSTANCE = 403;
	public static final int STATUS_CANT_REGISTER_FOR_GCM_WITHOUT_INTERNET = 404;
	public static final int STATUS_CANT_OBTAIN_REGISTRATION_ID = 405;
	public static final int STATUS_NO_RESPONSE_FROM_GCM_SERVER = 406;
	public static final int STATUS_INVALID_RESPONSE_FROM_GCM_SERVER = 407;
	public static final int STATUS_CANT_REGISTER_TO_OWN_SERVICE = 501;
	
	public static final int STATUS_REGISTRATION_EXCEPTION = 500;
	public static final String EXTRA_GCM_STATUS = "gcm_status";
	
	public static final String EXTRA_GCM_EXCEPTION_CLASS = "gcm_exception_class";
	public static final String EXTRA_GCM_EXCEPTION_MSG = "gcm_exception_msg";
	
	public static void broadcast(Context ctx, int status) {
		Intent i = new Intent(INTENT_ACTION);
		i.putExtra(EXTRA_GCM_STATUS, status);
		ctx.sendBroadcast(i);
	}

	/**
	 * ex must not be null. Its message may be null, and the receiver then passes null on.
	 */
	public static void broadcast(Context context, int status, Exception ex) {
		Intent i = new Intent(INTENT_ACTION);
		i.putExtra(EXTRA_GCM_STATUS, status);
		i.putExtra(EXTRA_GCM_EXCEPTION_CLASS, ex.getClass().getName());
		i.putExtra(EXTRA_GCM_EXCEPTION_MSG, ex.getMessage());
		context.sendBroadcast(i);
	}
}
