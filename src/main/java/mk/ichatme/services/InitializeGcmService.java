/*
 * Background service that obtains a Google Cloud Messaging registration id, sends it with the
 * stored token to the app's own server, and saves it together with the current app version.
 * onHandleIntent checks Play Services and reuses a stored id when the version still matches;
 * otherwise registerForGcm retries gcm.register, then calls registerToOwnGcm and, on success,
 * storeRegistrationId. Outcomes are reported as GcmStatuses broadcasts, while a GcmStatusReceiver
 * registered in onCreate forwards what it receives to its listener until onDestroy unregisters it.
 */
package mk.ichatme.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mk.ichatme.R;
import mk.ichatme.constants.C;
import mk.ichatme.gcm.GcmStatusListener;
import mk.ichatme.gcm.GcmStatusReceiver;
import mk.ichatme.gcm.GcmStatuses;
import mk.ichatme.gcm.ToastGcmStatusListener;
import mk.ichatme.json.JSonP;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.utls.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InitializeGcmService extends IntentService {
	private GoogleCloudMessaging gcm;
	/**
	 * Points at the service itself and is used wherever the methods below need a Context.
	 */
	private Context context = this;  
	/**
	 * This field and the server URL are read from string resources in onCreate, before any intent
	 * is handled.
	 */
	private String senderId;
	private String ownGcmServerUrl;
	private GcmStatusListener listener;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens only for the service's
	 * lifetime.
	 */
	private GcmStatusReceiver receiver;
	
	public InitializeGcmService() {
		// IntentService needs a worker-thread name; the no-argument constructor lets the system
		// instantiate the service.
		this("gcmService");
	}

	public InitializeGcmService(String name) {
		super(name);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		senderId = getString(R.string.sender_id);
		ownGcmServerUrl = getString(R.string.register_gcm_url);
		
		listener = new ToastGcmStatusListener(this);
		receiver = new GcmStatusReceiver(listener);
		// Must stay paired with the unregisterReceiver call in onDestroy, which throws
		// IllegalArgumentException for a receiver that was never registered.
		registerReceiver(receiver, new IntentFilter(""));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(receiver);
	}

	/**
	 * Runs on the IntentService worker thread, so the blocking register call and the sleeps in
	 * registerForGcm don't run on the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		// check for google play services
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(context);
			
			if (gcm == null) {
				GcmStatuses.broadcast(context, GcmStatuses.STATUS_NO_GCM_INSTANCE);
			} else {
				// check for regId
				String regid = getRegistrationId(context.getApplicationContext());
								
				// getRegistrationId returns null both when no id is stored and when the app
				// version changed, so an app update forces a fresh registration.
				if (regid == null) {
					// registration not present - proceed to normal flow					
					registerForGcm();	
				} else {
					// registration already present - report it
					GcmStatuses.broadcast(context, GcmStatuses.STATUS_ALREADY_REGISTERED);
				}
			}
		} else {
			GcmStatuses.broadcast(context, GcmStatuses.STATUS_NO_PLAY_SERVICE);
		}
	}
	
	/**
	 * Only ConnectionResult.SUCCESS counts; any other code, such as missing or outdated Play
	 * Services, yields false without prompting the user.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Compares the version saved with the id against the installed versionCode. On a mismatch the
	 * stored id is removed and null returned; on a match a null or blank stored id also becomes
	 * null. Example: saved 3, installed 4 gives null and a new registration.
	 */
	private String getRegistrationId(Context context) {
		// get saved registration id
		String registrationId = null;
		final int registeredVersion = SharedPrefsUtil.getAppVersion(context.getApplicationContext());
		final int currentVersion = getAppVersion();
		
		if (registeredVersion != currentVersion) {			
			// Only the id key is removed; the saved version is overwritten by storeRegistrationId
			// after the next successful registration.
			SharedPrefsUtil.removeFromShared(context, "registration_id");
		} else {
			registrationId = SharedPrefsUtil.getRegId(context.getApplicationContext());
			if (registrationId == null || "".equals(registrationId.trim())) {
				registrationId = null;
			}
		}
		
		return registrationId;
	}
	
	/**
	 * Blocking registration flow that reports its result through GcmStatuses broadcasts and
	 * returns nothing.
	 */
	private void registerForGcm() {
		String registrationId = null;
		int retry = 1;
		
		try {
			// Up to five attempts. retry is incremented before each sleep, so the waits are 4, 9,
			// 16 and 25 seconds (54 s total). An IOException on the fifth attempt is rethrown and
			// reported as 500; an empty id is reported as 405.
			while (retry <= 5) {
				try {
					registrationId = gcm.register(senderId);
					// Throwing here means a blank id is never retried: it leaves the loop at once
					// instead of sleeping and calling register again.
					if (registrationId == null || registrationId.trim().length() == 0) {
						throw new NullPointerException(context.getString(R.string.gcm_cant_obtain_registration_id));
					} else {
						break;
					}
				} catch (IOException ex) {
					// Earlier IOExceptions are swallowed so the loop goes on to sleep and retry.
					if (retry == 5) {
						throw ex;
					}
				}
				
				retry++;
				// An interrupt only cuts the current wait short; the loop still continues to the
				// next attempt.
				try {
					Thread.sleep(retry * retry * 1000);
				} catch (InterruptedException e) { }
			}
			
			if (registrationId == null || registrationId.trim().length() == 0) {
				GcmStatuses.broadcast(context, GcmStatuses.STATUS_CANT_OBTAIN_REGISTRATION_ID);
				return;
			}
			
			// The id is stored only after the own server accepts it, so a failed server call
			// leaves nothing stored and the next run registers again.
			if (registerToOwnGcm(registrationId)) {
				storeRegistrationId(context.getApplicationContext(), registrationId);
				GcmStatuses.broadcast(context, GcmStatuses.STATUS_SUCCESS);
			} else {
				// registerToOwnGcm may already have broadcast a more specific status (no internet,
				// no response, exception), so one failure can produce two broadcasts.
				GcmStatuses.broadcast(context, GcmStatuses.STATUS_CANT_REGISTER_TO_OWN_SERVICE);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			GcmStatuses.broadcast(context, GcmStatuses.STATUS_REGISTRATION_EXCEPTION, ex);
		} catch (NullPointerException ex) {
			// Thrown above when GCM hands back an empty registration id.
			GcmStatuses.broadcast(context, GcmStatuses.STATUS_CANT_OBTAIN_REGISTRATION_ID);
		}
	}
	
	/**
	 * Posts the stored token and the GCM id as url-encoded form fields to register_gcm_url and
	 * returns the server's boolean "status" field.
	 */
	private boolean registerToOwnGcm(String regId) {		
		// Checked first so no request is attempted while offline.
		if (!Util.hasInternetConnection(context)) {
			GcmStatuses.broadcast(context, GcmStatuses.STATUS_CANT_REGISTER_FOR_GCM_WITHOUT_INTERNET);
			return false;
		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", SharedPrefsUtil.getFromShared(context, "token")));
			params.add(new BasicNameValuePair("regid", regId));

			JSonP jsonP = new JSonP();
			try {
				JSONObject jo = jsonP.getJSONFromPost(context, ownGcmServerUrl, params, C.CONTENT_TYPE_URLENCODED);
				
				if (jo == null) {
					GcmStatuses.broadcast(context, GcmStatuses.STATUS_NO_RESPONSE_FROM_GCM_SERVER);
					return false;
				}
				
				// A missing or unparseable status field makes getBoolean throw JSONException,
				// which the catch below reports.
				Boolean status = jo.getBoolean("status");
				
				if (status == null) {
					GcmStatuses.broadcast(context, GcmStatuses.STATUS_INVALID_RESPONSE_FROM_GCM_SERVER);
					return false;
				}
				
				return status;
			} catch (Exception ex) {				
				GcmStatuses.broadcast(context, GcmStatuses.STATUS_CANT_REGISTER_TO_OWN_SERVICE, ex);
			}

			return false;
		}
	}
	
	/**
	 * Saves the current versionCode next to the id so getRegistrationId can detect a later app
	 * update.
	 */
	private void storeRegistrationId(Context context, String regId) {
		int appVersion = getAppVersion();
		
		SharedPrefsUtil.setAppVersion(appVersion, context);
		SharedPrefsUtil.setRegId(regId, context);
	}
	
	/**
	 * Returns the installed versionCode, or -1 if the package lookup throws.
	 */
	private int getAppVersion() {
		int versionCode = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception ex) { }
		
		return versionCode;
	}
}
