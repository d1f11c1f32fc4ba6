/*
 * Logs a user in by nickname and gender. It shows a progress dialog and posts both values as a
 * form to the login endpoint. When the reply's status is true, it stores the returned token,
 * nickname and gender, marks the app active, opens MainActivity and finishes the login screen. A
 * missing reply shows the unreachable-server toast, while a false status does nothing visible
 * beyond closing the dialog.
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

public class LoginMeTask extends AsyncTask<Void, Void, JSONObject>  {
	private static final String NICKNAME = "nickname";
	public String nickname;
	public String gender;
	public ProgressDialog progress = null;
	public LoginActivity ctx;

	public LoginMeTask (LoginActivity ctx, String nickname, Boolean isMale) {
		this.ctx = ctx;
		this.nickname = nickname;
		// Gender is encoded as "0" for male and "1" otherwise. isMale must not be null, because
		// unboxing a null would throw.
		gender = String.valueOf(isMale? 0 : 1);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!Util.hasInternetConnection(this.ctx)) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			ctx.sendBroadcast(new Intent("mk.ichatme.NO_INTERNET"));
			cancel(true);
		} else if (progress == null) {
			progress = new ProgressDialog(ctx);
			progress.setIndeterminate(false);
			progress.show();
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSonP jsonP = new JSonP();

		List<NameValuePair> prms = new ArrayList<NameValuePair>();
		prms.add(new BasicNameValuePair(NICKNAME, nickname));
		prms.add(new BasicNameValuePair("gender", gender));

		Resources resources = ctx.getResources();
		String url = resources.getString(R.string.base_url) + resources.getString(R.string.login_url);
		return jsonP.getJSONFromPost(ctx, url, prms, C.CONTENT_TYPE_URLENCODED);
	}

	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (progress != null)
			progress.dismiss();
		if (result == null) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.server_unrichable), Toast.LENGTH_LONG).show();
		} else {
			Boolean is_success = result.optBoolean("status");
			if (is_success) {
				String token = result.optString("token");
				String nickname = result.optString("nickname");
				// optInt yields 0 when the field is missing, which stores the male code "0".
				Integer gender = result.optInt("gender");
				// Other tasks read these keys later: the token goes into every request, and
				// LogoutTask removes them again.
				SharedPrefsUtil.putInShared(ctx, "token", token);
				SharedPrefsUtil.putInShared(ctx, NICKNAME, nickname);
				SharedPrefsUtil.putInShared(ctx, "gender", String.valueOf(gender));
				SharedPrefsUtil.setAppActive(ctx, true);
				Intent intent = new Intent(ctx, MainActivity.class);
				ctx.startActivity(intent);
				ctx.finish();
			}
		}
	}
}
