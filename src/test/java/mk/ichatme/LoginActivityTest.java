/*
 * Checks that LoginActivity opens with the nickname field and the image button shown, and that a
 * nickname of only spaces is refused with the empty-nickname toast.
 */
package mk.ichatme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsOnTheLoginScreenAndRefusesAnEmptyNickname() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.editNickname.isShown());
        assertEquals(View.VISIBLE, activity.btnChooseImage.getVisibility());

        // Only spaces, so the nickname must be trimmed before it is tested for empty.
        activity.editNickname.setText("   ");
        activity.loginMe(null);

        assertEquals(activity.getString(R.string.nickname_empty), ShadowToast.getTextOfLatestToast());
    }
}
