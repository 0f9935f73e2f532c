package com.renvivel.ycf.widgetpool.collageBasicView;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.CollageViewActivity;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageJobTest {

    @Test
    public void aCollageOfTwoPhotosBecomesTheEditedImage() throws Exception {
        Bitmap first = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.RED);
        EditViewActivity editor = openEditor(first);
        editor.findViewById(R.id.bottomToolBarCollageBtn).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), picker.getComponent().getClassName());

        // In the picker the user adds a second photo, and the picker opens the collage with its own extras.
        Bitmap second = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        second.eraseColor(Color.BLUE);
        ViewEngine.getInstance().setSourceBuffer(42L, new ImageBuffer(second));
        StatusManager.getInstance().setImageIds(Arrays.asList(StatusManager.getInstance().getImageId(), 42L), CollageViewActivity.ownerId);
        final CollageViewActivity collage = Robolectric.buildActivity(CollageViewActivity.class,
                new Intent(editor, CollageViewActivity.class).putExtras(picker)).setup().get();
        waitFor(() -> collage.getViewerFragment() != null
                && ((CollageBasicView) collage.getViewerFragment()).getCollageLayout() != null
                && ((CollageBasicView) collage.getViewerFragment()).getCollageLayout().isReady());

        collage.findViewById(R.id.toolBarApplyBtn).performClick();
        Bitmap result = appliedBy(StatusManager.Panel.PANEL_COLLAGE);
        boolean red = false, blue = false;
        for (int x = 0; x < result.getWidth(); x += 4) {
            for (int y = 0; y < result.getHeight(); y += 4) {
                int pixel = result.getPixel(x, y);
                red |= Color.red(pixel) > 200 && Color.blue(pixel) < 60;
                blue |= Color.blue(pixel) > 200 && Color.red(pixel) < 60;
            }
        }
        assertTrue(result.getWidth() + "x" + result.getHeight() + " " + Integer.toHexString(result.getPixel(result.getWidth() / 4, result.getHeight() / 2))
                + " " + Integer.toHexString(result.getPixel(result.getWidth() * 3 / 4, result.getHeight() / 2)), red && blue);
        waitFor(collage::isFinishing);
    }
}
