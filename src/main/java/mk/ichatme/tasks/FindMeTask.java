/*
 * Posts a set of access-point identifiers and their signal strengths, both given as strings to the
 * constructor, and passes the JSON reply to a WhereAmIResponse delegate. A blocking spinner dialog
 * is shown while the request runs and is dismissed when it ends. The varargs parameters of execute
 * are not read; all input comes from the constructor.
 */
package mk.ichatme.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import mk.ichatme.constants.C;
import mk.ichatme.interfaces.WhereAmIResponse;
import mk.ichatme.json.JSonP;
import mk.ichatme.utls.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class FindMeTask extends AsyncTask<String, Void,  JSONObject>{
	public WhereAmIResponse delegate = null;
	Context context;

	ProgressDialog progressDialog = null;
	String bssids, signals;
	
	public FindMeTask(Context context, String bssids, String signals) {
		this.context = context;
		this.bssids = bssids;
		this.signals = signals;
	}
	 @Override
     protected void onPreExecute()
     {
         super.onPreExecute();
         if (!Util.hasInternetConnection(context)) {
        	 cancel(true);
        	 Toast.makeText(context, "Not valid Internet Connection", Toast.LENGTH_LONG).show();
        	 // Returning here skips building the dialog, so progressDialog stays null in this
        	 // case.
        	 return;
         }

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 		// The dialog is not cancelable, so the user cannot dismiss it with back while the request
 		// runs.
 		progressDialog.setCancelable(false);
 				
 		progressDialog.setMessage("Please wait");
 		progressDialog.setIndeterminate(true);
 		progressDialog.show();
     }

	@Override
	protected JSONObject doInBackground(String... params) {
		JSonP jParser = new JSonP();		
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("bssids", bssids));
		param.add(new BasicNameValuePair("signals", signals));
		
		String serviceUrl = "";
		return jParser.getJSONFromPost(context, serviceUrl, param, C.CONTENT_TYPE_URLENCODED);
	}
	
	protected void onPostExecute(JSONObject result) {
		    if (progressDialog != null) {
				progressDialog.dismiss();
			}
			super.onPostExecute(result);
			try {
				// The checked exceptions declared by displayWhereAmI are printed and not rethrown.
				delegate.displayWhereAmI(result);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	 }
}
