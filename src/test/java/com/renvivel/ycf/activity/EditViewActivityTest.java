package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditViewActivityTest {

    @Before
    public void grantStorage() {
        MediaStoreTestSupport.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static File outsidePhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(Environment.getExternalStorageDirectory(), "outside.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static int savedCount() {
        String[] names = new File(Exporter.getSaveFolderPath()).list();
        return names == null ? 0 : names.length;
    }

    @Test
    public void sharedPhotoOpensInTheEditorAndSavesAsANewPhoto() throws Exception {
        Intent send = new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)
                .setAction(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outsidePhoto()));
        final long before = StatusManager.getInstance().getImageId();
        EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class, send).setup().get();

        waitFor(() -> StatusManager.getInstance().getImageId() != before);
        long imageId = StatusManager.getInstance().getImageId();
        ImageBuffer buffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
        assertNotNull(buffer);
        assertEquals(48, buffer.getWidth());
        assertEquals(32, buffer.getHeight());

        final int saved = savedCount();
        activity.findViewById(R.id.topToolBarExportBtn).performClick();
        waitFor(() -> savedCount() == saved + 1);
        assertNotEquals(before, imageId);
    }
}
