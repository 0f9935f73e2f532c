/*
 * Drives the removal panel with the shared editor helpers and then checks pixels in two places.
 * While undo and redo run, it reads the live preview, taken from the view engine's buffer under
 * the status manager's preview id. After Apply, it reads the bitmap that appliedBy returns. The
 * photo is solid green with a red square, so a single pixel shows whether a spot is filled.
 */
package com.renvivel.ycf.widgetpool.panel.removal;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.swipe;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Object removal: a spot is brushed over, filled from its surroundings, undone and redone, and the fill applied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectRemovalJobTest {
    @Test
    public void objectRemovalFillsTheBrushedSpot() throws Exception {
        // The photo is 64 x 48 green with an 8 x 8 red square at x 28..35 and y 20..27. The
        // asserts sample its centre (32, 24) and its top-left corner (28, 20).
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        for (int x = 28; x < 36; x++) {
            for (int y = 20; y < 28; y++) {
                photo.setPixel(x, y, Color.RED);
            }
        }
        EditViewActivity activity = openEditor(photo);
        activity.findViewById(R.id.bottomToolBarRemovalBtn).performClick();
        View viewer = shownIn(activity, R.id.panZoomViewer);
        View fill = shownIn(activity, R.id.removalPanelApply);
        // The fill button starts disabled, and the assert after the swipe shows that the stroke is
        // what turns it on.
        assertFalse(fill.isEnabled());
        // The finger rubs over the red spot in the middle of the photo.
        float cx = viewer.getWidth() / 2f;
        float cy = viewer.getHeight() / 2f;
        // The stroke is given in the viewer's own coordinates, not the photo's, and spans 60 view
        // pixels across the viewer's centre.
        swipe(viewer, cx - 30, cy, cx + 30, cy);
        assertTrue(fill.isEnabled());
        fill.performClick();
        // The panel's undo takes the fill back, and its redo makes it again.
        View panel = (View) fill.getParent();
        View undo = panel.findViewById(R.id.EditViewUndoBtn);
        View redo = panel.findViewById(R.id.EditViewRedoBtn);
        // The fill may finish after performClick returns, so the undo click is held until the
        // button turns on.
        waitFor(undo::isEnabled);
        undo.performClick();
        // The preview's centre must be back to red, and redo must be enabled before it is tapped.
        waitFor(() -> preview().getPixel(32, 24) == Color.RED && redo.isEnabled());
        redo.performClick();
        // After redo the centre matches the surrounding green again.
        waitFor(() -> preview().getPixel(32, 24) == Color.GREEN);
        tapApply(activity);
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_REMOVAL);
        // The applied bitmap must be green at the square's centre and also at its top-left corner
        // (28, 20).
        assertEquals(Color.GREEN, result.getPixel(32, 24));
        assertEquals(Color.GREEN, result.getPixel(28, 20));
    }

    /**
     * Looks up the buffer the engine holds under the current preview id and turns it into a
     * bitmap, so each poll sees the preview as it is now.
     */
    private static Bitmap preview() {
        return ViewEngine.getInstance().getImageBuffer(StatusManager.getInstance().getPreviewId()).toBitmap();
    }
}
