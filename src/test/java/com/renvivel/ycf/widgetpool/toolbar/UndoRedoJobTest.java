package com.renvivel.ycf.widgetpool.toolbar;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.editorAt;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.fingerTap;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Undo and redo in the editor's top tool bar step the photo back to the original and forward to the edit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UndoRedoJobTest {
    @Test
    public void undoAndRedoStepThroughTheEdit() throws Exception {
        ActivityController<EditViewActivity> screen = editorAt(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarRotateBtn);
        EditViewActivity activity = screen.get();
        shownIn(activity, R.id.rotateClockwiseBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK, and at once Home: the busy indicator ends while the editor is away, and the user comes back to it.
        waitFor(() -> StatusManager.getInstance().isAutoApply());
        fingerTap(shownIn(activity, R.id.toolBarApplyBtn));
        screen.pause().stop();
        // Undo comes on with the applied step, as the busy indicator goes.
        View undo = activity.findViewById(R.id.EditViewUndoBtn);
        waitFor(undo::isEnabled);
        screen.restart().resume();
        assertEquals(48, appliedBy(StatusManager.Panel.PANEL_FLIP_ROTATE).getWidth());
        // Applying closes the panel, and the undo and redo buttons come back, with no overlay left over them.
        waitFor(() -> StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE);
        View overlay = activity.findViewById(R.id.dialogContainer);
        assertTrue(overlay == null || !overlay.isShown());

        shownIn(activity, R.id.EditViewUndoBtn);
        fingerTap(undo);
        waitFor(() -> session().getCurrentBuffer().toBitmap().getWidth() == 64);

        View redo = shownIn(activity, R.id.EditViewRedoBtn);
        waitFor(redo::isEnabled);
        redo.performClick();
        waitFor(() -> session().getCurrentBuffer().toBitmap().getWidth() == 48);
        assertEquals(64, session().getCurrentBuffer().toBitmap().getHeight());
    }
}
