/*
 * Runs the four overlay tools through one path. A dark grey photo opens in the editor, the overlay
 * group and the tool are tapped, and the first bundled overlay is chosen. The test then waits
 * until the preview's filter holds a Bitmap under the picture key and the expected value under the
 * parameter key, taps Apply, and checks the applied width. A last test taps Apply before any
 * overlay is chosen and expects the panel to close without adding a step.
 */
package com.renvivel.ycf.widgetpool.overlaysview;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.previewFilter;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.session;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.gpuimage.CLLensFlareFilter;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.CLBlendModesFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Light leak, grunge, scratch and lens flare: the first bundled overlay is chosen, the preview hands the GPU renderer
 * stand-in (which draws the photo unchanged) the overlay's picture and blend, and Apply adds the photo's newest state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysJobsTest {

    /**
     * Every test opens the editor here; the tool button is tapped only after the overlay group
     * button.
     */
    private static EditViewActivity open(int buttonId) throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        final EditViewActivity activity = openEditor(photo);
        activity.findViewById(R.id.bottomToolBarBasicOverlayBtn).performClick();
        activity.findViewById(buttonId).performClick();
        return activity;
    }

    /**
     * picture names the filter parameter that must hold a Bitmap, and value is compared with
     * equals against parameter. value must therefore have the same boxed type the filter stores:
     * 30f is a Float, while 30 would be an Integer and never match.
     */
    private static void overlay(int buttonId, StatusManager.Panel panel, Class<? extends CLBaseFilter> filter, String picture,
            String parameter, Object value) throws Exception {
        final EditViewActivity activity = open(buttonId);
        final HorizontalGridView grid = EditorTestSupport.shownIn(activity, R.id.overlaysGridArea);
        // A tap before the viewer is ready is lost, as on a device; the user taps again.
        waitFor(() -> {
            // getView builds a fresh view for position 0 on each try, so the click does not depend
            // on the grid having laid out a child.
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
            shadowOf(Looper.getMainLooper()).idle();
            // The lambda keeps tapping again until item 0 reads as checked.
            return grid.isItemChecked(0);
        });
        // Apply is tapped only after the overlay's picture and its parameter value have reached
        // the preview.
        waitFor(() -> previewFilter(activity, filter) != null && previewFilter(activity, filter).getParameter(picture) instanceof Bitmap
                && value.equals(previewFilter(activity, filter).getParameter(parameter)));
        tapApply(activity);
        // The applied bitmap keeps the photo's 64-pixel width.
        assertEquals(64, appliedBy(panel).getWidth());
    }

    @Test
    public void lightLeakIsApplied() throws Exception {
        overlay(R.id.bottomToolBarLightLeakBtn, StatusManager.Panel.PANEL_LIGHT_LEAK, CLBlendModesFilter.class, "mask", "blendMode",
                CLBlendModesFilter.BlendMode.SCREEN);
    }

    @Test
    public void grungeIsApplied() throws Exception {
        overlay(R.id.bottomToolBarGrungeBtn, StatusManager.Panel.PANEL_GRUNGE, CLBlendModesFilter.class, "mask", "blendMode",
                CLBlendModesFilter.BlendMode.OVERLAY);
    }

    @Test
    public void scratchIsApplied() throws Exception {
        overlay(R.id.bottomToolBarScratchBtn, StatusManager.Panel.PANEL_SCRATCH, CLBlendModesFilter.class, "mask", "strength", 30f);
    }

    @Test
    public void lensFlareIsApplied() throws Exception {
        overlay(R.id.bottomToolBarLensFlareBtn, StatusManager.Panel.PANEL_LENS_FLARE, CLLensFlareFilter.class, "flareBitmap",
                "flareOpacity", 0.85f);
    }

    @Test
    public void applyBeforeAnOverlayIsChosenClosesThePanel() throws Exception {
        final EditViewActivity activity = open(R.id.bottomToolBarLightLeakBtn);
        // The user taps Apply as soon as the panel slides in with it, before the panel has chosen an overlay: the panel's own
        // check closes it.
        long deadline = System.currentTimeMillis() + 60000;
        View apply;
        // Four things must hold at once: Apply exists, is shown, has been laid out with a height,
        // and auto-apply is on.
        while (!((apply = activity.findViewById(R.id.toolBarApplyBtn)) != null && apply.isShown() && apply.getHeight() > 0
                && StatusManager.getInstance().isAutoApply()) && System.currentTimeMillis() < deadline) {
            // When the main looper is idle, a short sleep lets other threads post more tasks.
            // Otherwise exactly one task runs, so the loop stops at the first moment the button is
            // ready instead of draining every queued task as idle() would.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Item 0 being unchecked shows that no overlay has been chosen when Apply is tapped.
        assertFalse(((HorizontalGridView) activity.findViewById(R.id.overlaysGridArea)).isItemChecked(0));
        apply.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
        // Index 0 means the closing Apply added no state.
        assertEquals(0, session().getCurrentIndex());
    }
}
