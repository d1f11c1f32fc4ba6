/*
 * Shows the message history with one friend and sends new messages, keeping the list current
 * through broadcasts while the screen is in front. onCreate and onNewIntent first require a stored
 * token and otherwise hand over to LoginActivity. With a token, the friend is read from the
 * launching intent and loadHistory starts a ChatLoaderTask, whose result comes back through
 * displayHistory into the adapter. Receivers registered in onResume and unregistered in onPause
 * reload history on refresh or push broadcasts, update or drop the friend from the nearby-people
 * list, and toggle the Wi-Fi banner, while is_active and the REFRESH_ACTIVE preference expose
 * whether the screen is in front.
 */
package mk.ichatme;

import android.app.NotificationManager;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mk.ichatme.adapters.ChatLogAdapter;
import mk.ichatme.constants.C;
import mk.ichatme.gcm.GcmStatusReceiver;
import mk.ichatme.gcm.TextViewGcmStatusListener;
import mk.ichatme.interfaces.AppendChatMessageResponse;
import mk.ichatme.interfaces.ChatLoaderTaskResponse;
import mk.ichatme.models.ChatModel;
import mk.ichatme.models.PersonModel;
import mk.ichatme.services.RefreshChatService;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.tasks.ChatLoaderTask;
import mk.ichatme.tasks.ChatMessageSendTask;

public class ChatActivity extends ActionBarActivity implements ChatLoaderTaskResponse, AppendChatMessageResponse {

    private ListView lstChatHistory;
    private EditText editMessage;
    /**
     * The conversation partner, taken from the "friend" extra; while it is null loadHistory does
     * nothing and the nearby receiver skips its check.
     */
    private PersonModel friend;
    private ChatLogAdapter adapter;
    public WifiManager wifiManager;
    private TextView txtGcmStatus;
    private LinearLayout layWifi;
    /**
     * Swaps friend for the matching entry of the "people" extra so fresh fields such as
     * unreadMessages are seen, reloads history when that entry has unread messages, and finishes
     * the activity when no entry matches the friend's id.
     */
    private BroadcastReceiver peopleNearbyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Parcelable[] res = intent.getExtras().getParcelableArray("people");
            Boolean is_present = false;

