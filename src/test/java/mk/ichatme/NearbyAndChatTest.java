/*
 * Robolectric tests for the nearby list, the Wi-Fi prompts and the chat screen, run against the
 * server with ana logged in on the device and bob driven through direct server calls. The nearby
 * tests check the list rows and their unread counts, the ten-second refresh alarm and its
 * broadcasts, and that the service stops once the app is inactive. The Wi-Fi tests turn Wi-Fi off,
 * broadcast the not-enabled action, and check the bar, its button and the dialog. The chat tests
 * cover sending, receiving, read state, polling, Up, and closing when the friend leaves.
 */
package mk.ichatme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import mk.ichatme.adapters.PersonAdapter;
import mk.ichatme.constants.C;
import mk.ichatme.models.PersonModel;
import mk.ichatme.receivers.PeopleNearbyRefreshReceiver;
import mk.ichatme.services.PeopleNearbyService;
import mk.ichatme.services.RefreshChatService;
import mk.ichatme.shared.SharedPrefsUtil;

/** Jobs 5-7: people nearby, Wi-Fi off, chat. */
public class NearbyAndChatTest extends WithServer {
    /**
     * The shadowed Wi-Fi manager the tests use to turn Wi-Fi off and to check that it comes back
     * on.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /** Logs "ana" in here and "bob" elsewhere, both seeing network aa; bob has an event. */
    private String anaAndBob() {
        loginHere("ana");
        scan("aa", "cc");
        String bob = login("bob");
        // Networks and levels are comma-separated in matching order, aa at -40 and bb at -70.
        postForArray("/rest/nearby", "token", bob, "bssids", "aa,bb", "levels", "-40,-70");
        post("/rest/event/save", "token", bob, "name", "Quiz", "description", "Tonight");
        return bob;
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /**
     * Opens a chat directly with a friend built from only an id and a nickname, bypassing the main
     * list; the cast picks the Parcelable overload of putExtra.
     */
    private ChatActivity chatWith(long friendId, String nickname) {
        PersonModel friend = new PersonModel();
        friend.id = friendId;
        friend.nickname = nickname;
        Intent intent = new Intent(app, ChatActivity.class).putExtra("friend", (Parcelable) friend);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    @Test
    public void theNearbyListShowsEventsThenPeopleAndRefreshes() throws Exception {
        String bob = anaAndBob();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lstPeople);
        // Two rows: bob's event first, then bob himself.
        waitFor(() -> list.getAdapter().getCount() == 2);

        ListAdapter rows = list.getAdapter();
        assertEquals(PersonAdapter.EVENT_TYPE, rows.getItemViewType(0));
        View event = rows.getView(0, null, list);
        assertEquals("Quiz", text(event, R.id.lblNickname).getText().toString());
        View person = rows.getView(1, null, list);
        assertEquals("bob", text(person, R.id.lblNickname).getText().toString());
        // No unread messages yet, so the unread label is empty.
        assertEquals("", text(person, R.id.lblUnread).getText().toString());
        // Shares one of three networks (level 33), which bob hears at -40 dBm: signal 100, both segments.
        assertEquals(View.VISIBLE, person.findViewById(R.id.segHigh).getVisibility());

        // Bob sends to id 1, ana, and a manual refresh must then show the count on his row.
        post("/rest/chat/send", "token", bob, "friend_id", "1", "message", "hi");
        main.refresh(null);
        waitFor(() -> "1 unread messages.".equals(text(list.getAdapter().getView(1, null, list), R.id.lblUnread).getText().toString()));
    }

    @Test
    public void peopleNearbyServiceRefreshesEveryTenSecondsWhileActive() throws Exception {
        anaAndBob();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long before = System.currentTimeMillis();
        Robolectric.buildIntentService(PeopleNearbyService.class, new Intent()).create().handleIntent();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm must fall ten seconds after the service ran: no earlier than the start time
        // plus 10000 ms and no later than now plus 10000 ms, which allows for the time the service
        // took.
        assertTrue(alarm.getTriggerAtMs() >= before + 10000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 10000);
        assertEquals(PeopleNearbyRefreshReceiver.ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        waitFor(() -> lastBroadcast(C.PEOPLE_NEARBY_ACTION) != null);
        // One person in the broadcast, bob, since ana is the one asking.
        assertEquals(1, lastBroadcast(C.PEOPLE_NEARBY_ACTION).getParcelableArrayExtra("people").length);

        wifi.setWifiEnabled(false);
        Robolectric.buildIntentService(PeopleNearbyService.class, new Intent()).create().handleIntent();
        // With Wi-Fi off, the service broadcasts the not-enabled action.
        assertNotNull(lastBroadcast(C.WIFI_NOT_ENABLED));

        shadowOf(app).clearBroadcastIntents();
        // Takes the pending alarm off the shadow's queue, so the next check sees only what the
        // inactive run schedules.
        shadowOf(alarms).getNextScheduledAlarm();
        SharedPrefsUtil.setAppActive(app, false);
        Robolectric.buildIntentService(PeopleNearbyService.class, new Intent()).create().handleIntent();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Once the app is marked inactive, the service neither schedules another alarm nor
        // broadcasts.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // The refresh alarm's action and a Wi-Fi state change must each start PeopleNearbyService,
        // and the latest wake lock must be released once the service has handled the start.
        for (String action : new String[] {PeopleNearbyRefreshReceiver.ACTION, WifiManager.WIFI_STATE_CHANGED_ACTION}) {
            app.sendBroadcast(new Intent(action));
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(PeopleNearbyService.class.getName(), start.getComponent().getClassName());
            Robolectric.buildIntentService(PeopleNearbyService.class, start).create().handleIntent();
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    /**
     * Returns the last broadcast with this action, or null, so checks after repeated runs see the
     * newest one.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    @Test
    public void theWifiBarAndDialogTurnWifiOn() throws Exception {
        anaAndBob();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertWifiBarWorks(main.get());
        main.pause();
        // The main screen is paused before the chat screen is checked, as it would be when the
        // chat opens on top of it.
        assertWifiBarWorks(chatWith(2, "bob"));

        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent(C.WIFI_NOT_ENABLED));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The not-enabled broadcast must also bring up a dialog whose positive button turns Wi-Fi
        // on.
        waitFor(wifi::isWifiEnabled);
    }

    private void assertWifiBarWorks(android.app.Activity screen) throws Exception {
        LinearLayout bar = (LinearLayout) screen.findViewById(R.id.lay_wifi_status);
        Button button = (Button) screen.findViewById(R.id.btn_turn_on_wifi);
        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent(C.WIFI_NOT_ENABLED));
        waitFor(() -> bar.getVisibility() == View.VISIBLE);

        button.performClick();
        assertTrue(wifi.isWifiEnabled());
        // The button turns Wi-Fi on at once and disables itself; the bar hides only when the
        // state-change broadcast arrives.
        assertFalse(button.isEnabled());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        waitFor(() -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void tappingAPersonOpensTheChatWhereMessagesGoBothWays() throws Exception {
        String bob = anaAndBob();
        // A message from bob is already waiting before the list loads.
        post("/rest/chat/send", "token", bob, "friend_id", "1", "message", "hi ana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lstPeople);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 1 is bob's person row, and the tap must open ChatActivity.
        list.performItemClick(null, 1, 2);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView messages = (ListView) chat.findViewById(R.id.listMessages);
        // The chat loads the one waiting message.
        waitFor(() -> messages.getAdapter().getCount() == 1);

        EditText message = (EditText) chat.findViewById(R.id.editMessage);
        message.setText("hi bob");
        chat.sendMessage(null);
        waitFor(() -> messages.getAdapter().getCount() == 2);
        View theirs = messages.getAdapter().getView(0, null, messages);
        View mine = messages.getAdapter().getView(1, null, messages);
        assertEquals("hi ana", text(theirs, R.id.lblMessage).getText().toString());
        // Bob's message is laid out on the right and ana's own on the left; the mask keeps only
        // the horizontal part of the gravity.
        assertEquals(Gravity.RIGHT, ((LinearLayout) theirs.findViewById(R.id.chatLogItemContainer)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("hi bob", text(mine, R.id.lblMessage).getText().toString());
        assertEquals(Gravity.LEFT, ((LinearLayout) mine.findViewById(R.id.chatLogItemContainer)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        // The time label ends with today's date in day-month-year form.
        assertTrue(text(mine, R.id.lblTime).getText().toString().endsWith(today));
        assertEquals(1, unreadFromAna(bob));
        postForArray("/rest/chat/history", "token", bob, "friend_id", "1");
        // Bob sees one unread message from ana until he fetches the history, which marks it read.
        assertEquals(0, unreadFromAna(bob));

        message.setText(" ");
        chat.sendMessage(null);
        assertEquals(chat.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        // A message of only a space is refused with a toast and not sent, so the history still
        // holds two.
        assertEquals(2, postForArray("/rest/chat/history", "token", bob, "friend_id", "1").length());
    }

    /**
     * Bob's view of ana on network aa, read as her count of messages he has not read.
     */
    private int unreadFromAna(String bob) throws Exception {
        return postForArray("/rest/nearby", "token", bob, "bssids", "aa", "levels", "-40").getJSONObject(0).getInt("unreadMessages");
    }

    @Test
    public void theChatReloadsByMenuAndWhilePolling() throws Exception {
        String bob = anaAndBob();
        // With this value stored, opening the chat must start RefreshChatService.
        SharedPrefsUtil.putInShared(app, C.SHARED_POOL, "1");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                chatWith(2, "bob").getIntent()).setup();
        ListView messages = (ListView) controller.get().findViewById(R.id.listMessages);
        assertEquals(RefreshChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        post("/rest/chat/send", "token", bob, "friend_id", "1", "message", "one");
        // The menu's refresh loads the first message.
        controller.get().refresh(null);
        waitFor(() -> messages.getAdapter().getCount() == 1);

        post("/rest/chat/send", "token", bob, "friend_id", "1", "message", "two");
        // A polling run delivers the second message and schedules the next run.
        Robolectric.buildIntentService(RefreshChatService.class, new Intent()).create().handleIntent();
        waitFor(() -> messages.getAdapter().getCount() == 2);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        controller.pause();
        Robolectric.buildIntentService(RefreshChatService.class, new Intent()).create().handleIntent();
        // After the chat is paused, a polling run schedules nothing more.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void theChatClosesWhenTheFriendLeavesAndUpGoesToTheMainScreen() throws Exception {
        anaAndBob();
        ChatActivity chat = chatWith(2, "bob");
        // Up is handled by going up to the parent the manifest names.
        assertTrue(shadowOf(chat).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(chat).getComponent().getClassName());

        ChatActivity left = chatWith(2, "bob");
        // An empty people broadcast means bob is no longer nearby, so his chat must close.
        app.sendBroadcast(new Intent(C.PEOPLE_NEARBY_ACTION).putExtra("people", new PersonModel[0]));
        waitFor(left::isFinishing);
    }
}
