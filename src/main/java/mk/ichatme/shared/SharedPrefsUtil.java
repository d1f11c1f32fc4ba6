/*
 * Wraps one private SharedPreferences file, named by C.SHARED_PREF_USER, with getters and setters
 * for strings, ints and a boolean; the task classes use it for the login token, nickname, push
 * registration id and app version. It also keeps a semicolon-separated list of notification ids
 * under the key "notifications". addNotification appends to that list, clearNotification cancels
 * one id and removes it, and clearAllNotifications cancels every listed id and drops the key.
 * Every write uses commit, so the value is on disk before the call returns.
 */
package mk.ichatme.shared;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import mk.ichatme.constants.C;

public class SharedPrefsUtil {
	public static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(C.SHARED_PREF_USER, Context.MODE_PRIVATE);
	}
	
	/**
	 * An id that is already listed is ignored, so repeated calls keep one entry. For example, the
	 * stored list "3;7" becomes "3;7;9" for id 9, and is left unchanged for id 7.
	 */
	public static void addNotification(Context ctx, int id) {
		String notifications = getFromShared(ctx, "notifications", "");
		final String sId = ""+id;
		if (notifications.trim().length()!=0) {
			String[] ids = notifications.split(";");
			for (String i:ids) {
				if (sId.equals(i)) {
					return;
				}
			}
			putInShared(ctx, "notifications", notifications+";"+sId);
		}
		else {
			// A blank list is replaced by the bare id, so the stored list never starts with a
			// separator.
			putInShared(ctx, "notifications", sId);
		}
	}
	
	/**
	 * The system notification is cancelled first, even when the id was never listed. The method
	 * returns true only when the id was in the stored list. For example, "3;7;9" with id 7 is
	 * rewritten as "3;9" and the call returns true.
	 */
	public static boolean clearNotification(Context ctx, int id) {
		String notifications = getFromShared(ctx, "notifications", "");
		final String sId = ""+id;
		boolean found = false;
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
		if (notifications.trim().length()==0) {
			return false;
		}
		else {
			String[] ids = notifications.split(";");
			String newIds = "";
			for (int i = 0; i < ids.length; i++) {
				if (!sId.equals(ids[i])) {
					// A separator goes only between kept ids, so removing the last id stores an
					// empty string.
					if(newIds.length()>0) {
						newIds+=";";
					}
					newIds += ids[i];
				}
				else {
					found = true;
				}
			}
			putInShared(ctx, "notifications", newIds);
		}
		return found;
	}

	public static void clearAllNotifications(Context ctx) {
		String notifications = getFromShared(ctx, "notifications", "");
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notifications.trim().length()!=0) {
			String[] ids = notifications.split(";");
			for (int i = 0; i<ids.length; i++) {
				// Each entry must parse as an int. A non-numeric entry makes parseInt throw before
				// the key is removed.
				nm.cancel(Integer.parseInt(ids[i]));
			}
			removeFromShared(ctx, "notifications");
		}
	}

	public static void setAppActive(Context ctx, boolean active) {
		SharedPreferences prefs = ctx.getSharedPreferences(C.SHARED_PREF_USER, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean("APPLICATION_ACTIVE", active);
		editor.commit();
	}

	public static void putInShared(Context context, String key, String value) {
	    SharedPreferences prefs = context.getSharedPreferences(C.SHARED_PREF_USER, Context.MODE_PRIVATE);
	    Editor editor = prefs.edit();
	    editor.putString(key, value);
	    editor.commit();
	}
	
	/**
	 * When the key is absent this returns "0" rather than null, so a missing token reaches callers
	 * as "0".
	 */
	public static String getFromShared(Context context, String key) {
	    SharedPreferences prefs = context.getSharedPreferences(C.SHARED_PREF_USER, Context.MODE_PRIVATE);
	    return prefs.getString(key, "0");
	}
	
	public static String getFromShared(Context context, String key, String def) {
	    SharedPreferences prefs = context.getSharedPreferences(C.SHARED_PREF_USER, Context.MODE_PRIVATE);
	    return prefs.getString(key, def);
	}
	
	public static void removeFromShared(Context context, String key) {
	    SharedPreferences prefs = context.getSharedPreferences(C.SHARED_PREF_USER, Context.MODE_PRIVATE);
	    Editor editor = prefs.edit();
	    editor.remove(key);
	    editor.commit();
	}
	
	public static String getRegId(Context context) {
	    SharedPreferences prefs = context.getSharedPreferences(C.SHARED_PREF_USER, Context.MODE_PRIVATE);
	    return prefs.getString("registration_id", "");
	}
	
	public static Integer getAppVersion(Context context) {
	    SharedPreferences prefs = context.getSharedPreferences(C.SHARED_PREF_USER, Context.MODE_PRIVATE);
	    // Integer.MIN_VALUE marks that no version has been stored yet.
	    return prefs.getInt("appVersion", Integer.MIN_VALUE);
	}
	
	public static void setRegId(String regid, Context context) {
	    SharedPreferences.Editor editor = 
	        context.getSharedPreferences(C.SHARED_PREF_USER, Context.MODE_PRIVATE).edit();
		editor.putString("registration_id", regid);
		editor.commit();
	}

	public static void setAppVersion(int appVersion, Context context) {
	    SharedPreferences.Editor editor = 
	        context.getSharedPreferences(C.SHARED_PREF_USER, Context.MODE_PRIVATE).edit();
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}
}
