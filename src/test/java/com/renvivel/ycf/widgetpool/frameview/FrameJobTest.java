/*
 * Checks that the frame tool draws a bundled frame around the photo on Apply. An empty
 * downloaded-frame layout file is put in place before a green photo opens in the editor. The test
 * then waits for the frame panel's grid to fill, chooses its second item, applies it, and reads
 * the resulting bitmap's corner, centre and far-corner pixels.
 */
package com.renvivel.ycf.widgetpool.frameview;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.assertOnScreen;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameJobTest {
    @Test
    public void aChosenFrameIsDrawnAroundThePhotoOnApply() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // An earlier download of a frame left its layout empty, as an interrupted download does.
        File layout = new File(FrameCtrl.DOWNLOADED_FRAME_DIR + "frame_31_an", "layout.xml");
        layout.getParentFile().mkdirs();
        // The empty layout.xml exists before the editor and its frame panel start.
        layout.createNewFile();
        final EditViewActivity activity = openEditor(bitmap);

        activity.findViewById(R.id.bottomToolBarFrameBtn).performClick();
        HorizontalGridView grid = shownIn(activity, R.id.FramePanelGridView);
        // Position 0 opens the download page; position 1 is the first bundled frame (a red border).
        waitFor(() -> grid.getChildCount() > 1);
        assertOnScreen(grid.getChildAt(0).findViewById(R.id.frameItemMoreButton));
        View item = grid.getChildAt(1);
        assertOnScreen(item.findViewById(R.id.frameItemImage));
        // The click passes the item view, its position and the adapter's id for that position, as
        // a real tap on the grid would.
        grid.performItemClick(item, 1, grid.getAdapter().getItemId(1));
        // idle runs the work the choice posted before Apply is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        tapApply(activity);
        // The framed photo becomes the newest state of the photo's edit session.
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_FRAME);
        int edge = result.getPixel(1, 1);
        // Pixel (1, 1) lies on the border, so it must be strongly red with little green.
        assertTrue(Color.red(edge) > 150 && Color.green(edge) < 100);
        // The centre must stay exactly green, so the frame leaves the photo itself untinted.
        assertEquals(Color.GREEN, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
        // Two pixels in from the bottom right must no longer be green, so the border reaches the
        // far corner too.
        assertNotEquals(Color.GREEN, result.getPixel(result.getWidth() - 2, result.getHeight() - 2));
    }
}
