/*
 * Checks a login token with the server from LoginActivity and, on success, moves the user to
 * MainActivity. onPreExecute either cancels when offline or shows a progress dialog.
 * doInBackground posts the token to the validate endpoint. onPostExecute dismisses the dialog and
 * acts on the reply's status flag.
 */
package mk.ichatme.tasks;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mk.ichatme.LoginActivity;
import mk.ichatme.MainActivity;
import mk.ichatme.R;
import mk.ichatme.constants.C;
import mk.ichatme.json.JSonP;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.utls.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ValidateTokenTask extends AsyncTask<Void, Void, JSONObject> {
	public LoginActivity ctx;
	public String token;
	/**
	 * A dialog is created in onPreExecute only if this is still null, so one set from outside
	 * before execute is used instead.
	 */
	public ProgressDialog progress;
	
	public ValidateTokenTask(LoginActivity ctx, String token) {
		this.ctx = ctx;
		this.token = token;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	    if (!Util.hasInternetConnection(ctx)) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
	    	ctx.sendBroadcast(new Intent("mk.ichatme.NO_INTERNET"));
			// Once cancelled, no dialog is shown and onPostExecute never runs.
			cancel(true);
	    } else if(progress == null){
	    	progress = new ProgressDialog(ctx);   
	    	progress.setIndeterminate(false);
	    	progress.show();
	    }
	    
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		List<NameValuePair> prms = new ArrayList<NameValuePair>();
		prms.add(new BasicNameValuePair("token", token));
		
		Resources resources = ctx.getResources();
		String url = resources.getString(R.string.base_url) + resources.getString(R.string.validate_url);
		JSonP jsonP = new JSonP();
		return jsonP.getJSONFromPost(ctx, url, prms, C.CONTENT_TYPE_URLENCODED);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		if(progress != null) {
			progress.dismiss();
		}
		
		if(result == null) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.server_unrichable), Toast.LENGTH_LONG).show();
		} else {
			// optBoolean gives false when status is missing, so a reply without it is treated as a
			// rejected token.
			Boolean is_success = result.optBoolean("status");
			if(is_success) {
				// The token from the reply replaces the stored one. The login activity then
				// finishes after starting MainActivity.
				String token = result.optString("token");
				String nickname = result.optString("nickname");
				SharedPrefsUtil.putInShared(ctx, "token", token);
				SharedPrefsUtil.putInShared(ctx, "nickname", nickname);
				
				Intent intent = new Intent(ctx, MainActivity.class);
				ctx.startActivity(intent);
				ctx.finish();
			} else {
				// On rejection the app is marked inactive and the user stays on the login screen.
				SharedPrefsUtil.setAppActive(ctx, false);
			}
		}
		
	}

}
