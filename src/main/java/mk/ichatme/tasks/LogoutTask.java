/*
 * Logs the user out by posting the stored token and push registration id to the logout endpoint.
 * onPostExecute then wipes the stored session keys and notifications, returns to LoginActivity and
 * unregisters from Google Cloud Messaging. This local cleanup runs whatever the server replies,
 * including no reply at all. Only the offline check in onPreExecute, which cancels the task,
 * prevents it.
 */
package mk.ichatme.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

import mk.ichatme.LoginActivity;
import mk.ichatme.R;
import mk.ichatme.constants.C;
import mk.ichatme.json.JSonP;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.utls.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LogoutTask extends AsyncTask<String, Void,  JSONObject> {
	public Activity startingActivity;
	ProgressDialog dialog = null;
	public LogoutTask(Activity ctx) {
		this.startingActivity = ctx;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!Util.hasInternetConnection(startingActivity)) {
			Toast.makeText(startingActivity, startingActivity.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			startingActivity.sendBroadcast(new Intent("mk.ichatme.NO_INTERNET"));
			cancel(true);
		} else if (startingActivity != null){
			dialog = new ProgressDialog(startingActivity);
			dialog.setTitle("Log out");
			dialog.show();
		}
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		List<NameValuePair> prms = new ArrayList<NameValuePair>();
		String token = SharedPrefsUtil.getFromShared(startingActivity, "token");
		// The registration id must be read here, before onPostExecute removes the
		// "registration_id" key.
		String regId = SharedPrefsUtil.getRegId(startingActivity);
		prms.add(new BasicNameValuePair("token", token));
		prms.add(new BasicNameValuePair("regId", regId));
		JSonP jsonP = new JSonP();
		Resources res = startingActivity.getResources();
		String url = res.getString(R.string.base_url) + res.getString(R.string.logout_url);
		return jsonP.getJSONFromPost(startingActivity, url, prms, C.CONTENT_TYPE_URLENCODED);
	}
	
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (dialog != null)
			dialog.dismiss();
		// Clears the active flag that LoginMeTask sets to true on a successful login.
		SharedPrefsUtil.setAppActive(startingActivity, false);
		//clearing all information data
		SharedPrefsUtil.removeFromShared(startingActivity, "token");
		SharedPrefsUtil.removeFromShared(startingActivity, "nickname");
		SharedPrefsUtil.removeFromShared(startingActivity, "registration_id");
		SharedPrefsUtil.removeFromShared(startingActivity, "gender");
		SharedPrefsUtil.removeFromShared(startingActivity, "profile_picture");
		SharedPrefsUtil.removeFromShared(startingActivity, "event_id");
		SharedPrefsUtil.removeFromShared(startingActivity, "event_name");
		SharedPrefsUtil.removeFromShared(startingActivity, "event_description");
		
		// Cancels each notification listed under "notifications" and then deletes that list.
		SharedPrefsUtil.clearAllNotifications(startingActivity);
		startingActivity.finish();
		startingActivity.startActivity(new Intent(startingActivity, LoginActivity.class));
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(startingActivity);
			// Any exception from unregister is swallowed, so a failed unregistration does not stop
			// the logout; the login screen has already been started by this point.
			gcm.unregister();
		} catch (Exception e) {
        }
	}
}
