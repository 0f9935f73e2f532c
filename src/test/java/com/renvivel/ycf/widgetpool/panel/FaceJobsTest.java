package com.renvivel.ycf.widgetpool.panel;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.drag;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The face tools and looks, opened from the beautify tab on a face photo: the face is found first, then the tool is used and applied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceJobsTest {
    private static final int SKIN = Color.rgb(200, 160, 130);
    private static final int RED_PUPIL = Color.rgb(220, 30, 30);
    /** Inside the left eye that the stand-in engine places on a 200 x 160 photo. */
    private static final int PUPIL_X = 87;
    private static final int PUPIL_Y = 72;

    private static Bitmap face() {
        Bitmap photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(SKIN);
        return photo;
    }

    static EditViewActivity openFaceTool(int buttonId) throws Exception {
        return openFaceTool(face(), buttonId);
    }

    /** The editor opened from the picker; the beautify tab, then the tool, picked in its bottom bar. */
    private static EditViewActivity openFaceTool(Bitmap photo, int buttonId) throws Exception {
        EditViewActivity activity = openEditor(photo);
        activity.findViewById(R.id.bottomToolBarBeautifyBtn).performClick();
        activity.findViewById(buttonId).performClick();
        return activity;
    }

    /** Taps the panel's Apply once the busy indicator has gone and the tool bar takes taps again. */
    private static void applyWhenReady(EditViewActivity activity) throws Exception {
        waitFor(() -> StatusManager.getInstance().isAutoApply() && (activity.findViewById(R.id.dialogContainer) == null
                || !activity.findViewById(R.id.dialogContainer).isShown()));
        tapApply(activity);
    }

    @Test
    public void skinSmoothingIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarSkinSmoothenBtn);
        drag(EditorTestSupport.<SeekBar>shownIn(activity, R.id.beautifierSettingSlider), 0.8f);
        applyWhenReady(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_SKIN_SMOOTHER).getWidth());
        // After OK, then after Cancel, the bar is back on the window and the tool opens its panel again at a finger's tap.
        fingerTap(activity, R.id.bottomToolBarSkinSmoothenBtn);
        fingerTap(activity, R.id.toolBarCloseBtn);
        fingerTap(activity, R.id.bottomToolBarSkinSmoothenBtn);
        EditorTestSupport.shownIn(activity, R.id.beautifierSettingSlider);
    }

    @Test
    public void eyelidIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarEyelidBtn);
        drag(EditorTestSupport.<SeekBar>shownIn(activity, R.id.beautifierSettingSlider), 0.8f);
        applyWhenReady(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_EYELID).getWidth());
    }

    /** A finger tap at the view's centre on the window's root, once that centre shows on the window and the tool bars take taps. */
    private static void fingerTap(EditViewActivity activity, int id) throws Exception {
        View view = activity.findViewById(id);
        Rect shown = new Rect();
        int[] at = new int[2];
        waitFor(() -> {
            view.getLocationInWindow(at);
            return StatusManager.getInstance().isAutoApply() && view.isShown() && view.isEnabled() && view.getGlobalVisibleRect(shown)
                    && shown.contains(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        });
        EditorTestSupport.fingerTap(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pimpleRemovalIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarPimpleBtn);
        drag(EditorTestSupport.<SeekBar>shownIn(activity, R.id.beautifierSettingSlider), 0.8f);
        applyWhenReady(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_PIMPLE).getWidth());
    }

    @Test
    public void faceReshapeIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarFaceReshapeBtn);
        // A finger's tap on Cancel before any stroke closes the panel and frees its result, and the tool opens again.
        EditorTestSupport.shownIn(activity, R.id.toolBarCloseBtn);
        waitFor(StatusManager.getInstance()::isAutoApply);
        ImageBuffer result = VenusHelper.getInstance().getResultBuffer();
        fingerTap(activity, R.id.toolBarCloseBtn);
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
        assertTrue(result.isReleased());
        activity.findViewById(R.id.bottomToolBarFaceReshapeBtn).performClick();
        EditorTestSupport.<View>shownIn(activity, R.id.reshapeSizeLevel3).performClick();
        View photo = EditorTestSupport.shownIn(activity, R.id.panZoomViewer);
        EditorTestSupport.swipe(photo, photo.getWidth() / 2f, photo.getHeight() / 2f, photo.getWidth() / 2f + 40, photo.getHeight() / 2f);
        applyWhenReady(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_FACE_RESHAPE).getWidth());
    }

    @Test
    public void slimIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarSlimBtn);
        View photo = EditorTestSupport.shownIn(activity, R.id.panZoomViewer);
        // The panel's Close turns on once the engine is ready for a stroke.
        waitFor(EditorTestSupport.shownIn(activity, R.id.toolBarCloseBtn)::isEnabled);
        EditorTestSupport.swipe(photo, photo.getWidth() / 3f, photo.getHeight() / 2f, photo.getWidth() / 2f, photo.getHeight() / 2f);
        applyWhenReady(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_SLIM).getWidth());
    }

    @Test
    public void redEyeRemovalIsApplied() throws Exception {
        Bitmap photo = face();
        photo.setPixel(PUPIL_X, PUPIL_Y, RED_PUPIL);
        EditViewActivity activity = openFaceTool(photo, R.id.bottomToolBarRedEyeBtn);
        EditorTestSupport.shownIn(activity, R.id.redEyeRemovalBtnOnOff);
        applyWhenReady(activity);
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_RED_EYE);
        assertEquals(200, result.getWidth());
        assertTrue(Color.red(result.getPixel(PUPIL_X, PUPIL_Y)) < Color.red(RED_PUPIL) / 2);
        // Undo brings the red pupil back.
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
        EditorTestSupport.shownIn(activity, R.id.EditViewUndoBtn).performClick();
        waitFor(() -> EditorTestSupport.session().getCurrentState().panel != StatusManager.Panel.PANEL_RED_EYE);
        assertEquals(RED_PUPIL, EditorTestSupport.session().getCurrentBuffer().toBitmap().getPixel(PUPIL_X, PUPIL_Y));
    }

    @Test
    public void aBestFacePresetIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarBestFaceBtn);
        final HorizontalGridView grid = EditorTestSupport.shownIn(activity, R.id.beautifyTemplateMenu);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
        applyWhenReady(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_BEST_FACE).getWidth());
    }

    @Test
    public void aChosenLookIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarLookBtn);
        final RecyclerView looks = EditorTestSupport.shownIn(activity, R.id.lookRecyclerView);
        waitFor(() -> looks.findViewHolderForAdapterPosition(0) != null);
        looks.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The look's name shows once the engine has rendered its preview.
        final TextView name = activity.findViewById(R.id.lookNameTextView);
        waitFor(() -> "Natural".contentEquals(name.getText()));
        applyWhenReady(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_LOOK).getWidth());
    }
}
