/*
 * Sends one chat message. The token, friend id and text are posted as a form to the send endpoint,
 * and the JSON reply comes back to onPostExecute. Any parsed reply triggers the delegate's
 * appendChatMessage, whatever its status field says. Only a null reply shows the sending-error
 * toast.
 */
package mk.ichatme.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mk.ichatme.R;
import mk.ichatme.constants.C;
import mk.ichatme.interfaces.AppendChatMessageResponse;
import mk.ichatme.json.JSonP;
import mk.ichatme.models.PersonModel;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.utls.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChatMessageSendTask extends AsyncTask<Void, Void, JSONObject> {
	public AppendChatMessageResponse delegate = null;
	public Context ctx;
	public PersonModel friend;
	public String message;

	public ChatMessageSendTask(Context ctx, PersonModel friend, String message) {
		this.ctx = ctx;
		this.friend = friend;
		this.message = message;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!Util.hasInternetConnection(ctx)) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			ctx.sendBroadcast(new Intent("mk.ichatme.NO_INTERNET"));
			// Cancelling here means onPostExecute never runs, so neither the delegate nor
			// sendingError is reached.
			cancel(true);
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		// An absent token is sent as "0", the default of the two-argument getFromShared.
		String token = SharedPrefsUtil.getFromShared(ctx, "token");
		List<NameValuePair> prms = new ArrayList<NameValuePair>();
		prms.add(new BasicNameValuePair("token", token));
		prms.add(new BasicNameValuePair("friend_id", ""+friend.id));
		prms.add(new BasicNameValuePair("message", message));

		Resources resources = ctx.getResources();
		String url = resources.getString(R.string.base_url) + resources.getString(R.string.send_message_url);
		JSonP jsonp = new JSonP();
		return jsonp.getJSONFromPost(ctx, url, prms, C.CONTENT_TYPE_URLENCODED);
	}

	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if(result != null) {
			// optBoolean yields false when the key is missing or is not a boolean.
			Boolean is_send = result.optBoolean("status");
			if (is_send) {
				delegate.appendChatMessage();
			}
			else {
				delegate.appendChatMessage();
			}
		}
		else {
			// Reached when getJSONFromPost returned null.
			sendingError();
		}
	}

	protected void sendingError() {
		Toast.makeText(ctx, ctx.getResources().getString(R.string.message_sending_error), Toast.LENGTH_LONG).show();
	}
}
