package com.renvivel.ycf.widgetpool;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.assertOnScreen;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditorAt;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.drag;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.previewFilter;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitForPreview;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.SeekBar;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImagePanZoomFilter;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.torletro.clgpuimage.GPUImageSaturationFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Effects and auto tone: chosen from the tool bar, their preview read where it is handed to the GPU renderer stand-in
 * (which draws the photo unchanged), then applied.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasicEditJobsTest {
    @Test
    public void aChosenEffectIsAppliedToThePhoto() throws Exception {
        EditViewActivity activity = openEditorAt(R.id.bottomToolBarEditEffectBtn);
        HorizontalGridView grid = EditorTestSupport.<HorizontalGridView>shownIn(activity, R.id.effectGridView);
        waitFor(() -> grid.getAdapter().getCount() > 2 && grid.getChildCount() > 2);
        // Position 0 opens the download page, 1 is "Original"; position 2 is the first bundled preset, mono.
        View mono = grid.getChildAt(2);
        assertOnScreen(mono.findViewById(R.id.effectThumbName));
        grid.performItemClick(mono, 2, grid.getAdapter().getItemId(2));
        // Mono takes all saturation away.
        waitForPreview(activity, GPUImageSaturationFilter.class, "saturation", 0f);
        tapApply(activity);
        assertEquals(64, appliedBy(StatusManager.Panel.PANEL_EFFECT).getWidth());
    }

    @Test
    public void autoToneIsApplied() throws Exception {
        EditViewActivity activity = openEditorAt(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarAutoToneBtn);
        SeekBar slider = EditorTestSupport.shownIn(activity, R.id.beautifierSettingSlider);
        waitFor(() -> StatusManager.getInstance().isAutoApply());
        drag(slider, 0.4f);
        // The slider sets how much of the tone shows in the preview.
        waitFor(() -> previewFilter(activity, GPUImagePanZoomFilter.class) != null
                && Math.abs(previewFilter(activity, GPUImagePanZoomFilter.class).getStrength() - 0.4f) < 0.01f);
        tapApply(activity);
        assertEquals(64, appliedBy(StatusManager.Panel.PANEL_EFFECT).getWidth());
    }
}
