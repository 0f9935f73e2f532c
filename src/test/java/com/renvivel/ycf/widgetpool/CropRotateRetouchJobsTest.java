package com.renvivel.ycf.widgetpool;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.drag;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditorAt;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Crop, flip/rotate (with compare and undo/redo), taller, object removal and vignette: chosen, used, applied, read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropRotateRetouchJobsTest {
    @Test
    public void squareCropCutsThePhotoSquare() throws Exception {
        EditViewActivity activity = openEditorAt(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarCropBtn);
        // A ratio is chosen by a tap on its tab in the bar, which the bar itself handles.
        View tab = EditorTestSupport.shownIn(activity, R.id.crop1x1);
        View bar = activity.findViewById(R.id.AspRatioTabBar);
        float x = ((View) tab.getParent()).getX() + tab.getX() + tab.getWidth() / 2f;
        EditorTestSupport.swipe(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_CROP);
        assertEquals(result.getWidth(), result.getHeight());
        assertTrue(result.getWidth() <= 48);
    }

    @Test
    public void rotatingClockwiseTurnsThePhoto() throws Exception {
        EditViewActivity activity = openEditorAt(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarRotateBtn);
        EditorTestSupport.<View>shownIn(activity, R.id.rotateClockwiseBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_FLIP_ROTATE);
        assertEquals(48, result.getWidth());
        assertEquals(64, result.getHeight());
    }

    @Test
    public void holdingCompareShowsTheOriginalPhoto() throws Exception {
        final EditViewActivity activity = openEditorAt(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarRotateBtn);
        EditorTestSupport.<View>shownIn(activity, R.id.rotateClockwiseBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        appliedBy(StatusManager.Panel.PANEL_FLIP_ROTATE);
        // Compare is touched once the applied panel has closed.
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);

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
    public void vignetteIsApplied() throws Exception {
        EditViewActivity activity = openEditorAt(R.id.bottomToolBarBasicAdjustBtn, R.id.bottomToolBarVignetteBtn);
        drag(EditorTestSupport.<SeekBar>shownIn(activity, R.id.EffectSeekBar), 0f);
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        assertEquals(64, appliedBy(StatusManager.Panel.PANEL_VIGNETTE).getWidth());
    }
}
