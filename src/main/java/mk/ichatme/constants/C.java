/*
 * Holds shared string constants: broadcast action names, SharedPreferences and request field keys,
 * content types, and the server base URL with the service path built from it. Most are final. The
 * non-final ones can be reassigned at runtime, but SERVICE_WHERE_AM_I is computed once, when the
 * class is first loaded.
 */
package mk.ichatme.constants;

public class C {

	/**
	 * Action for a custom broadcast sent when no connection is available.
	 */
	public static final String NO_INTERNET_BROADCAST = "mk.ichatme.NO_INTERNET";
	public static final String PEOPLE_NEARBY_ACTION = "mk.ichatme.filter.PEOPLE_NEARBY_ACTION";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String WIFI_NOT_ENABLED = "wifi_not_enabled";
	/**
	 * Not final, so it can be changed at runtime, but SERVICE_WHERE_AM_I keeps the value it had at
	 * class load.
	 */
	public static String MTOKEN_BASE_URL = "http://192.168.0.105:8080/ifind-mk/";
	/**
	 * concat joins the path directly, so the base URL must end with a slash.
	 */
	public static String SERVICE_WHERE_AM_I = MTOKEN_BASE_URL
			.concat("REST/services/findme");
	/**
	 * Matches the platform's Wi-Fi state-changed broadcast action, so it can be used to filter for
	 * it.
	 */
	public static final String ON_WIFI_ENABLED = "android.net.wifi.WIFI_STATE_CHANGED";
	public static final String SHARED_POOL = "pool";
	public static final String REFRESH_ACTIVE = "REFRESH_ACTIVE";
	public static final String ACTIVE = "APPLICATION_ACTIVE";
	public static String SHARED_PREF_USER = "user";
	public static final String NO_CONNECTION_TO_SERVER = "Server connection could not be established! Please try again.";
	public static String CONTENT_TYPE_JSON = "json";
	public static String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";
	/**
	 * From here on, the keys name fields in requests or stored values.
	 */
	public static final String BSSID = "bssids";
	public static final String STATUS = "status";
	public static final String FULL_NAME = "fullName";
	public static final String TOKEN = "token";
	public static final String FUSION_TAG = "fusion_tag";
	public static final String EVENT_ID = "eventId";
	public static final String NICKNAME = "nickname";
	public static final String REG_ID = "regId";
	public static final String EMAIL = "email";
	public static final String PROFILE_PICTURE = "profile_picture";
	public static final String PHONE = "phone";
	public static final String GENDER = "gender";
	public static final String COMPANY = "company";
	public static final String NOTIFICATIONS = "notifications";
	/**
	 * Action that GcmIntentService broadcasts, together with the push extras, after it posts a
	 * notification.
	 */
	public static String GCM_PUSH_NOTIFICATION_RECEIVED = "mk.ichatme.GCM_PUSH_NOTIFICATION_RECEIVED";
	public static String CHAT_REFRESH = "chat_Refresh";
	public static final String UUID = "uuid";

}
