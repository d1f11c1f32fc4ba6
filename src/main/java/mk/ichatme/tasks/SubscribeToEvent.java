/*
 * Sends a subscriber's details for an event to the server and reports the outcome to
 * SubscribeActivity. onPreExecute stops early when there is no connection. doInBackground posts
 * the token and the subscriber's fields. onPostExecute shows a toast and calls
 * onSuccessSubscription or onFailedSubscription, depending on whether a reply arrived.
 */
package mk.ichatme.tasks;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import mk.ichatme.R;
import mk.ichatme.SubscribeActivity;
import mk.ichatme.constants.C;
import mk.ichatme.json.JSonP;
import mk.ichatme.models.Subscriber;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.utls.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SubscribeToEvent extends AsyncTask<Void, Void, Boolean> {
	private SubscribeActivity context;
	private Subscriber subscriber;
	
	public SubscribeToEvent(SubscribeActivity context, Subscriber subscriber) {
		this.context = context;
		this.subscriber = subscriber;
	}

	@Override
	protected void onPreExecute() {
	    if (!Util.hasInternetConnection(context)) {
			Toast.makeText(context, context.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			// Cancelled here, the task skips onPostExecute, so neither the toast nor the success
			// callback fires; the activity lets the user save again.
			context.onFailedSubscription();
			cancel(true);
			context.sendBroadcast(new Intent("mk.ichatme.NO_INTERNET"));
			return;
	    }
	    
	    super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(Void... msg) {
		JSonP jsonP = new JSonP();
		
		Resources resources = context.getResources();
		String url = resources.getString(R.string.base_url) + resources.getString(R.string.subscribe_url);
		// This is the token that ValidateTokenTask saves under the same key after a successful
		// validation.
		String token = SharedPrefsUtil.getFromShared(context, "token");
		
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("token", token));
	    param.add(new BasicNameValuePair("fullName", subscriber.fullName));
	    param.add(new BasicNameValuePair("company", subscriber.company));
	    param.add(new BasicNameValuePair("email", subscriber.email));
	    param.add(new BasicNameValuePair("phone", subscriber.phone));
	    // The subscriber's fields are sent as they stand when the task runs, including the eventId
	    // string.
	    param.add(new BasicNameValuePair("eventId", subscriber.eventId));
	    
	    JSONObject res =  jsonP.getJSONFromPost(context, url, param, C.CONTENT_TYPE_URLENCODED);
	    // Any JSON object in reply counts as success, whatever it contains. Only a null reply,
	    // meaning no usable response, counts as failure.
	    return res != null ? true : false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The result is never null here, because doInBackground always returns true or false
		// before it is unboxed.
		if(result) {
			Toast.makeText(context, context.getResources().getString(R.string.successful_subscription), Toast.LENGTH_LONG).show();
			// Runs only after a response; on failure the activity lets the user save again.
			context.onSuccessSubscription();
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.server_unrichable), Toast.LENGTH_LONG).show();
			context.onFailedSubscription();
		}
	}
}
