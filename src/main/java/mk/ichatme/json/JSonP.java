package mk.ichatme.json;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Calls the server over HTTP with form-encoded parameters and parses its JSON reply. Every method
 * returns null when the server can't be reached or the reply is not the JSON expected, since the
 * callers treat null as "no response".
 */
public class JSonP {

	public JSONObject getJSONFromPost(Context ctx, String url, List<NameValuePair> params, String contentType) {
		try {
			return new JSONObject(post(url, params, contentType));
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	public JSONArray getJSONArrayFromPost(Context ctx, String url, List<NameValuePair> params, String contentType) {
		try {
			return new JSONArray(post(url, params, contentType));
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	public JSONArray getJSONArrayFromGet(Context ctx, String url, List<NameValuePair> params) {
		try {
			HttpURLConnection connection = open(url + "?" + encode(params));
			return new JSONArray(read(connection));
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	private String post(String url, List<NameValuePair> params, String contentType) throws IOException {
		HttpURLConnection connection = open(url);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(encode(params).getBytes("UTF-8"));
		}
		return read(connection);
	}

	private static String encode(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			// A null value is sent as empty.
			sb.append(pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * A connection with the timeouts every call to the server uses.
	 */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		return connection;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body);
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Copies everything in to out; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
	}
}
