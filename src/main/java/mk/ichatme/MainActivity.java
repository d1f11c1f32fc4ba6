/*
 * Shows the list of people nearby and keeps it current while the screen is visible. onCreate
 * builds the views, posts a notification, starts the GCM setup service and broadcasts a refresh
 * request. onResume registers five receivers, starts the nearby-people service and runs a location
 * refresh, and onPause unregisters the same five receivers. New data reaches the shared
 * PersonAdapter in two ways: the people broadcast or the PeopleTaskResponse callback. Wifi state
 * and GCM status are shown through a panel and a label that the receivers switch on and off.
 */
package mk.ichatme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mk.ichatme.adapters.PersonAdapter;
import mk.ichatme.constants.C;
import mk.ichatme.gcm.GcmStatusReceiver;
import mk.ichatme.gcm.TextViewGcmStatusListener;
import mk.ichatme.interfaces.PeopleTaskResponse;
import mk.ichatme.models.PersonModel;
import mk.ichatme.services.InitializeGcmService;
import mk.ichatme.services.PeopleNearbyService;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.tasks.LogoutTask;
import mk.ichatme.tasks.RefreshLocationTask;
import mk.ichatme.utls.NotificationUtils;

public class MainActivity extends ActionBarActivity implements PeopleTaskResponse {

    /**
     * Set in initViews. Read by wifiEnabledReceiver to decide the panel's visibility, and by
     * turnOnWifi to switch the radio on.
     */
    public WifiManager wifiManager;
    public String bssids = null;
    public String signals = null;
    private ListView lstPeople = null;
    private TextView emptyElement = null;
    private PersonAdapter adapterAndClickListener;

