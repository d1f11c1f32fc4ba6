/*
 * Reports each registration status as a long toast built from a string resource. Only the
 * registration-exception callback adds detail, appending the exception's class name and message to
 * the resource text. onCantRegisterToOwnService shows just its fixed text.
 */
package mk.ichatme.gcm;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import mk.ichatme.R;

public class ToastGcmStatusListener implements GcmStatusListener {

	private Context context;
	private Resources res;
	
	public ToastGcmStatusListener(Context ctx) {
		this.context = ctx;
		this.res = context.getResources();
	}
	
	private void makeToast(int resId) {
		Toast.makeText(context, res.getString(resId), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Used when the text is built at runtime rather than taken straight from a resource.
	 */
	private void makeToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onSuccess() {
		makeToast(R.string.gcm_success);
	}

	@Override
	public void onAlreadyRegistered() {
		makeToast(R.string.gcm_already_registered);
	}

	@Override
	public void onNoPlayService() {
		makeToast(R.string.gcm_no_play_service);
	}

	@Override
	public void onNoGcmInstance() {
		makeToast(R.string.gcm_no_gcm_instance);
	}

	@Override
	public void onCantRegisterForGcmWithoutInternet() {
		makeToast(R.string.gcm_cant_register_for_gcm_without_internet);
	}

	@Override
	public void onCantObtainRegistrationId() {
		makeToast(R.string.gcm_cant_obtain_registration_id);
	}

	@Override
	public void onInvalidResponseFromGcmService() {
		makeToast(R.string.gcm_invalid_response_from_gcm_service);
	}

	@Override
	public void onNoResponseFromGcmServer() {
		makeToast(R.string.gcm_no_response_from_gcm_server);
	}

	@Override
	public void onCantRegisterToOwnService(String exceptionClass,
			String exceptionMsg) {
		makeToast(R.string.gcm_cant_register_to_own_service);
	}

	@Override
	public void onRegstrationException(String exceptionClass,
			String exceptionMsg) {
		// With an IOException whose message is "timeout", this shows the resource text followed by
		// "[java.io.IOException] timeout". A null message is appended as "null".
		makeToast(context.getString(R.string.gcm_registration_exception) + "[" + exceptionClass + "] " + exceptionMsg);
	}
	
}
