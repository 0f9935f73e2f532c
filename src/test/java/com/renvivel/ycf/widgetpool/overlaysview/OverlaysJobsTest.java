package com.renvivel.ycf.widgetpool.overlaysview;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Light leak, grunge, scratch and lens flare: the first bundled overlay is chosen and applied. The GPU renderer
 * is a stand-in that draws the photo unchanged, so the tests read the applied step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysJobsTest {

    private static void overlay(int buttonId, StatusManager.Panel panel) throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        final EditViewActivity activity = openEditor(photo);
        activity.findViewById(R.id.bottomToolBarBasicOverlayBtn).performClick();
        activity.findViewById(buttonId).performClick();
        final HorizontalGridView grid = EditorTestSupport.shownIn(activity, R.id.overlaysGridArea);
        // A tap before the viewer is ready is lost, as on a device; the user taps again.
        waitFor(() -> {
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
            shadowOf(Looper.getMainLooper()).idle();
            return grid.isItemChecked(0);
        });
        EditorTestSupport.tapApply(activity);
        assertEquals(64, appliedBy(panel).getWidth());
    }

    @Test
    public void lightLeakIsApplied() throws Exception {
        overlay(R.id.bottomToolBarLightLeakBtn, StatusManager.Panel.PANEL_LIGHT_LEAK);
    }

    @Test
    public void grungeIsApplied() throws Exception {
        overlay(R.id.bottomToolBarGrungeBtn, StatusManager.Panel.PANEL_GRUNGE);
    }

    @Test
    public void scratchIsApplied() throws Exception {
        overlay(R.id.bottomToolBarScratchBtn, StatusManager.Panel.PANEL_SCRATCH);
    }

    @Test
    public void lensFlareIsApplied() throws Exception {
        overlay(R.id.bottomToolBarLensFlareBtn, StatusManager.Panel.PANEL_LENS_FLARE);
    }
}
