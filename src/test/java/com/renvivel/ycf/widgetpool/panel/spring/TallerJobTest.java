/*
 * Opens the editor directly on the taller tool with openEditorAt, drags the tool's vertical slider
 * and applies. The test judges the outcome only by the applied bitmap's dimensions, never by its
 * pixels. The slider drag waits on the viewer's own state, not on a fixed delay.
 */
package com.renvivel.ycf.widgetpool.panel.spring;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditorAt;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.swipe;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The taller (spring) tool: the slider stretches the 64 x 48 photo between its guide lines, and apply keeps it taller. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TallerJobTest {

    @Test
    public void tallerStretchesThePhoto() throws Exception {
        EditViewActivity activity = openEditorAt(R.id.bottomToolBarTallerBtn);
        // The slider works once the viewer shows the photo with room above it to grow into.
        GPUImageViewer viewer = shownIn(activity, R.id.gpuImageViewer);
        // Both conditions are polled together, and the drag is made only once the viewer is
        // initialised and reports a maximum progress above zero.
        waitFor(() -> viewer.isInitialized() && viewer.getMaxProgress() > 0);
        View slider = shownIn(activity, R.id.VerticalEffectSeekBar);
        // The drag runs upward at the slider's horizontal centre, from 80% down to 5% of its
        // height, which covers 75% of its travel.
        swipe(slider, slider.getWidth() / 2f, slider.getHeight() * 0.8f, slider.getWidth() / 2f, slider.getHeight() * 0.05f);
        tapApply(activity);
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_SPRING);
        assertEquals(64, result.getWidth());
        // The height goes into the message so that a failure shows how tall the result actually
        // was.
        assertTrue("height " + result.getHeight(), result.getHeight() > 48);
    }
}
