/*
 * Checks, on Robolectric's paused main looper, that a busy dialog built with a 300 ms delay and a
 * 1000 ms minimum keeps its indicator hidden until the delay has passed. It also checks that back
 * is ignored while the dialog shows, and that a dismiss only takes effect once the minimum time
 * has elapsed.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.renvivel.xq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BusyIndicatorDialogTest {

    @Test
    public void showsAfterTheDelayAndStaysForTheMinimumTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BusyIndicatorDialog dialog = new BusyIndicatorDialog.Builder(activity).setDelay(300).setMinDuration(1000).buildAndShow();
        View indicator = dialog.findViewById(R.id.busy_indicator_switcher);
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        // Advancing the looper by exactly the delay runs the posted show step; before that the
        // indicator stays invisible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, indicator.getVisibility());

        dialog.onBackPressed();
        assertTrue("back is blocked", dialog.isShowing());
        dialog.dismiss();
        // The dismiss comes right after the dialog appeared, so it does not close at once; only
        // advancing the looper by the 1000 ms minimum lets it go.
        assertTrue("shown for less than the minimum", dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(dialog.isShowing());
    }
}
