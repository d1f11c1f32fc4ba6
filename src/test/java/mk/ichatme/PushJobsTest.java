/*
 * Drives registration for pushes, incoming pushes and the app's own ongoing notification through
 * Robolectric, against the server that WithServer starts before each test. A service the app
 * starts is only recorded, not run. started() takes the recorded start intent, the test builds and
 * runs the IntentService by hand, and then idles the main looper so that work posted back to the
 * screens lands before the assertions. pushFromBob plays the broadcast that Play services would
 * send, so every push test follows the same path: broadcast, receiver, GcmIntentService, then a
 * notification, an open screen or a toast.
 */
package mk.ichatme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import mk.ichatme.gcm.GcmIntentService;
import mk.ichatme.models.PersonModel;
import mk.ichatme.services.InitializeGcmService;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.utls.NotificationUtils;

/** Jobs 8, 9 and the GCM part of 13: registration, incoming pushes, the app's notifications. */
public class PushJobsTest extends WithServer {
    /**
     * Robolectric's notification manager records each notify and cancel, so the tests read
     * notifications back by id through its shadow.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Without this package the app sees no Play services, and registrationFailuresAreShown relies
     * on leaving it out.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** The next start of that service, passing over the starts of others. */
    private Intent started(Class<?> service) {
        Intent started;
        do {
            // Each call removes one recorded start from the queue, so starts passed over here are
            // gone for later calls too.
            started = shadowOf(app).getNextStartedService();
        } while (!service.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** Runs the registration that MainActivity started; returns the status line it shows. */
    private TextView registerFrom(MainActivity main) throws Exception {
        // The service runs synchronously on the test thread: it is created, handles the one intent
        // and is destroyed.
        Robolectric.buildIntentService(InitializeGcmService.class, started(InitializeGcmService.class))
                .create().handleIntent().destroy();
        // Results the service posts back to the activity wait on the main looper, and idling runs
        // them so the status view is current.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (TextView) main.findViewById(R.id.gcm_status);
    }

    @Test
    public void registrationSucceedsOnceWithPlayServices() throws Exception {
        loginHere("ana");
        installPlayServices();
        // setup() runs the whole create, start and resume cycle, which is where this test expects
        // MainActivity to start InitializeGcmService.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView status = registerFrom(main);
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(app.getString(R.string.gcm_success), ShadowToast.getTextOfLatestToast());
        // The registration id and app version are stored so that a later start can see it is
        // already registered.
        assertTrue(SharedPrefsUtil.getRegId(app).length() > 0);
        assertEquals(1, (int) SharedPrefsUtil.getAppVersion(app));

        // A second MainActivity is expected to find the stored id and version and report "already
        // registered" instead of registering again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.gcm_already_registered), registerFrom(again).getText().toString());
    }

    @Test
    public void registrationFailuresAreShown() throws Exception {
        loginHere("ana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = registerFrom(main);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(app.getString(R.string.gcm_no_play_service), status.getText().toString());

        installPlayServices();
        // With Play services present, a token the server does not know makes registration fail,
        // and no registration id is kept.
        SharedPrefsUtil.putInShared(app, "token", "unknown");
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.gcm_cant_register_to_own_service), registerFrom(refused).getText().toString());
        assertEquals("", SharedPrefsUtil.getRegId(app));
    }

    /** Plays Play services delivering a push from bob (id 2), then runs the service it starts. */
    private void pushFromBob(String message) {
        // Action and category are the ones Play services uses for this app. userId 2 becomes the
        // notification id that the later asserts read.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("mk.ichatme")
                .putExtra("message", message).putExtra("userId", "2").putExtra("userNick", "bob");
        app.sendBroadcast(push);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The receiver's startWakefulService is only recorded, so the test takes that start and
        // runs GcmIntentService itself.
        Robolectric.buildIntentService(GcmIntentService.class, started(GcmIntentService.class)).create().handleIntent();
    }

    @Test
    public void aPushIsNotifiedAndRefreshesTheOpenScreens() throws Exception {
        // bob and ana share network aa, so ana's list shows bob as the one nearby person.
        String bob = anaHereAndBobNearby();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lstPeople);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // The message is stored on the server first, so screens that refresh after the push can
        // find it.
        post("/rest/chat/send", "token", bob, "friend_id", "1", "message", "hi");
        pushFromBob("hi");
        // The notification id is the sender's id, 2, which gives each sender one notification
        // slot.
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals("New message from bob",
                notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(2L, (long) ((PersonModel) tap.getParcelableExtra("friend")).id);
        // The shown id is kept in preferences so it can be cleared later. The open list is
        // expected to show the unread count.
        assertEquals("2", SharedPrefsUtil.getFromShared(app, "notifications"));
        waitFor(() -> "1 unread messages.".equals(((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.lblUnread)).getText().toString()));

        // Opening the chat from the notification's own intent checks that the tap carries a usable
        // friend.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, tap).setup().get();
        ListView messages = (ListView) chat.findViewById(R.id.listMessages);
        waitFor(() -> messages.getAdapter().getCount() == 1);
        post("/rest/chat/send", "token", bob, "friend_id", "1", "message", "there?");
        pushFromBob("there?");
        // With bob's chat open, the push refreshes the messages instead of notifying, and bob's
        // stored and shown notification are both cleared.
        waitFor(() -> messages.getAdapter().getCount() == 2);
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals("", SharedPrefsUtil.getFromShared(app, "notifications"));

        // A chat with a different friend, id 5, is open, so bob's push is expected to arrive as a
        // toast.
        PersonModel carl = new PersonModel();
        carl.id = 5L;
        Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("friend", (Parcelable) carl)).setup();
        pushFromBob("and you?");
        waitFor(() -> "New message from bob".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theAppActiveNotificationOpensTheMainScreenAndGoesAtLogout() throws Exception {
        loginHere("ana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Notification active = shadowOf(notifications).getNotification(NotificationUtils.APP_NOTIFICATION_ID);
        assertTrue((active.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.notification_app_active_title), active.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(active.contentIntent).getSavedIntent().getComponent().getClassName());
        // The push adds a sender notification, so the logout check covers those as well as the
        // app's own.
        pushFromBob("hi");
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
        // The assertion after logout expects register to give a different id, which shows the old
        // registration was dropped.
        String registered = gcm.register("1");

        main.logout(null);
        waitFor(main::isFinishing);
        // Logout must cancel every notification, the app's and the senders' alike.
        assertEquals(0, shadowOf(notifications).size());
        assertNotEquals(registered, gcm.register("1"));
    }
}
