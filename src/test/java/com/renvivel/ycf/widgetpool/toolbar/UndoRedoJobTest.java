package com.renvivel.ycf.widgetpool.toolbar;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.tapApply;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditorAt;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.session;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Undo and redo in the editor's top tool bar step the photo back to the original and forward to the edit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UndoRedoJobTest {
    @Test
    public void undoAndRedoStepThroughTheEdit() throws Exception {
        EditViewActivity activity = openEditorAt(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarRotateBtn);
        shownIn(activity, R.id.rotateClockwiseBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapApply(activity);
        assertEquals(48, appliedBy(StatusManager.Panel.PANEL_FLIP_ROTATE).getWidth());
        // Applying closes the panel, and the undo and redo buttons come back.
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);

        View undo = shownIn(activity, R.id.EditViewUndoBtn);
        assertTrue(undo.isEnabled());
        undo.performClick();
        waitFor(() -> session().getCurrentBuffer().toBitmap().getWidth() == 64);

        View redo = shownIn(activity, R.id.EditViewRedoBtn);
        waitFor(redo::isEnabled);
        redo.performClick();
        waitFor(() -> session().getCurrentBuffer().toBitmap().getWidth() == 48);
        assertEquals(64, session().getCurrentBuffer().toBitmap().getHeight());
    }
}
