/*
 * Creates or updates an event on the server and hands the result back to EventActivity.
 * doInBackground posts the name and description, plus the existing id when there is one, and takes
 * the new id from the reply. onPostExecute reports back through onEventSaved. The id is parked in
 * eventId and cleared before the post, so a null id afterwards marks a failed save.
 */
package mk.ichatme.tasks;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import mk.ichatme.EventActivity;
import mk.ichatme.R;
import mk.ichatme.constants.C;
import mk.ichatme.json.JSonP;
import mk.ichatme.models.Event;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.utls.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SaveEvent extends AsyncTask<Void, Void, Void> {
	private EventActivity context;
	private Event event;
	/**
	 * Holds the event's id while the request is in flight; it stays null for a new event.
	 */
	private Long eventId;
	
	public SaveEvent(EventActivity context, Event event) {
		this.context = context;
		this.event = event;
	}

	@Override
	protected void onPreExecute() {
	    if (!Util.hasInternetConnection(context)) {
			Toast.makeText(context, context.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			// The activity is told first, because a cancelled task skips onPostExecute and so
			// never calls onEventSaved.
			context.onSaveCancelled();
			cancel(true);
			context.sendBroadcast(new Intent("mk.ichatme.NO_INTERNET"));
			return;
	    }
	    
	    super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... msg) {
		JSonP jsonP = new JSonP();
		
		Resources resources = context.getResources();
		String url = resources.getString(R.string.base_url) + resources.getString(R.string.save_event_url);
		String token = SharedPrefsUtil.getFromShared(context, "token");
		
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		// A new event, whose id is null, sends no eventId and gets its id from the reply. An event
		// with id 7 sends "7", is cleared to null, and has 7 set again only if the reply carries
		// an id.
		if(event.id != null) {
			param.add(new BasicNameValuePair("eventId", "" + event.id));
			eventId = event.id;
			event.id = null;
		}
		
		param.add(new BasicNameValuePair("token", token));
	    param.add(new BasicNameValuePair("name", event.name));
	    param.add(new BasicNameValuePair("description", event.description));
	    
	    JSONObject res =  jsonP.getJSONFromPost(context, url, param, C.CONTENT_TYPE_URLENCODED);
	    // A reply without an id, such as an error, counts as no response.
	    if(res != null && res.has("id")) {
	    	event.id = res.optLong("id");
	    }

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// A null id means no response, or one without an id; the parked id is restored, which
		// stays null for an event that never had one.
		if(event.id == null) {
			Toast.makeText(context, context.getResources().getString(R.string.server_unrichable), Toast.LENGTH_LONG).show();
			event.id = eventId;
		}
		
		context.onEventSaved(event);
	}
}
