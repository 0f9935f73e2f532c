package com.renvivel.ycf.widgetpool;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.assertOnScreen;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditorAt;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.drag;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.previewFilter;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitForPreview;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImagePanZoomFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.torletro.clgpuimage.FilterChain;
import com.torletro.clgpuimage.FilterGroup;
import com.torletro.clgpuimage.GPUImageSaturationFilter;
import com.torletro.clgpuimage.OutputFilter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Effects and auto tone: chosen from the tool bar, their preview read where it is handed to the GPU renderer stand-in
 * (which draws the photo unchanged), then applied; an effect's fine tune brushes where it applies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasicEditJobsTest {
    @Test
    public void aChosenEffectIsAppliedToThePhoto() throws Exception {
        EditViewActivity activity = openEditorAt();
        tap(shownIn(activity, R.id.bottomToolBarEditEffectBtn));
        HorizontalGridView grid = EditorTestSupport.<HorizontalGridView>shownIn(activity, R.id.effectGridView);
        waitFor(() -> grid.getAdapter().getCount() > 2 && grid.getChildCount() > 2);
        // Position 0 opens the download page, 1 is "Original"; position 2 is the first bundled preset, mono.
        View mono = grid.getChildAt(2);
        assertOnScreen(mono.findViewById(R.id.effectThumbName));
        // Mono, then at once Original ("Common original"), Mono and Original again while Mono's choice still loads the photo
        // into the page's viewer: nothing throws, and the loaded photo shows the one chosen last (the original's chain, no
        // saturation filter).
        for (int position : new int[] {2, 1, 2, 1}) {
            EditorTestSupport.fingerTap(grid.getChildAt(position));
        }
        waitFor(() -> previewFilter(activity, OutputFilter.class) != null);
        assertNull(previewFilter(activity, GPUImageSaturationFilter.class));
        // The photo shows in the viewer on screen (the renderer stand-in draws it as it is).
        GPUImageViewer viewer = shownIn(activity, R.id.gpuImageViewer);
        assertOnScreen(viewer);
        GPUImageViewer.GPUImageView shown = viewer.getGPUImageView();
        Bitmap drawn = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(drawn));
        assertEquals(Color.rgb(200, 120, 40), drawn.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Mono, then Original 150 ms later (within a double tap's time): each tap chooses its effect.
        tap(grid.getChildAt(2));
        waitForPreview(activity, GPUImageSaturationFilter.class, "saturation", 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        tap(grid.getChildAt(1));
        waitFor(() -> previewFilter(activity, GPUImageSaturationFilter.class) == null);
        tap(grid.getChildAt(2));
        // Mono takes all saturation away, previewed on the whole page.
        waitForPreview(activity, GPUImageSaturationFilter.class, "saturation", 0f);
        int page = activity.findViewById(R.id.viewerLayout).getHeight();
        assertEquals(page, activity.findViewById(R.id.gpuImageViewer).getHeight());
        // Holding Compare shows the photo without the effect and letting go shows it again; the slider previews at its
        // strength (the renderer's group is handed 1 - strength).
        View compare = shownIn(activity, R.id.FeatureRoomCompareBtn);
        touch(compare, MotionEvent.ACTION_DOWN);
        waitForPreview(activity, FilterGroup.class, "intensity", 1f);
        touch(compare, MotionEvent.ACTION_UP);
        waitForPreview(activity, FilterGroup.class, "intensity", 0f);
        drag(shownIn(activity, R.id.beautifierSettingSlider), 0.3f);
        waitForPreview(activity, FilterGroup.class, "intensity", 0.7f);

        // Fine tune lies over the page; a stroke across the 64 x 48 photo's left half shows the mask there.
        tap(shownIn(activity, R.id.EditViewFineTuneBtn));
        ImageViewer opened = shownIn(activity, R.id.effectEditorPanelDrawingleView);
        assertTrue(opened.getHeight() > page / 2);
        stroke(opened, 4, 24, 28);
        assertTrue(masked(opened, 16, 24) && !masked(opened, 56, 24));
        // Close takes the strokes back, and Fine tune opens again.
        tap(shownIn(activity, R.id.effectEditorPanelCloseBtn));
        waitFor(() -> activity.findViewById(R.id.effectEditorPanelDrawingleView) == null);
        tap(shownIn(activity, R.id.EditViewFineTuneBtn));
        ImageViewer fineTune = shownIn(activity, R.id.effectEditorPanelDrawingleView);
        assertFalse(masked(fineTune, 16, 24));
        // Brush, Erase, Undo, Redo, Reset and Auto fit (which spreads the mask over the plain photo).
        stroke(fineTune, 4, 24, 28);
        assertTrue(masked(fineTune, 16, 24) && !masked(fineTune, 56, 24));
        tap(shownIn(activity, R.id.effectEditorPanelEraseBtn));
        stroke(fineTune, 4, 24, 28);
        assertFalse(masked(fineTune, 16, 24));
        tap(shownIn(activity, R.id.effectEditorPanelUndoBtn));
        assertTrue(masked(fineTune, 16, 24));
        tap(shownIn(activity, R.id.effectEditorPanelRedoBtn));
        assertFalse(masked(fineTune, 16, 24));
        tap(shownIn(activity, R.id.effectEditorPanelUndoBtn));
        tap(shownIn(activity, R.id.effectEditorPanelResetBtn));
        assertFalse(masked(fineTune, 16, 24));
        tap(shownIn(activity, R.id.effectEditorPanelUndoBtn));
        assertTrue(masked(fineTune, 16, 24));
        tap(shownIn(activity, R.id.effectEditorPanelAutoFit));
        assertTrue(masked(fineTune, 56, 24));
        tap(shownIn(activity, R.id.effectEditorPanelUndoBtn));

        // The editor's Apply keeps the mask: the effect is previewed through it, and OK applies it through it.
        tap(shownIn(activity, R.id.effectEditorPanelApplyBtn));
        waitFor(() -> previewFilter(activity, FilterChain.class) != null && previewFilter(activity, FilterChain.class).getParameter("bitmap") != null);
        Bitmap mask = (Bitmap) previewFilter(activity, FilterChain.class).getParameter("bitmap");
        assertTrue(Color.alpha(mask.getPixel(16, 24)) > 0 && Color.alpha(mask.getPixel(56, 24)) == 0);
        // The slider previews through the mask too.
        drag(shownIn(activity, R.id.beautifierSettingSlider), 0.6f);
        waitForPreview(activity, FilterGroup.class, "intensity", 0.4f);
        assertTrue(previewFilter(activity, FilterChain.class).getParameter("bitmap") instanceof Bitmap);
        tapApply(activity);
        assertEquals(64, appliedBy(StatusManager.Panel.PANEL_EFFECT).getWidth());
    }

    /** A finger tap at the centre of the view on screen, dispatched on the window's root. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(view.getGlobalVisibleRect(shown) && shown.contains((int) x, (int) y));
        EditorTestSupport.fingerTap(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down on (ACTION_DOWN) or lifted from (ACTION_UP) the view's centre, on the window's root. */
    private static void touch(View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger stroke on the window's root along the photo's row y, from x1 to x2 (photo pixels) as the view shows them. */
    private static void stroke(ImageViewer view, float x1, float y, float x2) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float[] points = {x1, y, x2, y};
        view.getTransform().mapPoints(points);
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + points[0], at[1] + points[1], 0));
        for (int i = 1; i <= 5; i++) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    at[0] + points[0] + (points[2] - points[0]) * i / 5, at[1] + points[1], 0));
        }
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at[0] + points[2], at[1] + points[3], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view shows the photo's pixel at (x, y) lighter than the photo (the mask lies over it). */
    private static boolean masked(ImageViewer view, float x, float y) {
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        float[] point = {x, y};
        view.getTransform().mapPoints(point);
        return Color.blue(shown.getPixel((int) point[0], (int) point[1])) > Color.blue(view.getBitmap().getPixel((int) x, (int) y)) + 40;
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
