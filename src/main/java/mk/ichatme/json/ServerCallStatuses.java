/*
 * Holds string names for client-side failure kinds and a helper that broadcasts an integer status
 * as an intent extra keyed by EXTRA_SERVER_STATUS.
 */
package mk.ichatme.json;

import android.content.Context;
import android.content.Intent;

public class ServerCallStatuses {
	// intent action
	public static final String INTENT_ACTION = "";
	public static final String EXTRA_SERVER_STATUS = "server_status";
	public static final String CLIENT_PROTOCOL_EXCEPTION = "ClientProtocolException";
	public static final String IO_EXCEPTION = "IOException";
	public static final String JSON_EXCEPTION = "JSON_EXCPETION";
	public static final String UNSUPPORTED_ENCODING_EXCEPTION = "UnsupportedEncodingException";
	
	/**
	 * The status is stored as an int, so receivers must read it with getIntExtra under
	 * EXTRA_SERVER_STATUS rather than as one of the string constants above.
	 */
	public static void broadcast(Context ctx, int status) {
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra(EXTRA_SERVER_STATUS, status);
		ctx.sendBroadcast(intent);
	}
}
