/*
 * Extends the login task so that, after a successful login, the picture file is posted as raw JPEG
 * bytes to the upload address, with the new token URL-encoded as a query parameter. The login
 * result is returned unchanged, whatever the upload does.
 */
package mk.ichatme.tasks;

import android.content.res.Resources;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import mk.ichatme.LoginActivity;
import mk.ichatme.R;
import mk.ichatme.json.JSonP;

import org.json.JSONObject;

/**
 * Logs in as LoginMeTask does, then uploads the chosen picture with the new token. A picturePath
 * of "0" means no picture was chosen. A failed upload leaves the login as it is.
 */
public class LoginAndImageUploadTask extends LoginMeTask {
	private final String picturePath;

	public LoginAndImageUploadTask(LoginActivity ctx, String nickname, boolean isMale, String picturePath) {
		super(ctx, nickname, isMale);
		this.picturePath = picturePath;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject result = super.doInBackground(params);
		// The upload runs only when there is a reply, its status is true and a picture was chosen;
		// optBoolean gives false when status is missing.
		if (result != null && result.optBoolean("status") && !"0".equals(picturePath)) {
			upload(result.optString("token"));
		}
		return result;
	}

	private void upload(String token) {
		Resources resources = ctx.getResources();
		try {
			String url = resources.getString(R.string.base_url) + resources.getString(R.string.upload_url)
					+ "?token=" + URLEncoder.encode(token, "UTF-8");
			HttpURLConnection connection = JSonP.open(url);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "image/jpeg");
			try (InputStream in = new FileInputStream(picturePath); OutputStream out = connection.getOutputStream()) {
				JSonP.copy(in, out);
			}
			// Reading the response code makes the request complete before the connection is
			// dropped; the code itself is not checked.
			connection.getResponseCode();
			connection.disconnect();
		} catch (Exception e) {
			// Any failure, a missing file included, is only printed, so the caller still gets the
			// login result.
			e.printStackTrace();
		}
	}
}
