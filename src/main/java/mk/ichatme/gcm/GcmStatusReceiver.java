/*
 * Turns status broadcasts made by GcmStatuses.broadcast into calls on the given listener. The
 * status code is read from the extras and compared with the GcmStatuses constants, and each known
 * code triggers exactly one listener method. Only the two exception codes read the extra
 * class-name and message fields. Any other value, including a missing status, is ignored.
 */
package mk.ichatme.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmStatusReceiver extends BroadcastReceiver {

	private GcmStatusListener listener;
	
	public GcmStatusReceiver(GcmStatusListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing status becomes -1, which matches no case and falls to default. An intent
		// without extras throws here.
		int status = intent.getExtras().getInt(GcmStatuses.EXTRA_GCM_STATUS, -1);
		
		switch (status) {
			case GcmStatuses.STATUS_SUCCESS:
				listener.onSuccess();
				break;
			case GcmStatuses.STATUS_ALREADY_REGISTERED:
				listener.onAlreadyRegistered();
				break;
			case GcmStatuses.STATUS_NO_PLAY_SERVICE:
				listener.onNoPlayService();
				break;
			case GcmStatuses.STATUS_NO_GCM_INSTANCE:
				listener.onNoGcmInstance();
				break;
			case GcmStatuses.STATUS_CANT_REGISTER_FOR_GCM_WITHOUT_INTERNET:
				listener.onCantRegisterForGcmWithoutInternet();
				break;
			case GcmStatuses.STATUS_CANT_OBTAIN_REGISTRATION_ID:
				listener.onCantObtainRegistrationId();
				break;
			case GcmStatuses.STATUS_INVALID_RESPONSE_FROM_GCM_SERVER:
				listener.onInvalidResponseFromGcmService();
				break;
			case GcmStatuses.STATUS_NO_RESPONSE_FROM_GCM_SERVER:
				listener.onNoResponseFromGcmServer();
				break;
			// The exception extras may be null if the status was sent through the broadcast
			// overload without an exception.
			case GcmStatuses.STATUS_CANT_REGISTER_TO_OWN_SERVICE:
			{
				String exceptionClass = intent.getExtras().getString(GcmStatuses.EXTRA_GCM_EXCEPTION_CLASS);
				String exceptionMsg = intent.getExtras().getString(GcmStatuses.EXTRA_GCM_EXCEPTION_MSG);
				listener.onCantRegisterToOwnService(exceptionClass, exceptionMsg);
				break;
			}
			case GcmStatuses.STATUS_REGISTRATION_EXCEPTION:
			{
				String exceptionClass = intent.getExtras().getString(GcmStatuses.EXTRA_GCM_EXCEPTION_CLASS);
				String exceptionMsg = intent.getExtras().getString(GcmStatuses.EXTRA_GCM_EXCEPTION_MSG);
				listener.onRegstrationException(exceptionClass, exceptionMsg);
				break;
			}
			// Unknown codes are ignored rather than reported.
			default:
				break;
		}
	}
}
