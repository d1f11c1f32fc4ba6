/*
 * Walks the login screen and logout from MainActivity end to end against the server that
 * WithServer starts. Results are read back from preferences, from the server's replies and from
 * the activities Robolectric records as started or finishing. Login and validation finish off the
 * main thread, so the tests use waitFor, which keeps idling the main looper until the expected
 * start, finish or preference appears. Gallery answers the picker's media query with one picture
 * file, so the chosen photo's path can be checked.
 */
package mk.ichatme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import mk.ichatme.shared.SharedPrefsUtil;

/** Jobs 1-4 and 13: log in, photo, gender, resume, retry, log out. */
public class SessionJobsTest extends WithServer {

    /** Plays the device's gallery: every picture it is asked for is the file in PATH. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself, so the test sets the path before
         * registering it.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the requested columns and one row holding the path, which fits a
            // query for the single data column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Intent loginAndWait(LoginActivity activity, String nickname) throws Exception {
        activity.editNickname.setText(nickname);
        // loginMe finishes off the main thread. peek waits for the start without consuming it, and
        // the start is then taken and returned.
        activity.loginMe(null);
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void logInUploadsThePhotoAndOpensTheMainScreen() throws Exception {
        File photo = picture();
        // A stored picture path makes login upload that file, and the end of the test compares the
        // bytes served back.
        SharedPrefsUtil.putInShared(app, "profile_picture", photo.getPath());
        LoginActivity activity = loginScreen();

        Intent next = loginAndWait(activity, "ana");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("ana", SharedPrefsUtil.getFromShared(app, "nickname"));
        // Without touching the gender buttons, gender is stored as 0.
        assertEquals("0", SharedPrefsUtil.getFromShared(app, "gender"));
        assertTrue(SharedPrefsUtil.getPrefs(app).getBoolean("APPLICATION_ACTIVE", false));
        String token = SharedPrefsUtil.getFromShared(app, "token");
        // The server itself must accept the stored token.
        assertTrue(post("/rest/validate", "token", token).optBoolean("status"));
        // ana is the first user on this server, so her upload is served as /images/1.jpg, byte for
        // byte the same file.
        try (InputStream served = new URL(url("/images/1.jpg")).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), served.readAllBytes());
        }
    }

    @Test
    public void choosingAPhotoShowsItAndKeepsItsPath() throws Exception {
        Gallery.path = picture().getPath();
        // Registering under MediaStore's authority routes the activity's gallery query to Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        LoginActivity activity = loginScreen();

        activity.choosePhotoClick(activity.btnChooseImage);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        Uri chosen = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // The 7 in the returned uri is arbitrary, because Gallery answers every query with the
        // same path.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));

        assertEquals(View.GONE, activity.btnChooseImage.getVisibility());
        assertEquals(View.VISIBLE, activity.btnSelectedImage.getVisibility());
        // The chosen picture, 20 pixels wide, replaces the choose button.
        assertEquals(20, activity.btnSelectedImage.getDrawable().getIntrinsicWidth());
        assertEquals(Gallery.path, SharedPrefsUtil.getFromShared(app, "profile_picture"));
    }

    @Test
    public void femaleIsChosenWithTheButtonsAndStored() throws Exception {
        LoginActivity activity = loginScreen();
        int active = app.getColor(R.color.toggle_gender_back_active);

        activity.toggleGender(activity.btnFemale);

        // Choosing female gives its button the active background and active icon. Male keeps its
        // plain icon and a different background.
        assertEquals(active, ((ColorDrawable) activity.btnFemale.getBackground()).getColor());
        assertNotEquals(active, ((ColorDrawable) activity.btnMale.getBackground()).getColor());
        assertEquals(R.drawable.female_active, shadowOf(activity.btnFemale.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.male, shadowOf(activity.btnMale.getDrawable()).getCreatedFromResId());
        loginAndWait(activity, "maja");
        // Female is stored as 1, against 0 for the default.
        assertEquals("1", SharedPrefsUtil.getFromShared(app, "gender"));
    }

    @Test
    public void aStoredSessionResumesOnlyWhileTheServerKnowsIt() throws Exception {
        loginHere("ana");
        LoginActivity resumed = loginScreen();
        // A stored token the server knows lets the login screen skip itself: it opens MainActivity
        // and finishes without any input.
        waitFor(resumed::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(resumed).getNextStartedActivity().getComponent().getClassName());

        // The server never issued this token, so validation is expected to fail and the screen
        // stays open with nothing started.
        SharedPrefsUtil.putInShared(app, "token", "forgotten");
        ActivityController<LoginActivity> rejected = Robolectric.buildActivity(LoginActivity.class).setup();
        // The wait uses the preference flag because the rejection lands off the main thread. The
        // default of true means a missing flag cannot pass.
        waitFor(() -> !SharedPrefsUtil.getPrefs(app).getBoolean("APPLICATION_ACTIVE", true));
        assertFalse(rejected.get().isFinishing());
        assertNull(shadowOf(rejected.get()).getNextStartedActivity());
    }

    @Test
    public void retryShowsWithoutNetworkAndValidatesAgain() throws Exception {
        loginHere("ana");
        setOnline(false);
        LoginActivity activity = loginScreen();
        // Idling lets the screen react to having no network before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.btnRetryLogin.getVisibility());

        setOnline(true);
        // Retry hides its button and validates again, which now succeeds and finishes the screen.
        activity.retryLogin(activity.btnRetryLogin);

        assertEquals(View.GONE, activity.btnRetryLogin.getVisibility());
        waitFor(activity::isFinishing);
    }

    @Test
    public void logOutForgetsTheSessionEverywhere() throws Exception {
        String token = loginHere("ana");
        // A registration id is planted so that logout's clearing of it can be seen.
        SharedPrefsUtil.putInShared(app, "registration_id", "reg-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the main screen opens, the ongoing app notification is the only one shown.
        assertEquals(1, shadowOf(notifications).size());

        main.logout(null);
        ShadowActivity shadow = shadowOf(main);
        waitFor(() -> shadow.peekNextStartedActivity() != null
                && LoginActivity.class.getName().equals(shadow.peekNextStartedActivity().getComponent().getClassName()));

        assertTrue(main.isFinishing());
        // Logout ends the token on the server and stores "0" in its place. It also empties the
        // registration id, marks the app inactive and cancels the notification.
        assertFalse(post("/rest/validate", "token", token).optBoolean("status"));
        assertEquals("0", SharedPrefsUtil.getFromShared(app, "token"));
        assertEquals("", SharedPrefsUtil.getRegId(app));
        assertFalse(SharedPrefsUtil.getPrefs(app).getBoolean("APPLICATION_ACTIVE", true));
        assertEquals(0, shadowOf(notifications).size());
    }
}
