/*
 * Reports each registration status by writing a string resource into the given TextView. On
 * success, the view is hidden and a long toast shows the success message instead. The exception
 * callbacks ignore their details and show only the fixed text for their case.
 */
package mk.ichatme.gcm;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mk.ichatme.R;

public class TextViewGcmStatusListener implements GcmStatusListener {

	private Context context;
	private Resources res;
	private TextView statusView;
	
	/**
	 * Resources are fetched once here and used by displayStatus.
	 */
	public TextViewGcmStatusListener(Context ctx, TextView statusView) {
		this.context = ctx;
		this.res = context.getResources();
		this.statusView = statusView;
	}

	/**
	 * Only replaces the text; it does not make the view visible again after onSuccess has hidden
	 * it.
	 */
	private void displayStatus(int statusResId) {
		statusView.setText(res.getString(statusResId));
	}
	
	@Override
	public void onSuccess() {
		statusView.setVisibility(View.GONE);
		Toast.makeText(context,context.getString(R.string.gcm_success),Toast.LENGTH_LONG).show();
	}

	@Override
	public void onAlreadyRegistered() {
		displayStatus(R.string.gcm_already_registered);
	}

	@Override
	public void onNoPlayService() {
		displayStatus(R.string.gcm_no_play_service);
	}

	@Override
	public void onNoGcmInstance() {
		displayStatus(R.string.gcm_no_gcm_instance);
	}

	@Override
	public void onCantRegisterForGcmWithoutInternet() {
		displayStatus(R.string.gcm_cant_register_for_gcm_without_internet);
	}

	@Override
	public void onCantObtainRegistrationId() {
		displayStatus(R.string.gcm_cant_obtain_registration_id);
	}

	@Override
	public void onInvalidResponseFromGcmService() {
		displayStatus(R.string.gcm_invalid_response_from_gcm_service);
	}

	@Override
	public void onNoResponseFromGcmServer() {
		displayStatus(R.string.gcm_no_response_from_gcm_server);
	}

	/**
	 * The exception class and message are dropped; only the fixed text is shown.
	 */
	@Override
	public void onCantRegisterToOwnService(String exceptionClass,
			String exceptionMsg) {
		displayStatus(R.string.gcm_cant_register_to_own_service);
	}

	@Override
	public void onRegstrationException(String exceptionClass, String exceptionMsg) {
		displayStatus(R.string.gcm_registration_exception);
	}
	
	
}