            if (friend != null) {
                for (int i = 0; i < res.length; i++) {
                    PersonModel item = (PersonModel) res[i];
                    // Ids are boxed numbers, so equals compares their values where == would
                    // compare references; entries without an id never match.
                    if (item.id != null && item.id.equals(friend.id)) {
                        friend = item;
                        is_present = true;

                        if (item.unreadMessages > 0) loadHistory();
                    }
                }

                // the friend is no longer nearby
                if(!is_present) {
                    closeConversation();
                }
            }

        }
    };
    private Button turnOnWifi;
    NotificationManager notificationManager;
    private GcmStatusReceiver gcmStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Without a token the activity finishes before initViews, so the view fields stay null.
        String token = SharedPrefsUtil.getFromShared(this, "token");

        if (token == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // Order matters: initViews must come first so editMessage exists for the hint, and
            // loadFriend must precede initList because the adapter is built with friend (adapter
            // is still null here, so loadFriend skips setFriend).
            initViews();
            loadFriend(getIntent());
            initList();
            //start our history loader
            loadHistory();
        }

    }

    /**
     * Set true in onResume and false in onPause; as a Boolean object it stays null until the first
     * onResume.
     */
    public static Boolean is_active;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A push from the current friend reloads the history and clears that friend's stored
     * notification; a push from anyone else only shows a toast with the sender's nickname, and
     * nothing at all when the nickname is blank.
     */
    BroadcastReceiver pushNotificationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uId = intent.getExtras().getString("userId");
            // Concatenating with "" turns the numeric id into its decimal text to compare it with
            // the string extra, e.g. id 42 matches userId "42".
            if (("" + friend.id).equals(uId)) {
                appendChatMessage();
                SharedPrefsUtil.clearNotification(ChatActivity.this, friend.id.intValue());
            }
            else {
                String nickName = intent.getExtras().getString("userNick");

                if (nickName != null && nickName.trim().length() > 0) {
                    String msg = getString(R.string.notification_title_prefix) + nickName;
                    Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String token = SharedPrefsUtil.getFromShared(this, "token");

        if (token == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // The running activity is reused for a new friend; the adapter already exists here, so
            // loadFriend updates it before the reload.
            loadFriend(intent);
            loadHistory();
        }
    }

    /**
     * friend is assigned even when the extra is missing; the notification clear, adapter update
     * and hint run only when friend and its id are both non-null.
     */
    private void loadFriend(Intent intent) {
        friend = intent.getParcelableExtra("friend");
        if (friend != null && friend.id != null) {
            SharedPrefsUtil.clearNotification(this, friend.id.intValue());
            if (adapter != null) adapter.setFriend(friend);
            if (editMessage != null) editMessage.setHint(getString(R.string.write_to) + " " + friend.nickname);
        }
    }

    /**
     * Set only by startChatRefreshService and never reset, so after one start every later onPause
     * writes REFRESH_ACTIVE "0".
     */
    private boolean refreshStarted;

    @Override
    protected void onResume() {
        super.onResume();
        is_active = true;
        // Each registerReceiver here must keep its matching unregisterReceiver in onPause, so the
        // handlers run only while the activity is in front.
        registerReceiver(chatRefreshReceiver, new IntentFilter(C.CHAT_REFRESH));
        registerReceiver(pushNotificationsReceiver, new IntentFilter(C.GCM_PUSH_NOTIFICATION_RECEIVED));
        registerReceiver(peopleNearbyReceiver, new IntentFilter("mk.ichatme.filter.PEOPLE_NEARBY_ACTION"));
        registerReceiver(wifiNotEnabledReceiver, new IntentFilter("wifi_not_enabled"));
        registerReceiver(wifiEnabledReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // A fresh status receiver is made on each resume and kept in the field so onPause
        // unregisters that same instance.
        TextViewGcmStatusListener statusListener = new TextViewGcmStatusListener(this, txtGcmStatus);
        gcmStatusReceiver = new GcmStatusReceiver(statusListener);
        registerReceiver(gcmStatusReceiver, new IntentFilter(""));
        String regId = SharedPrefsUtil.getRegId(this);

        // A non-blank stored registration id hides the status text; otherwise its visibility is
        // left as it is.
        if (regId != null && regId.trim().length() > 0) {
            txtGcmStatus.setVisibility(View.GONE);
        }

        startChatRefreshService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        is_active = false;
        unregisterReceiver(pushNotificationsReceiver);
        unregisterReceiver(chatRefreshReceiver);
        unregisterReceiver(peopleNearbyReceiver);
        unregisterReceiver(wifiNotEnabledReceiver);
        unregisterReceiver(wifiEnabledReceiver);
        unregisterReceiver(gcmStatusReceiver);
        if (refreshStarted) {
            SharedPrefsUtil.putInShared(this, "REFRESH_ACTIVE", "0");
        }
    }

    BroadcastReceiver chatRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadHistory();
        }
    };

    @Override
    public void displayHistory(List<ChatModel> result) {
        // Callback of ChatLoaderTask: replaces the adapter contents as a whole and hides the
        // indicator that loadHistory turned on.
        adapter.changeData(result);
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void appendChatMessage() {
        loadHistory();
        setProgressBarIndeterminateVisibility(false);
    }

    public boolean refresh(MenuItem item) {
        loadHistory();

        return true;
    }

    private void initViews() {
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        txtGcmStatus = (TextView) findViewById(R.id.gcm_status);
        layWifi = (LinearLayout) findViewById(R.id.lay_wifi_status);
        layWifi.setVisibility(View.GONE);
        turnOnWifi = (Button) findViewById(R.id.btn_turn_on_wifi);
        lstChatHistory = (ListView) findViewById(R.id.listMessages);
        editMessage = (EditText) findViewById(R.id.editMessage);
        // Both calls remove the separators between message rows.
        lstChatHistory.setDivider(null);
        lstChatHistory.setDividerHeight(0);
    }

    private void initList() {
        // Starts with an empty list; rows arrive only through displayHistory.
        adapter = new ChatLogAdapter(this, new ArrayList<ChatModel>(), friend);
        lstChatHistory.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void sendMessage(View view) {
        String message = editMessage.getText().toString();
        // Messages that are blank after trimming are rejected; the field is cleared right after
        // the send task starts, not when it finishes.
        if (message != null && message.trim().length() > 0) {
            ChatMessageSendTask messageSender = new ChatMessageSendTask(this, friend, message);
            messageSender.delegate = this;
            messageSender.execute();
            editMessage.setText("");
        } else {
            Toast.makeText(this, R.string.empty_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the banner and re-enables the button, undoing the disabled state that turnOnWifi sets.
     */
    private BroadcastReceiver wifiNotEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            layWifi.setVisibility(View.VISIBLE);
            turnOnWifi.setEnabled(true);
            turnOnWifi.setText(R.string.lblTurnOnWifi);
        }
    };

    private BroadcastReceiver wifiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the current Wi-Fi state instead of the broadcast extras, so the banner hides
            // only once Wi-Fi is actually enabled.
            if (wifiManager.isWifiEnabled()) {
                layWifi.setVisibility(View.GONE);
            } else {
                layWifi.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The button stays disabled until a "wifi_not_enabled" broadcast; the banner is hidden by
     * wifiEnabledReceiver.
     */
    public void turnOnWifi(View view) {
        wifiManager.setWifiEnabled(true);
        turnOnWifi.setEnabled(false);
        turnOnWifi.setText(R.string.turning_on_wifi);
    }


    private void closeConversation() {
        finish();
    }

    private void loadHistory() {

        // With no friend there is nothing to load and the indicator stays unchanged.
        if (friend != null) {
            setProgressBarIndeterminateVisibility(true);
            ChatLoaderTask historyLoader = new ChatLoaderTask(this, friend);
            historyLoader.delegate = this;
            historyLoader.execute();
        }
    }

    /**
     * The refresh service starts only when the "pool" preference is "1"; REFRESH_ACTIVE "1" marks
     * it as running until onPause writes "0".
     */
    private void startChatRefreshService() {

        String pool = SharedPrefsUtil.getFromShared(this, "pool");
        if (pool.equals("1"))
        {
            refreshStarted = true;

            SharedPrefsUtil.putInShared(this, "REFRESH_ACTIVE", "1");

            Intent i = new Intent(this, RefreshChatService.class);
            startService(i);
        }
    }


}
