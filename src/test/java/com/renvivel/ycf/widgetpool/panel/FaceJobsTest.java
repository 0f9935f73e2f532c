package com.renvivel.ycf.widgetpool.panel;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.drag;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.toolbar.BottomToolBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The face tools, opened in the beautify mode on a face photo: the face is found first, then the tool is used and applied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceJobsTest {
    private static final int SKIN = Color.rgb(200, 160, 130);

    private static EditViewActivity openFaceTool(int buttonId) {
        Bitmap photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(SKIN);
        Intent beautify = new Intent();
        BottomToolBar.BottomMode.FACE_BEAUTIFY.applyTo(beautify);
        EditViewActivity activity = openEditor(photo, beautify);
        activity.findViewById(buttonId).performClick();
        return activity;
    }

    private static void applyWhenEnabled(EditViewActivity activity) throws Exception {
        final View apply = activity.findViewById(R.id.topToolBarApplyBtn);
        waitFor(apply::isEnabled);
        apply.performClick();
    }

    @Test
    public void skinSmoothingIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarSkinSmoothenBtn);
        drag(EditorTestSupport.<SeekBar>shownIn(activity, R.id.beautifierSettingSlider), 0.8f);
        applyWhenEnabled(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_SKIN_SMOOTHER).getWidth());
    }

    @Test
    public void pimpleRemovalIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarPimpleBtn);
        drag(EditorTestSupport.<SeekBar>shownIn(activity, R.id.beautifierSettingSlider), 0.8f);
        applyWhenEnabled(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_PIMPLE).getWidth());
    }

    @Test
    public void faceReshapeIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarFaceReshapeBtn);
        EditorTestSupport.<View>shownIn(activity, R.id.reshapeSizeLevel3).performClick();
        View photo = EditorTestSupport.shownIn(activity, R.id.panZoomViewer);
        EditorTestSupport.swipe(photo, photo.getWidth() / 2f, photo.getHeight() / 2f, photo.getWidth() / 2f + 40, photo.getHeight() / 2f);
        applyWhenEnabled(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_FACE_RESHAPE).getWidth());
    }

    @Test
    public void slimIsApplied() throws Exception {
        EditViewActivity activity = openFaceTool(R.id.bottomToolBarSlimBtn);
        View photo = EditorTestSupport.shownIn(activity, R.id.panZoomViewer);
        EditorTestSupport.swipe(photo, photo.getWidth() / 3f, photo.getHeight() / 2f, photo.getWidth() / 2f, photo.getHeight() / 2f);
        applyWhenEnabled(activity);
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_SLIM).getWidth());
    }

}
