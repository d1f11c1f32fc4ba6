/*
 * Deprecated callback that passes a JSONObject to an implementer, whose method may throw
 * UnsupportedEncodingException or JSONException back to the caller.
 */
package mk.ichatme.interfaces;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public interface WhereAmIResponse {
	public void displayWhereAmI(JSONObject jo) throws UnsupportedEncodingException, JSONException;
}
