/*
 * Robolectric tests that drive the event screens against a running server: saving and then editing
 * the user's own event, keeping its id when a save fails, listing and emailing its subscribers,
 * and subscribing to another user's event opened from the nearby list. Each test logs "ana" in on
 * the device and uses direct server calls as "bob" to set up or check what the other side sees.
 * The helpers build a fresh EventActivity, fill and save it, and block until it finishes.
 */
package mk.ichatme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import mk.ichatme.models.Event;
import mk.ichatme.shared.SharedPrefsUtil;

/** Jobs 10-12: publish my event, see its subscribers, subscribe to another's event. */
public class EventJobsTest extends WithServer {

    /**
     * Each call builds a new activity through its full start-up, and the tests rely on a new one
     * showing what the last save stored.
     */
    private EventActivity eventScreen() {
        return Robolectric.buildActivity(EventActivity.class).setup().get();
    }

    /**
     * The description is always "at eight". Finishing is the only signal waited for, and it comes
     * whether the server accepted the save or not, as the failed-save test shows.
     */
    private void saveAndWait(EventActivity screen, String name) throws Exception {
        ((EditText) screen.findViewById(R.id.name)).setText(name);
        ((EditText) screen.findViewById(R.id.description)).setText("at eight");
        screen.save(null);
        waitFor(screen::isFinishing);
    }

    /**
     * Logs bob in, asks for people near network aa, and returns the event attached to the first
     * profile in the reply.
     */
    private JSONObject eventSeenByBob() throws Exception {
        String bob = login("bob");
        return postForArray("/rest/nearby", "token", bob, "bssids", "aa", "levels", "-40")
                .getJSONObject(0).getJSONObject("userprofile").getJSONObject("event");
    }

