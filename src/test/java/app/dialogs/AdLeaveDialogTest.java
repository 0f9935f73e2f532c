/*
 * Shows an AdLeaveDialog over a Robolectric activity. The tests check which controls are visible,
 * that back does not dismiss it, and what its two choices do.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.lanroRel.AdConfig;
import com.renvivel.xq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdLeaveDialogTest {
    private Activity activity;
    private AdLeaveDialog dialog;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new AdLeaveDialog(activity, R.style.PfAppAdPresetScreenTheme, AdConfig.create(), false);
        dialog.show();
        // Runs the main looper's pending tasks, so work the dialog posted while showing is done
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheLeaveChoiceWithoutACloseButton() {
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ad_container_leave_option).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_ad_present_close).getVisibility());
        // Back is pressed while the dialog is showing; the assert after it requires the dialog to
        // stay open.
        dialog.onBackPressed();
        assertTrue("back doesn't close it", dialog.isShowing());
    }

    @Test
    public void stayClosesTheDialogAndLeaveFinishesTheActivity() {
        // The cancel-leave choice must dismiss the dialog and leave the activity running.
        dialog.findViewById(R.id.ad_container_cancel_leave_activity).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second dialog is needed because the first was dismissed; its leave choice must finish
        // the activity.
        AdLeaveDialog again = new AdLeaveDialog(activity, R.style.PfAppAdPresetScreenTheme, AdConfig.create(), false);
        again.show();
        again.findViewById(R.id.ad_container_leave_activity).performClick();
        assertTrue(activity.isFinishing());
    }
}
