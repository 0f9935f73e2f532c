/*
 * Each basic-adjust test runs one shared path through `adjust`: a coloured photo opens in the
 * editor, the tool is reached through its group or the main tool bar, and its slider is dragged.
 * The test then waits for the preview's filter, taps Apply and checks the bitmap that panel
 * applied. The five tool tests differ only in the ids, panel, filter class, parameter name and
 * expected value they pass in. Two more tests open a panel directly for the edge cases of Apply
 * with nothing changed and of Cancel while Compare is held, reading StatusManager's shared
 * instance to see when the panel has closed.
 */
package com.renvivel.ycf.widgetpool.adjust;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitForPreview;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.drag;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.previewFilter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.CLBokehEffectFilter;
import com.torletro.clgpuimage.GPUImageExposureFilter;
import com.torletro.clgpuimage.GPUImageHighlightShadowFilter;
import com.torletro.clgpuimage.GPUImageSaturationFilter;
import com.torletro.clgpuimage.GPUImageWhiteBalanceFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The basic-adjust tools: open one from the tool bar, drag its slider to 80% of its track (160 of 200), and read the value
 * its preview hands the GPU renderer stand-in (which draws the photo unchanged); Apply then adds the photo's newest state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustJobsTest {

    /**
     * Shorthand for tools reached through the basic-adjust group: it passes that group's button as
     * groupId to the full form.
     */
    private static void adjust(int buttonId, int sliderId, StatusManager.Panel panel, Class<? extends CLBaseFilter> filter,
            String parameter, float value) throws Exception {
        adjust(R.id.bottomToolBarBasicAdjustBtn, buttonId, sliderId, panel, filter, parameter, value);
    }

    /**
     * groupId 0 means the tool button sits on the main tool bar and is tapped directly. With a
     * null filter, parameter and value go unused, and the test only waits for a bokeh filter to
     * reach the preview. The 64 by 48 size is checked again on the applied bitmap, so Apply must
     * keep the photo's dimensions.
     */
    private static void adjust(int groupId, int buttonId, int sliderId, StatusManager.Panel panel, Class<? extends CLBaseFilter> filter,
            String parameter, float value) throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(150, 100, 60));
        final EditViewActivity activity = openEditor(photo);
        if (groupId != 0) {
            activity.findViewById(groupId).performClick();
        }
        activity.findViewById(buttonId).performClick();
        // Every expected value in the tests below is read at 0.8 of the track; changing this
        // fraction changes all of them.
        drag(EditorTestSupport.<SeekBar>shownIn(activity, sliderId), 0.8f);
        if (filter != null) {
            waitForPreview(activity, filter, parameter, value);
        } else {
            // The slider hands the renderer a blur filter (which takes its strength only as it draws).
            waitFor(() -> previewFilter(activity, CLBokehEffectFilter.class) != null);
        }
        // Apply is tapped only after the preview carries the value, so the applied state comes
        // from the dragged slider.
        tapApply(activity);
        Bitmap result = appliedBy(panel);
        assertEquals(64, result.getWidth());
        assertEquals(48, result.getHeight());
    }

    /**
     * One editor serves both tools. Each round taps the group button again before the tool, and
     * the index check after each round shows that neither Apply added a step.
     */
    @Test
    public void applyOnAnUntouchedPanelClosesItAndKeepsThePhoto() throws Exception {
        final EditViewActivity activity = openEditor(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        for (int tool : new int[] {R.id.bottomToolBarWBBtn, R.id.bottomToolBarSTBtn}) {
            activity.findViewById(R.id.bottomToolBarBasicAdjustBtn).performClick();
            activity.findViewById(tool).performClick();
            // Apply must be on screen before the tap below.
            EditorTestSupport.shownIn(activity, R.id.toolBarApplyBtn);
            // Nothing is to be applied yet, so the panel's Apply closes it (its own check), and the photo keeps its one step.
            tapApply(activity);
            EditorTestSupport.waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
            assertEquals(0, EditorTestSupport.session().getCurrentIndex());
        }
    }

    @Test
    public void cancelWhileCompareIsHeldTakesTheOriginalLabelDown() throws Exception {
        final EditViewActivity activity = openEditor(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.bottomToolBarBasicAdjustBtn).performClick();
        activity.findViewById(R.id.bottomToolBarSTBtn).performClick();
        // One finger holds Compare while another taps Cancel.
        View compare = EditorTestSupport.shownIn(activity, R.id.FeatureRoomCompareBtn);
        EditorTestSupport.waitFor(() -> StatusManager.getInstance().isAutoApply());
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (1, 1) inside the button, and no ACTION_UP follows, so
        // Compare stays held through the Cancel tap.
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // This check shows the hold took effect before Cancel is tapped.
        assertTrue(activity.findViewById(R.id.OriginalText).isShown());
        EditorTestSupport.shownIn(activity, R.id.toolBarCloseBtn).performClick();
        EditorTestSupport.waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
        // The closed panel's view goes as the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The label must be gone even though Compare was never released.
        assertFalse(activity.findViewById(R.id.OriginalText).isShown());
    }

    @Test
    public void toneIsApplied() throws Exception {
        // Tone and HDR both expect 0.6 at the same slider position, read from different filters
        // and parameters.
        adjust(R.id.bottomToolBarToneBtn, R.id.beautifierSettingSlider, StatusManager.Panel.PANEL_TONE, GPUImageExposureFilter.class, "exposure", 0.6f);
    }

    @Test
    public void saturationIsApplied() throws Exception {
        adjust(R.id.bottomToolBarSTBtn, R.id.beautifierSettingSlider, StatusManager.Panel.PANEL_ST, GPUImageSaturationFilter.class, "saturation", 1.6f);
    }

    @Test
    public void hdrIsApplied() throws Exception {
        adjust(R.id.bottomToolBarHDRBtn, R.id.beautifierSettingSlider, StatusManager.Panel.PANEL_HDR, GPUImageHighlightShadowFilter.class, "shadowLevel", 0.6f);
    }

    @Test
    public void whiteBalanceIsApplied() throws Exception {
        // 2000 K at the track's start, 30 K a step.
        adjust(R.id.bottomToolBarWBBtn, R.id.EffectSeekBar, StatusManager.Panel.PANEL_WB, GPUImageWhiteBalanceFilter.class, "temperature", 6800f);
    }

    @Test
    public void blurIsApplied() throws Exception {
        // With groupId 0 the blur button is tapped straight from the main tool bar, and the null
        // filter, parameter and value switch the helper to waiting for the bokeh filter alone.
        adjust(0, R.id.bottomToolBarBlurBtn, R.id.beautifierSettingSlider, StatusManager.Panel.PANEL_BLUR, null, null, 0);
    }
}
