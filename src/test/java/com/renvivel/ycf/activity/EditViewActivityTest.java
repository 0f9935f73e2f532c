/*
 * Drives EditViewActivity under Robolectric with native graphics, so bitmaps are really encoded
 * and decoded. One test sends an outside PNG by ACTION_SEND, waits for StatusManager's image id to
 * change, and then checks the database record for that id. The other puts a bitmap into ViewEngine
 * under id 41, points StatusManager at that id, taps export, and waits first for one more file in
 * the save folder and then for the share dialog. waitFor links the background work to the main
 * looper that it posts back to.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;
import com.renvivel.ycf.widgetpool.dialogs.EditedPhotoShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditViewActivityTest {

    /**
     * Runs before each test, so every test has MediaStoreTestSupport installed and may write to
     * external storage.
     */
    @Before
    public void grantStorage() {
        MediaStoreTestSupport.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes a 48 × 32 red PNG to the external storage root; the 48 is the width the send test
     * later expects in the database. mkdirs covers a storage root that does not exist yet.
     */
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
        // At most 500 rounds of 10 ms looper time plus a 10 ms sleep, about 5 s of real time; the
        // final assertion fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static int savedCount() {
        // list returns null when the folder is missing or cannot be read, and that counts as zero
        // saved files.
        String[] names = new File(Exporter.getSaveFolderPath()).list();
        return names == null ? 0 : names.length;
    }

    @Test
    public void sharedPhotoBecomesTheEditedImage() throws Exception {
        File photo = outsidePhoto();
        Intent send = new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)
                .setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Taken before the activity starts, so any later change of id shows the shared photo was
        // loaded.
        final long before = StatusManager.getInstance().getImageId();
        Robolectric.buildActivity(EditViewActivity.class, send).setup();

        waitFor(() -> StatusManager.getInstance().getImageId() != before);
        PhotoRecord record = DatabaseProvider.getImageDao().getImageRecord(StatusManager.getInstance().getImageId());
        assertEquals(photo.getPath(), record.getPath());
        // The width comes from the decoded file, 48 as written by outsidePhoto.
        assertEquals(48, record.getWidth());
    }

    @Test
    public void saveWritesANewPhotoAndOffersToShareIt() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The photo picked in the library is in the engine, and the picker opens the editor.
        ViewEngine.getInstance().setSourceBuffer(41, new ImageBuffer(bitmap));
        // Id 41 matches the source buffer just set in ViewEngine, so the editor opens on that blue
        // 40 × 30 bitmap.
        StatusManager.getInstance().setImageId(41, null);
        EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)).setup().get();

        // Counting first lets the test require exactly one new file from a single export.
        final int saved = savedCount();
        activity.findViewById(R.id.topToolBarExportBtn).performClick();
        waitFor(() -> savedCount() == saved + 1);
        // The share dialog is awaited only after the file exists, so it is checked after the save.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof EditedPhotoShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
