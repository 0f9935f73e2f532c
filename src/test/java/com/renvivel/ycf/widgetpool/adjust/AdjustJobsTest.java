package com.renvivel.ycf.widgetpool.adjust;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.drag;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.SeekBar;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.EditorTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The basic-adjust tools: open one from the tool bar, move its slider, apply, and read the photo's newest state.
 * The GPU renderer is a stand-in that draws the photo unchanged, so the tests read the applied step and its size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustJobsTest {

    private static void adjust(int buttonId, int sliderId, StatusManager.Panel panel) throws Exception {
        adjust(R.id.bottomToolBarBasicAdjustBtn, buttonId, sliderId, panel);
    }

    private static void adjust(int groupId, int buttonId, int sliderId, StatusManager.Panel panel) throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(150, 100, 60));
        final EditViewActivity activity = openEditor(photo);
        if (groupId != 0) {
            activity.findViewById(groupId).performClick();
        }
        activity.findViewById(buttonId).performClick();
        drag(EditorTestSupport.<SeekBar>shownIn(activity, sliderId), 0.8f);
        EditorTestSupport.tapApply(activity);
        Bitmap result = appliedBy(panel);
        assertEquals(64, result.getWidth());
        assertEquals(48, result.getHeight());
    }

    @Test
    public void applyOnAnUntouchedPanelClosesItAndKeepsThePhoto() throws Exception {
        final EditViewActivity activity = openEditor(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        for (int tool : new int[] {R.id.bottomToolBarWBBtn, R.id.bottomToolBarSTBtn}) {
            activity.findViewById(R.id.bottomToolBarBasicAdjustBtn).performClick();
            activity.findViewById(tool).performClick();
            EditorTestSupport.shownIn(activity, R.id.toolBarApplyBtn);
            // Nothing is to be applied yet, so the panel's Apply closes it (its own check), and the photo keeps its one step.
            EditorTestSupport.tapApply(activity);
            EditorTestSupport.waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
            assertEquals(0, EditorTestSupport.session().getCurrentIndex());
        }
    }

    @Test
    public void toneIsApplied() throws Exception {
        adjust(R.id.bottomToolBarToneBtn, R.id.beautifierSettingSlider, StatusManager.Panel.PANEL_TONE);
    }

    @Test
    public void saturationIsApplied() throws Exception {
        adjust(R.id.bottomToolBarSTBtn, R.id.beautifierSettingSlider, StatusManager.Panel.PANEL_ST);
    }

    @Test
    public void hdrIsApplied() throws Exception {
        adjust(R.id.bottomToolBarHDRBtn, R.id.beautifierSettingSlider, StatusManager.Panel.PANEL_HDR);
    }

    @Test
    public void whiteBalanceIsApplied() throws Exception {
        adjust(R.id.bottomToolBarWBBtn, R.id.EffectSeekBar, StatusManager.Panel.PANEL_WB);
    }

    @Test
    public void blurIsApplied() throws Exception {
        adjust(0, R.id.bottomToolBarBlurBtn, R.id.beautifierSettingSlider, StatusManager.Panel.PANEL_BLUR);
    }
}