    /**
     * Exists only between onResume and onPause. Each push builds a fresh RefreshLocationTask
     * rather than reusing one.
     */
    private BroadcastReceiver gcmPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RefreshLocationTask task = new RefreshLocationTask(MainActivity.this);
            task.execute();
        }
    };
    /**
     * The intent must carry extras holding a "people" array, or b or res is null and this throws.
     * Elements are cast one by one because the unparcelled array's runtime type is Parcelable[],
     * so casting the whole array to PersonModel[] would fail.
     */
    private BroadcastReceiver peopleNearbyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            Parcelable[] res = b.getParcelableArray("people");
            PersonModel[] people = new PersonModel[res.length];
            for (int i = 0; i < res.length; i++) {
                people[i] = (PersonModel) res[i];
            }

            adapterAndClickListener.changeData(people);
        }
    };
    private LinearLayout layWifi;
    private GcmStatusReceiver gcmStatusReceiver;
    private TextView txtGcmStatus;
    /**
     * Shows the panel again and restores the button that turnOnWifi disabled and relabelled.
     */
    private BroadcastReceiver wifiNotEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            layWifi.setVisibility(View.VISIBLE);
            turnOnWifi.setEnabled(true);
            turnOnWifi.setText(R.string.lblTurnOnWifi);
        }
    };
    /**
     * Reads the live state instead of the intent's extras. Intermediate states such as enabling
     * therefore keep the panel shown until wifi is fully on.
     */
    private BroadcastReceiver wifiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wifiManager.isWifiEnabled()) {
                layWifi.setVisibility(View.GONE);
            } else {
                layWifi.setVisibility(View.VISIBLE);
            }
        }
    };
    private Button turnOnWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, because every findViewById there needs this layout.
        setContentView(R.layout.main_activity);

        initViews();

        createNotification();

        initializeGcm();

        // Sent with no permission, to any receiver of this action; the list itself changes only
        // when data arrives through peopleNearbyReceiver or displayPeoples.
        sendBroadcast(new Intent("mk.ichatme.receivers.PEOPLE_NEARBY_REFRESH"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_activity_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    private void initializeGcm() {
        Intent i = new Intent(this, InitializeGcmService.class);
        startService(i);
    }

    private void initViews() {
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        txtGcmStatus = (TextView) findViewById(R.id.gcm_status);

        layWifi = (LinearLayout) findViewById(R.id.lay_wifi_status);
        // Stays hidden until a wifi receiver reports that wifi is off.
        layWifi.setVisibility(View.GONE);

        turnOnWifi = (Button) findViewById(R.id.btn_turn_on_wifi);
        emptyElement = (TextView) findViewById(android.R.id.empty);

        lstPeople = (ListView) findViewById(R.id.lstPeople);
        // The list shows this text instead of rows whenever the adapter is empty.
        lstPeople.setEmptyView(emptyElement);

        adapterAndClickListener = new PersonAdapter(this);
        lstPeople.setAdapter(adapterAndClickListener);
        // The same adapter object supplies the rows and handles taps on them.
        lstPeople.setOnItemClickListener(adapterAndClickListener);
    }

    public void createNotification() {
        NotificationUtils.createNotification(this, getString(R.string.notification_app_active_body), getString(R.string.notification_app_active_title), true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With a permission argument, only senders holding C2D_MESSAGE reach this receiver. The
        // null handler runs onReceive on the main thread, where touching views is allowed.
        registerReceiver(
                gcmPushReceiver,
                new IntentFilter(C.GCM_PUSH_NOTIFICATION_RECEIVED),
                Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(
                peopleNearbyReceiver,
                new IntentFilter("mk.ichatme.filter.PEOPLE_NEARBY_ACTION"),
                Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(
                wifiNotEnabledReceiver,
                new IntentFilter("wifi_not_enabled"),
                Manifest.permission.C2D_MESSAGE, null
        );

        // A system broadcast, so it is registered without a permission.
        registerReceiver(
                wifiEnabledReceiver,
                new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        );

        startPeopleNearbyService();

        final TextViewGcmStatusListener listener = new TextViewGcmStatusListener(this, txtGcmStatus);
        // A new receiver is built on each resume; onPause unregisters whichever one the field
        // holds at that point.
        gcmStatusReceiver = new GcmStatusReceiver(listener);

        registerReceiver(
                gcmStatusReceiver,
                new IntentFilter(""),
                Manifest.permission.C2D_MESSAGE, null
        );

        String regid = SharedPrefsUtil.getRegId(this);
        // A stored, non-blank registration id means GCM setup is done, so the status label is
        // hidden.
        if (regid != null && regid.trim().length() > 0) {
            txtGcmStatus.setVisibility(View.GONE);
        }

        // Runs on every resume, not only on the first start.
        RefreshLocationTask task = new RefreshLocationTask(this);
        task.execute("");

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must match the registrations in onResume one for one; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(gcmPushReceiver);
        unregisterReceiver(peopleNearbyReceiver);
        unregisterReceiver(wifiNotEnabledReceiver);
        unregisterReceiver(wifiEnabledReceiver);
        unregisterReceiver(gcmStatusReceiver);
    }

    /**
     * Menu handler; returning true marks the item as handled.
     */
    public boolean refresh(MenuItem item) {

        RefreshLocationTask task = new RefreshLocationTask(this);
        task.execute("");
        return true;
    }

    public boolean event(MenuItem item) {

        Intent i = new Intent(this, EventActivity.class);
        startActivity(i);
        return true;
    }

    /**
     * Disabling the button blocks repeated taps until wifiNotEnabledReceiver enables it again.
     */
    public void turnOnWifi(View view) {

        wifiManager.setWifiEnabled(true);
        turnOnWifi.setEnabled(false);
        turnOnWifi.setText(R.string.turning_on_wifi);
    }

    private void startPeopleNearbyService() {
        Intent intent = new Intent(this, PeopleNearbyService.class);
        startService(intent);
    }

    /**
     * Same update as the broadcast path, but it takes a List instead of an array.
     */
    @Override
    public void displayPeoples(List<PersonModel> peoples) {
        adapterAndClickListener.changeData(peoples);
    }

    public boolean logout(MenuItem item) {
        LogoutTask logOutTask = new LogoutTask(this);
        logOutTask.execute();
        // Notifications are cleared right after the logout task is started.
        NotificationUtils.cancelAllNotifications(this);

        return true;
    }
}
