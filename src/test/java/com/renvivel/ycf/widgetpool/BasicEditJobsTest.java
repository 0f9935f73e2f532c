package com.renvivel.ycf.widgetpool;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.drag;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.view.View;
import android.widget.SeekBar;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Crop, flip/rotate, effects, vignette and auto tone: chosen from the tool bar, used, applied, read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasicEditJobsTest {
    private static final int PHOTO_COLOR = Color.rgb(200, 120, 40);

    private static EditViewActivity open(int... buttons) {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO_COLOR);
        EditViewActivity activity = openEditor(photo, null);
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void squareCropCutsThePhotoSquare() throws Exception {
        EditViewActivity activity = open(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarCropBtn);
        EditorTestSupport.<View>shownIn(activity, R.id.crop1x1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_CROP);
        assertEquals(result.getWidth(), result.getHeight());
        assertTrue(result.getWidth() <= 48);
    }

    @Test
    public void rotatingClockwiseTurnsThePhoto() throws Exception {
        EditViewActivity activity = open(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarRotateBtn);
        EditorTestSupport.<View>shownIn(activity, R.id.rotateClockwiseBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_FLIP_ROTATE);
        assertEquals(48, result.getWidth());
        assertEquals(64, result.getHeight());
    }

    @Test
    public void undoAndRedoStepThroughTheEdits() throws Exception {
        final EditViewActivity activity = open(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarRotateBtn);
        EditorTestSupport.<View>shownIn(activity, R.id.rotateClockwiseBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        appliedBy(StatusManager.Panel.PANEL_FLIP_ROTATE);

        EditorTestSupport.<View>shownIn(activity, R.id.EditViewUndoBtn).performClick();
        waitFor(() -> EditorTestSupport.session().getCurrentBuffer().toBitmap().getWidth() == 64);
        activity.findViewById(R.id.EditViewRedoBtn).performClick();
        waitFor(() -> EditorTestSupport.session().getCurrentBuffer().toBitmap().getWidth() == 48);
    }

    @Test
    public void holdingCompareShowsTheOriginalPhoto() throws Exception {
        final EditViewActivity activity = open(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarRotateBtn);
        EditorTestSupport.<View>shownIn(activity, R.id.rotateClockwiseBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        appliedBy(StatusManager.Panel.PANEL_FLIP_ROTATE);

        View compare = activity.findViewById(R.id.EditViewCompareBtn);
        long t = SystemClock.uptimeMillis();
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup compareView = activity.findViewById(R.id.compareView);
        ImageView original = (ImageView) compareView.getChildAt(0);
        assertEquals(64, ((BitmapDrawable) original.getDrawable()).getBitmap().getWidth());
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, compareView.getChildCount());
    }

    @Test
    public void aChosenEffectIsAppliedToThePhoto() throws Exception {
        EditViewActivity activity = open(R.id.bottomToolBarEditEffectBtn);
        HorizontalGridView grid = EditorTestSupport.<HorizontalGridView>shownIn(activity, R.id.effectGridView);
        waitFor(() -> grid.getAdapter().getCount() > 1);
        // Position 0 opens the download page; position 1 is the first bundled preset (mono).
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        // The GPU renderer is a stand-in that draws the photo unchanged: the applied step is what is read.
        assertEquals(64, appliedBy(StatusManager.Panel.PANEL_EFFECT).getWidth());
    }

    @Test
    public void tallerStretchesThePhoto() throws Exception {
        EditViewActivity activity = open(R.id.bottomToolBarTallerBtn);
        View slider = EditorTestSupport.shownIn(activity, R.id.VerticalEffectSeekBar);
        EditorTestSupport.swipe(slider, slider.getWidth() / 2f, slider.getHeight() * 0.8f, slider.getWidth() / 2f, slider.getHeight() * 0.1f);
        View apply = activity.findViewById(R.id.topToolBarApplyBtn);
        waitFor(apply::isEnabled);
        apply.performClick();
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_SPRING);
        assertTrue(result.getHeight() > 48);
    }

    @Test
    public void objectRemovalFillsTheBrushedSpot() throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        for (int x = 28; x < 36; x++) {
            for (int y = 20; y < 28; y++) {
                photo.setPixel(x, y, Color.RED);
            }
        }
        EditViewActivity activity = openEditor(photo, null);
        activity.findViewById(R.id.bottomToolBarRemovalBtn).performClick();
        View viewer = EditorTestSupport.shownIn(activity, R.id.panZoomViewer);
        // The finger rubs over the red spot in the middle of the photo.
        float cx = viewer.getWidth() / 2f;
        float cy = viewer.getHeight() / 2f;
        EditorTestSupport.swipe(viewer, cx - 30, cy, cx + 30, cy);
        EditorTestSupport.swipe(viewer, cx, cy - 30, cx, cy + 30);
        EditorTestSupport.<View>shownIn(activity, R.id.removalPanelApply).performClick();
        View apply = activity.findViewById(R.id.topToolBarApplyBtn);
        waitFor(apply::isEnabled);
        apply.performClick();
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_REMOVAL);
        assertTrue(result.getPixel(32, 24) != Color.RED);
    }

    @Test
    public void vignetteIsApplied() throws Exception {
        EditViewActivity activity = open(R.id.bottomToolBarBasicAdjustBtn, R.id.bottomToolBarVignetteBtn);
        drag(EditorTestSupport.<SeekBar>shownIn(activity, R.id.EffectSeekBar), 0f);
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        assertEquals(64, appliedBy(StatusManager.Panel.PANEL_VIGNETTE).getWidth());
    }

    @Test
    public void autoToneIsApplied() throws Exception {
        EditViewActivity activity = open(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarAutoToneBtn);
        EditorTestSupport.<View>shownIn(activity, R.id.topToolBarApplyBtn);
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        assertEquals(64, appliedBy(StatusManager.Panel.PANEL_EFFECT).getWidth());
    }
}
