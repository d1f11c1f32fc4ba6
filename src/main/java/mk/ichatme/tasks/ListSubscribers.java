/*
 * Loads the subscribers of one event. It sends the stored token and the event id as GET parameters
 * to the list endpoint, maps each object in the returned array to a Subscriber tagged with that
 * event id, and reports the list to the listener on the UI thread. Unlike the other tasks here, it
 * runs no connectivity check before starting.
 */
package mk.ichatme.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mk.ichatme.R;
import mk.ichatme.interfaces.LoadSubscribersListener;
import mk.ichatme.json.JSonP;
import mk.ichatme.models.Subscriber;
import mk.ichatme.shared.SharedPrefsUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSubscribers extends AsyncTask<Void, Void, List<Subscriber>> {
	public Context context;
	private LoadSubscribersListener listener;
	private String eventId;

	public ListSubscribers(Context context, String eventId, LoadSubscribersListener listener) {
		this.context = context;
		this.eventId = eventId;
		this.listener = listener;
	}
	
	@Override
	protected List<Subscriber> doInBackground(Void... params) {
		JSonP jsonP = new JSonP();
		Resources resources = context.getResources();
		String url = resources.getString(R.string.base_url) + resources.getString(R.string.list_subscribers_url);
		String token = SharedPrefsUtil.getFromShared(context, "token");
		ArrayList<NameValuePair> param = new ArrayList <NameValuePair>();
		param.add(new BasicNameValuePair("token",token));
		param.add(new BasicNameValuePair("eventId", eventId));
		try {
			// A null array and a JSONException both end as a null result, which onPostExecute
			// treats as an unreachable server.
			JSONArray res = jsonP.getJSONArrayFromGet(context, url, param);
			List<Subscriber> list = new ArrayList<Subscriber>();
			if (res != null) {
				for (int i = 0; i<res.length(); i++) {
					JSONObject pmObj = res.getJSONObject(i);
					Subscriber subscriber = new Subscriber();
					subscriber.eventId = eventId;
					// Missing fields become empty strings through optString.
					subscriber.fullName = pmObj.optString("fullName");
					subscriber.company = pmObj.optString("company");
					subscriber.email = pmObj.optString("email");
					subscriber.phone = pmObj.optString("phone");
					list.add(subscriber);
				};
			}
			else {
				list = null;
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(List<Subscriber> result) {
		super.onPostExecute(result);
		// The listener is called with the same value in both branches, so it must accept null; the
		// only difference is the toast.
		if (result == null) {
			Toast.makeText(context, context.getResources().getString(R.string.server_unrichable), Toast.LENGTH_LONG).show();
			listener.onSubscribersLoaded(result);
		}
		else {
			listener.onSubscribersLoaded(result);
		}
	}

}
