/*
 * Fetches the chat history with one friend in the background. It posts the stored token and the
 * friend's id as a form to the chat history endpoint, turns each element of the returned JSON
 * array into a ChatModel, and hands the list to the delegate on the UI thread. A missing reply
 * becomes a toast plus an empty list, so whenever onPostExecute runs the delegate receives a
 * non-null list.
 */
package mk.ichatme.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mk.ichatme.R;
import mk.ichatme.constants.C;
import mk.ichatme.interfaces.ChatLoaderTaskResponse;
import mk.ichatme.json.JSonP;
import mk.ichatme.models.ChatModel;
import mk.ichatme.models.PersonModel;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.utls.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatLoaderTask extends AsyncTask<Void, Void, List<ChatModel>>  {
	private Context ctx = null;
	private PersonModel friend;
	/**
	 * Must be assigned before the task finishes, because onPostExecute calls it directly.
	 */
	public ChatLoaderTaskResponse delegate = null;

	public ChatLoaderTask (Context ctx, PersonModel friend) {
		this.ctx = ctx;
		this.friend = friend;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!Util.hasInternetConnection(ctx)) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			ctx.sendBroadcast(new Intent("mk.ichatme.NO_INTERNET"));
			// Cancelling before the work starts makes AsyncTask skip doInBackground and call
			// onCancelled instead of onPostExecute, so the delegate gets no callback in this case.
			cancel(true);
		}
	}

	@Override
	protected List<ChatModel> doInBackground(Void... params) {
		List<NameValuePair> prms = new ArrayList<NameValuePair>();

		String token = SharedPrefsUtil.getFromShared(ctx, "token");
		prms.add(new BasicNameValuePair("token", token));
		prms.add(new BasicNameValuePair("friend_id", ""+friend.id));

		Resources resources = ctx.getResources();
		String url = resources.getString(R.string.base_url) + resources.getString(R.string.chat_history_url);

		JSonP jsonP = new JSonP();
		JSONArray array = jsonP.getJSONArrayFromPost(ctx, url, prms, C.CONTENT_TYPE_URLENCODED); 
		List<ChatModel> listChats = new ArrayList<ChatModel>();
		if(array == null) {
			// A null array from JSonP marks a failed request, which onPostExecute tells apart from
			// an empty history.
			listChats = null;
		}
		else {
			for (int i=0; i<array.length(); i++) {
				JSONObject jobj = array.optJSONObject(i);
				ChatModel cm = new ChatModel();
				cm.id = jobj.optLong("id");
				// Each nickname is read only when its nested object exists; otherwise the field
				// keeps its default.
				if(jobj.optJSONObject("sender")!=null)
					cm.sender_nickname = jobj.optJSONObject("sender").optString("nickname");
				if(jobj.optJSONObject("pushNotificationsReceiver")!=null)
					cm.receiver_nickname = jobj.optJSONObject("pushNotificationsReceiver").optString("nickname");
				cm.message = jobj.optString("message");
				// The server time is read as epoch milliseconds. A missing value gives 0, which is
				// the epoch itself.
				cm.time = new Date(jobj.optLong("time"));

				listChats.add(cm);
			}
		}
		return listChats;
	}

	protected void onPostExecute(List<ChatModel> result) {
		super.onPostExecute(result);
		if(result == null) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.server_unrichable), Toast.LENGTH_LONG).show();
			delegate.displayHistory(new ArrayList<ChatModel>());
		} else {
			delegate.displayHistory(result);
		}	
	}
}
