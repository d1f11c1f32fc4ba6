/*
 * Checks, one test per rule, the small behaviours that the screens and tasks are built on, mostly
 * by building the object directly and calling one method. Storage rules are read back from
 * preferences. Views are inflated with a FrameLayout parent and inspected. The JSON, avatar and
 * find-task checks use the server, the network switch and waitFor from WithServer.
 */
package mk.ichatme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import mk.ichatme.adapters.ChatLogAdapter;
import mk.ichatme.adapters.PersonAdapter;
import mk.ichatme.constants.C;
import mk.ichatme.json.JSonP;
import mk.ichatme.models.ChatModel;
import mk.ichatme.models.Event;
import mk.ichatme.models.PersonModel;
import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.tasks.FindMeTask;
import mk.ichatme.utls.WifiUtils;

/** The rules the jobs rest on. */
public class RulesTest extends WithServer {

    @Test
    public void notificationIdsAreKeptOnceAndRemovedSingly() {
        // 5 is added twice. The stored list keeps it once, in first-added order, joined with
        // semicolons.
        for (int id : new int[] {3, 5, 7, 5}) SharedPrefsUtil.addNotification(app, id);
        assertEquals("3;5;7", SharedPrefsUtil.getFromShared(app, C.NOTIFICATIONS));
        // clearNotification reports whether the id was present: true for 3, false for 9, which was
        // never added.
        assertTrue(SharedPrefsUtil.clearNotification(app, 3));
        assertFalse(SharedPrefsUtil.clearNotification(app, 9));
        assertEquals("5;7", SharedPrefsUtil.getFromShared(app, C.NOTIFICATIONS));
        SharedPrefsUtil.clearAllNotifications(app);
        // After clearing all, the default passed in comes back, so no value is left under the key.
        assertEquals("none", SharedPrefsUtil.getFromShared(app, C.NOTIFICATIONS, "none"));
    }

    @Test
    public void aScanBecomesMatchingCommaLists() {
        WifiUtils wifiUtils = new WifiUtils();
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        // Before any scan both lists are empty strings, not null.
        assertEquals("", wifiUtils.getBSSIDS(wifi).bssids);
        scan("aa", "bb");
        // Entries are joined with commas in scan order, and signals line up with BSSIDs position
        // by position.
        assertEquals("aa,bb", wifiUtils.getBSSIDS(wifi).bssids);
        assertEquals("-50,-50", wifiUtils.getBSSIDS(wifi).signals);
    }

    @Test
    public void signalSegmentsFollowTheThresholds() {
        PersonAdapter adapter = new PersonAdapter(app);
        PersonModel[] people = new PersonModel[3];
        // 39, 40 and 70 lie on each side of the thresholds: below 40 neither extra segment shows,
        // 40 shows the medium one, and 70 shows both.
        int[] signals = {39, 40, 70};
        for (int i = 0; i < 3; i++) {
            people[i] = new PersonModel();
            people[i].id = (long) i;
            people[i].level = 1;
            people[i].signalLevel = signals[i];
        }
        adapter.changeData(people);
        String[] expected = {"INVISIBLE INVISIBLE", "VISIBLE INVISIBLE", "VISIBLE VISIBLE"};
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, new FrameLayout(app));
            assertEquals(expected[i], visibility(row, R.id.segMedium) + " " + visibility(row, R.id.segHigh));
        }
    }

    private static String visibility(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE ? "VISIBLE" : "INVISIBLE";
    }

    @Test
    public void photosAreSampledDownByPowersOfTwo() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 800;
        // A 1000x800 picture for a 100x100 target is expected at sample size 4, a power of two. A
        // picture already smaller than the target stays at 1 and is never enlarged.
        assertEquals(4, ChatLogAdapter.calculateInSampleSize(options, 100, 100));
        options.outWidth = 90;
        options.outHeight = 90;
        assertEquals(1, ChatLogAdapter.calculateInSampleSize(options, 100, 100));
    }

    @Test
    public void chatTimesAreShownOnTheTwentyFourHourClock() {
        PersonModel friend = new PersonModel();
        friend.id = 2L;
        ChatModel message = new ChatModel();
        message.sender_nickname = "bob";
        message.time = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 15, 4, 5).getTime();
        View row = new ChatLogAdapter(app, Arrays.asList(message), friend).getView(0, null, new FrameLayout(app));
        // The hour runs 0 to 23, so 15 is not shown as 3, and the day-first date follows the time.
        assertEquals("15:04:05 17-12-2026", ((TextView) row.findViewById(R.id.lblTime)).getText().toString());
    }

    @Test
    public void eventsKeepAMissingIdThroughAParcel() {
        PersonModel person = new PersonModel();
        person.id = 4L;
        person.event = new Event();
        person.event.name = "Quiz";
        Parcel parcel = Parcel.obtain();
        person.writeToParcel(parcel, 0);
        // Writing leaves the parcel positioned at its end, so it is rewound to 0 before reading.
        parcel.setDataPosition(0);
        PersonModel copy = PersonModel.CREATOR.createFromParcel(parcel);
        // A null event id must still be null after the round trip rather than being given a value.
        assertNull(copy.event.id);
        assertEquals("Quiz", copy.event.name);
    }

    @Test
    public void anyReplyThatIsNotJsonCountsAsNoResponse() throws Exception {
        JSonP jsonP = new JSonP();
        ArrayList<NameValuePair> none = new ArrayList<NameValuePair>();
        // An unknown path gives an error or a non-JSON reply, and either one comes back as null.
        assertNull(jsonP.getJSONFromPost(app, url("/no/such/path"), none, C.CONTENT_TYPE_URLENCODED));
        // Login replies with an object, so reading it as an array fails to parse and gives null.
        assertNull(jsonP.getJSONArrayFromPost(app, url("/rest/login"), none, C.CONTENT_TYPE_URLENCODED));
        // With the server stopped the connection fails, which is also null. The server is started
        // again so the @After step has one to stop.
        stopServer();
        assertNull(jsonP.getJSONArrayFromGet(app, url("/rest/event/subscribers"), none));
        startServer();
    }

    @Test
    public void findMeShowsNoWaitDialogWithoutNetwork() {
        setOnline(false);
        // Offline, the task is expected to stop before it shows its progress dialog.
        new FindMeTask(Robolectric.buildActivity(Activity.class).setup().get(), "aa", "-50").execute();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void avatarsShowTheStubUntilThePictureLoads() throws Exception {
        String token = login("ana");
        // The picture goes up as the raw body under ana's token. The row below uses id 1 for ana,
        // the first user on this test's server.
        HttpURLConnection upload = (HttpURLConnection) new URL(url("/rest/picture?token=" + token)).openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write(Files.readAllBytes(picture().toPath()));
        assertEquals(200, upload.getResponseCode());
        PersonAdapter adapter = new PersonAdapter(app);
        PersonModel ana = new PersonModel();
        ana.id = 1L;
        adapter.changeData(new PersonModel[] {ana});

        ImageView avatar = (ImageView) adapter.getView(0, null, new FrameLayout(app)).findViewById(R.id.imgAvatar);
        // Right after getView the stub is shown, before the background load has finished.
        assertEquals(R.drawable.ic_action_person_bigger, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        // The loaded picture is 20 pixels wide, which tells it apart from the stub. waitFor idles
        // the main looper so the posted result can be applied.
        waitFor(() -> avatar.getDrawable().getIntrinsicWidth() == 20);
    }
}
