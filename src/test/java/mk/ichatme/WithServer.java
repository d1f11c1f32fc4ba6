package mk.ichatme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mk.ichatme.constants.C;
import mk.ichatme.json.JSonP;
import mk.ichatme.shared.SharedPrefsUtil;
import stubserver.StandInServer;

/**
 * Runs the server stand-in for each test, and lets a test talk to it as another user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {
    protected final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private NetworkInfo network;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Takes this device's network away, or gives it back. */
    protected void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    /** Runs the main looper until the condition holds, while tasks finish on their threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    protected String url(String path) {
        return app.getString(R.string.base_url) + path;
    }

    private List<NameValuePair> params(String... keysAndValues) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
        }
        return params;
    }

    protected JSONObject post(String path, String... keysAndValues) {
        return new JSonP().getJSONFromPost(app, url(path), params(keysAndValues), C.CONTENT_TYPE_URLENCODED);
    }

    protected JSONArray postForArray(String path, String... keysAndValues) {
        return new JSonP().getJSONArrayFromPost(app, url(path), params(keysAndValues), C.CONTENT_TYPE_URLENCODED);
    }

    /** A picture file of 20 x 10 pixels. */
    protected static File picture() throws Exception {
        File file = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Plays this device's last Wi-Fi scan: the networks it sees, each at -50 dBm. */
    protected void scan(String... bssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String bssid : bssids) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.level = -50;
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** Logs a user in on the server, as another device would; returns the token. */
    protected String login(String nickname) {
        return post("/rest/login", "nickname", nickname, "gender", "0").optString("token");
    }

    /** Logs "ana" in here and "bob" elsewhere, both seeing network aa; returns bob's token. */
    protected String anaHereAndBobNearby() {
        loginHere("ana");
        scan("aa");
        String bob = login("bob");
        postForArray("/rest/nearby", "token", bob, "bssids", "aa", "levels", "-40");
        return bob;
    }

    /** Logs a user in on the server and stores the session in this app. */
    protected String loginHere(String nickname) {
        String token = login(nickname);
        SharedPrefsUtil.putInShared(app, "token", token);
        SharedPrefsUtil.putInShared(app, "nickname", nickname);
        SharedPrefsUtil.putInShared(app, "gender", "0");
        SharedPrefsUtil.setAppActive(app, true);
        return token;
    }
}
