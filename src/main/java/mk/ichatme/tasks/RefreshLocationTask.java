/*
 * Finds the people near this device from the Wi-Fi networks it can see and broadcasts them.
 * onPreExecute runs on the UI thread: it checks connectivity and Wi-Fi, scans access points and
 * builds the POST parameters in the shared param field. doInBackground posts those parameters to
 * the nearby endpoint and turns the reply array into PersonModel objects. onPostExecute sends the
 * list out as a broadcast. If onPreExecute cancels, param is never built, and the framework then
 * skips both doInBackground and onPostExecute.
 */
package mk.ichatme.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mk.ichatme.R;
import mk.ichatme.constants.C;
import mk.ichatme.dto.WifiScanResult;
import mk.ichatme.json.JSonP;
import mk.ichatme.models.Event;
import mk.ichatme.models.PersonModel;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.utls.Util;
import mk.ichatme.utls.WifiUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshLocationTask extends AsyncTask<String, Void, List<PersonModel>> {

	private Context context;
	private WifiManager wifiManager;
	private List<NameValuePair> param;
	
	public RefreshLocationTask(Context ctx) {
		this.context = ctx;
		// A null manager here is caught in onPreExecute, which cancels before any scan.
		wifiManager =  (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
	
	@Override
	protected void onPreExecute() {
	    if (!Util.hasInternetConnection(context)) {
			Toast.makeText(context, context.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			// Cancelling before the background step means doInBackground never runs, so it never
			// reads a null param.
			cancel(true);
			context.sendBroadcast(new Intent("mk.ichatme.NO_INTERNET"));
			return;
	    }

	    if(wifiManager == null) {
	    	Toast.makeText(context, "Problems with Wi-Fi", Toast.LENGTH_LONG).show();
	    	cancel(true);
	    	return;
	    }
	    
	    WifiUtils wifiUtils = new WifiUtils();
	    // The BSSIDs and signal levels come back as two comma-joined strings in matching order and
	    // are sent as separate fields.
	    WifiScanResult resultScan = wifiUtils.getBSSIDS(wifiManager); 
	    String token = SharedPrefsUtil.getFromShared(context, "token");
	    
	    param = new ArrayList<NameValuePair>();
	    param.add(new BasicNameValuePair("token", token));
	    param.add(new BasicNameValuePair("bssids", resultScan.bssids));
	    param.add(new BasicNameValuePair("levels", resultScan.signals));
	}
	
	@Override
	protected List<PersonModel> doInBackground(String... params) {
		List<PersonModel> result = new ArrayList<PersonModel>();
		JSonP jsonP = new JSonP();
		
		Resources resources = context.getResources();
		String url = resources.getString(R.string.base_url) + resources.getString(R.string.nearby_url);
		
		try {
			JSONArray res =  jsonP.getJSONArrayFromPost(context, url, param, C.CONTENT_TYPE_URLENCODED);
			// A null reply leaves the list empty, and that empty list still reaches onPostExecute.
			if(res != null) {
				for(int i = 0; i < res.length(); i++) {
					JSONObject obj = res.getJSONObject(i);
					PersonModel pm = new PersonModel();
					
					// Entries without a userprofile object are skipped. The opt getters give 0 or
					// an empty string for any missing field.
					JSONObject pmObj = obj.optJSONObject("userprofile");
					if(pmObj != null) {
						pm.id = pmObj.optLong("id");
						pm.nickname = pmObj.optString("nickname");
						// level, signalLevel and unreadMessages are read from the outer entry, not
						// the profile. level is cast from a double, so 2.9 becomes 2.
						pm.level = (int) obj.optDouble("level");
						pm.signalLevel =  obj.optInt("signalLevel");
						pm.unreadMessages = obj.optInt("unreadMessages");
						pm.gender = pmObj.optInt("gender"); 
						
						JSONObject evObject = pmObj.optJSONObject("event");
						if(evObject != null) {
							Event event = new Event();
							event.id = evObject.optLong("id");
							event.name = evObject.optString("name");
							event.description = evObject.optString("description");
							pm.event = event;
						}
						result.add(pm);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	@Override
	protected void onPostExecute(List<PersonModel> result) {
	    Intent intent = new Intent("mk.ichatme.filter.PEOPLE_NEARBY_ACTION");
	    // An empty list still broadcasts a zero-length array.
	    intent.putExtra("people", result.toArray(new PersonModel[result.size()]));
	    context.sendBroadcast(intent);
	}

}