    @Test
    public void myEventIsSavedThenUpdatedAndSeenNearby() throws Exception {
        loginHere("ana");
        scan("aa");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.event(null);
        // The main screen's event button must open EventActivity.
        assertEquals(EventActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        saveAndWait(eventScreen(), "Quiz");
        // -1 is only the default for when no id was stored.
        long id = SharedPrefsUtil.getPrefs(app).getLong(EventActivity.EVENT_ID, -1);
        assertEquals("Quiz", eventSeenByBob().getString("name"));

        EventActivity again = eventScreen();
        assertEquals("Quiz", ((EditText) again.findViewById(R.id.name)).getText().toString());
        assertEquals("at eight", ((EditText) again.findViewById(R.id.description)).getText().toString());
        saveAndWait(again, "Big quiz");
        // Saving again must reuse the stored id, and bob must then see that same id with the new
        // name.
        assertEquals(id, SharedPrefsUtil.getPrefs(app).getLong(EventActivity.EVENT_ID, -1));
        JSONObject seen = eventSeenByBob();
        assertEquals(id, seen.getLong("id"));
        assertEquals("Big quiz", seen.getString("name"));

        EventActivity cancelled = eventScreen();
        cancelled.cancel(null);
        // Cancel must close the screen.
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void anEventTheServerDidNotSaveKeepsItsId() throws Exception {
        loginHere("ana");
        // 42 is stored as the known event id before the server is stopped, so the save fails.
        SharedPrefsUtil.getPrefs(app).edit().putLong(EventActivity.EVENT_ID, 42).commit();
        stopServer();
        saveAndWait(eventScreen(), "Quiz");
        startServer();

        assertEquals(app.getString(R.string.server_unrichable), ShadowToast.getTextOfLatestToast());
        // The failed save shows the unreachable-server toast and leaves 42 in place.
        assertEquals(42, SharedPrefsUtil.getPrefs(app).getLong(EventActivity.EVENT_ID, -1));

        // The server refuses a session it no longer knows, with a reply that has no id.
        SharedPrefsUtil.putInShared(app, "token", "forgotten");
        saveAndWait(eventScreen(), "Quiz");
        // A reply without an id must neither clear nor overwrite the stored 42.
        assertEquals(42, SharedPrefsUtil.getPrefs(app).getLong(EventActivity.EVENT_ID, -1));
    }

    @Test
    public void saveWorksAgainOnceTheNetworkIsBack() throws Exception {
        loginHere("ana");
        EventActivity screen = eventScreen();
        setOnline(false);
        screen.save(null);
        // Offline, the save shows the no-connection toast at once, without a wait, and must not
        // stop a later save on the same screen.
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        setOnline(true);
        saveAndWait(screen, "Quiz");
        // A positive id shows that the retried save reached the server.
        assertTrue(SharedPrefsUtil.getPrefs(app).getLong(EventActivity.EVENT_ID, -1) > 0);
    }

    @Test
    public void mySubscribersAreListedAndEmailed() throws Exception {
        loginHere("ana");
        EventActivity unsaved = eventScreen();
        unsaved.show(null);
        // With no stored id, Show refuses with a toast instead of opening the list.
        assertEquals("No subscribers for unsaved event", ShadowToast.getTextOfLatestToast());
        saveAndWait(unsaved, "Quiz");
        long id = SharedPrefsUtil.getPrefs(app).getLong(EventActivity.EVENT_ID, -1);

        EventActivity saved = eventScreen();
        saved.show(null);
        Intent show = shadowOf(saved).getNextStartedActivity();
        // The intent that EventActivity started is handed to ListSubscribersActivity, just as the
        // system would pass it.
        ListSubscribersActivity nobody = Robolectric.buildActivity(ListSubscribersActivity.class, show).setup().get();
        // The progress view named pocket turns invisible once loading ends; with no subscribers
        // that is the only sign.
        waitFor(() -> nobody.findViewById(R.id.pocket).getVisibility() == View.INVISIBLE);
        nobody.email(null);
        // Toasts are counted across the whole test so far, not only the one from Email.
        assertEquals(2, ShadowToast.shownToastCount());

        // Bob subscribes through the server directly, giving the saved id as eventId.
        post("/rest/event/subscribe", "token", login("bob"), "fullName", "Bob Smith", "company", "Acme",
                "email", "bob@example.com", "phone", "555", "eventId", "" + id);
        ListSubscribersActivity list = Robolectric.buildActivity(ListSubscribersActivity.class, show).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.lstSubscribers);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals(View.INVISIBLE, list.findViewById(R.id.pocket).getVisibility());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Bob Smith", ((TextView) row.findViewById(R.id.lblNickname)).getText().toString());
        // The row's second line lists company, email and phone as label and value separated by a
        // tab, one per line.
        assertEquals("Company:\tAcme\nemail:\tbob@example.com\nPhone:\t555\n",
                ((TextView) row.findViewById(R.id.lblUnread)).getText().toString());

        list.email(null);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("[subscriptions] Quiz", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Email wraps an ACTION_SEND intent in a chooser; the subject is the event name after a
        // fixed prefix, and the body gives each subscriber's full name and then the company.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Full Name:\tBob Smith\nCompany:\tAcme"));
        list.cancel(null);
        assertTrue(list.isFinishing());
    }

    /**
     * Gives bob an event, waits for the main list to show two rows, taps the first one, and builds
     * SubscribeActivity from the intent that tap started.
     */
    private SubscribeActivity subscribeScreenFromTheNearbyList() throws Exception {
        String bob = anaHereAndBobNearby();
        post("/rest/event/save", "token", bob, "name", "Quiz", "description", "at eight");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lstPeople);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0 is the event row, so the tap must pass the Event as the parcelable extra "event".
        list.performItemClick(null, 0, -1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("Quiz", ((Event) open.getParcelableExtra("event")).name);
        return Robolectric.buildActivity(SubscribeActivity.class, open).setup().get();
    }

    private String text(SubscribeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void subscribingFromAnEventRowReachesTheOwner() throws Exception {
        SharedPrefsUtil.putInShared(app, SubscribeActivity.SUBSCRIBER_FULL_NAME, "Ana Lee");
        SharedPrefsUtil.putInShared(app, SubscribeActivity.SUBSCRIBER_EMAIL, "ana@example.com");
        SubscribeActivity screen = subscribeScreenFromTheNearbyList();
        assertEquals("Ana Lee", text(screen, R.id.fullName));
        // The name and email stored from an earlier subscription must fill in the form.
        assertEquals("ana@example.com", text(screen, R.id.email));
        ((TextView) screen.findViewById(R.id.company)).setText("Lee Ltd");

        screen.save(null);
        waitFor(screen::isFinishing);

        assertEquals(app.getString(R.string.successful_subscription), ShadowToast.getTextOfLatestToast());
        // A successful subscription stores the company typed here for next time.
        assertEquals("Lee Ltd", SharedPrefsUtil.getFromShared(app, SubscribeActivity.SUBSCRIBER_COMPANY));
        JSONObject subscriber = postForArray("/rest/event/subscribers", "token", login("bob"), "eventId", "3")
                .getJSONObject(0);
        // Bob, as the owner, must see ana's subscription with the company she typed.
        assertEquals("Ana Lee", subscriber.getString("fullName"));
        assertEquals("Lee Ltd", subscriber.getString("company"));
    }

    @Test
    public void saveWorksAgainAfterAFailedSubscription() throws Exception {
        SubscribeActivity screen = subscribeScreenFromTheNearbyList();
        stopServer();
        screen.save(null);
        waitFor(() -> app.getString(R.string.server_unrichable).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.pocket).getVisibility());
        // With the server stopped the save fails: the toast shows, progress hides, and the screen
        // stays open for another try.
        assertFalse(screen.isFinishing());

        setOnline(false);
        screen.save(null);
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        // Offline, the save shows the no-connection toast and leaves progress hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.pocket).getVisibility());
        setOnline(true);
        startServer();
        screen.save(null);
        waitFor(screen::isFinishing);
        // Once the network and the server are both back, the same screen's save succeeds and
        // closes it.
        assertEquals(app.getString(R.string.successful_subscription), ShadowToast.getTextOfLatestToast());
    }
}
