package com.renvivel.ycf.widgetpool.frameview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameJobTest {
    /** Runs the main looper until the condition holds, as background work of the editor ends. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Test
    public void aChosenFrameIsDrawnAroundThePhotoOnApply() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);

        // The photo picked in the library is in the engine, and the picker opens the editor.
        final long imageId = 41;
        ViewEngine.getInstance().setSourceBuffer(imageId, new ImageBuffer(bitmap));
        StatusManager.getInstance().setImageId(imageId, null);
        Intent intent = new Intent(app, EditViewActivity.class)
                .putExtra("LibraryPickerActivity_STATE", new LibraryPickerActivity.State(ViewName.editView));
        final EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class, intent).setup().get();

        activity.findViewById(R.id.bottomToolBarFrameBtn).performClick();
        waitFor(() -> activity.findViewById(R.id.FramePanelGridView) != null);
        HorizontalGridView grid = (HorizontalGridView) activity.findViewById(R.id.FramePanelGridView);
        // Position 0 opens the download page; position 1 is the first bundled frame (a red border).
        View item = grid.getAdapter().getView(1, null, grid);
        grid.performItemClick(item, 1, grid.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        // The framed photo becomes the newest state of the photo's edit session.
        final EditSession session = (EditSession) StatusManager.getInstance().getImageState(imageId);
        waitFor(() -> session.getCurrentState() != null && session.getCurrentState().panel == StatusManager.Panel.PANEL_FRAME);
        Bitmap result = session.getCurrentBuffer().toBitmap();
        int edge = result.getPixel(1, 1);
        assertTrue(Color.red(edge) > 150 && Color.green(edge) < 100);
        assertEquals(Color.GREEN, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
        assertNotEquals(Color.GREEN, result.getPixel(result.getWidth() - 2, result.getHeight() - 2));
    }
}
