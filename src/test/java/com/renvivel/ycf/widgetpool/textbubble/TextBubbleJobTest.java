/*
 * Two tests of the text bubble tool, both judged by the bitmap appliedBy returns for the text
 * bubble panel. The first taps the default bubble until its text dialog opens, types a word,
 * confirms and applies, then counts the pixels that differ from the green photo. The second first
 * turns the photo clockwise in the basic edit tools, then applies a bubble, and checks that the
 * result keeps the turned size and corner. Both wait on views or on the status manager's panel,
 * since the editor's work can finish after the clicks return.
 */
package com.renvivel.ycf.widgetpool.textbubble;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.swipe;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextBubbleJobTest {

    @Test
    public void theDefaultBubbleTakesTypedTextAndIsDrawnOnThePhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        final EditViewActivity activity = openEditor(photo);
        activity.findViewById(R.id.bottomToolBarTextBubbleBtn).performClick();
        final TextBubbleView bubble = shownIn(activity, R.id.textBubbleView);
        // The default bubble is placed in the middle once the view has its size; a tap on it opens the input of its text.
        waitFor(() -> {
            // A swipe whose start and end coincide serves as a tap at the view's centre; repeating
            // it on every poll covers taps made before the bubble was placed.
            swipe(bubble, bubble.getWidth() / 2f, bubble.getHeight() / 2f, bubble.getWidth() / 2f, bubble.getHeight() / 2f);
            // Advancing the main looper by 400 ms lets the dialog's opening run before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        // The dialog is fetched through Robolectric's record of the latest shown dialog, the same
        // one the poll found showing.
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.inputEditText)).setText("Hello");
        // The dialog's first text button is tapped to confirm the typed text before the panel's
        // Apply.
        input.findViewById(R.id.dialogButtonText1).performClick();
        tapApply(activity);

        Bitmap result = appliedBy(StatusManager.Panel.PANEL_TEXT_BUBBLE);
        assertEquals(200, result.getWidth());
        assertEquals(150, result.getHeight());
        // Counts every non-green pixel of the 200 x 150 result, 30,000 pixels in all; more than
        // 100 asks for a visible mark rather than a stray pixel or two.
        int drawn = 0;
        for (int x = 0; x < result.getWidth(); x++) {
            for (int y = 0; y < result.getHeight(); y++) {
                drawn += result.getPixel(x, y) != Color.GREEN ? 1 : 0;
            }
        }
        assertTrue("pixels drawn: " + drawn, drawn > 100);
    }

    @Test
    public void aBubbleIsDrawnOnThePhotoAsEarlierStepsLeftIt() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // The red pixel marks the top-left corner so its place after the turn can be checked.
        photo.setPixel(0, 0, Color.RED);
        final EditViewActivity activity = openEditor(photo);
        activity.findViewById(R.id.bottomToolBarBasicEditBtn).performClick();
        activity.findViewById(R.id.bottomToolBarRotateBtn).performClick();
        // One clockwise turn swaps the sides, so 200 x 150 becomes 150 x 200 and the pixel at (0,
        // 0) moves to (149, 0).
        shownIn(activity, R.id.rotateClockwiseBtn).performClick();
        tapApply(activity);
        // Waiting for PANEL_NONE lets the rotation finish before the text bubble tool opens on the
        // turned photo.
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
        activity.findViewById(R.id.bottomToolBarTextBubbleBtn).performClick();
        // The bubble's image view getting a drawable is the sign that the tool is ready; no text
        // is typed in this test.
        waitFor(() -> ((ImageView) shownIn(activity, R.id.textBubbleImageView)).getDrawable() != null);
        tapApply(activity);
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);

        // The turn stays: the red top-left corner is at the top right of the upright photo.
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_TEXT_BUBBLE);
        // A width of 150 shows the bubble was drawn on the turned photo, not on the photo as it
        // was first opened.
        assertEquals(150, result.getWidth());
        assertEquals(Color.RED, result.getPixel(149, 0));
    }
}
