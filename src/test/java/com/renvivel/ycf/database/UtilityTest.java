/*
 * Checks that Utility finds a photo by its MediaStore id and returns a record holding the app's
 * own image id and the file path, and that an unknown id or a deleted file counts as invalid.
 * MediaStoreTestSupport supplies the MediaStore rows, while the image dao hands out the app's ids.
 */
package com.renvivel.ycf.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    /**
     * Writes a 16-by-12 JPEG into the public DCIM folder, creating the folder first in case it is
     * missing, and returns the file.
     */
    private static File photo(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The picker passes a cell's MediaStore id; the record it gets holds the app's own image id. */
    @Test
    public void picksAPhotoByItsMediaStoreIdWhileItsFileIsThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreTestSupport media = MediaStoreTestSupport.install();
        File first = photo("a.jpg");
        long firstMedia = media.addPhoto(first, 16, 12, 2000);
        long secondMedia = media.addPhoto(photo("b.jpg"), 16, 12, 1000);
        // Image ids are handed out in the order the picker lists the photos, so they differ from the MediaStore's.
        DatabaseProvider.getImageDao().insert(new IdGenerator(secondMedia));
        long firstImage = DatabaseProvider.getImageDao().insert(new IdGenerator(firstMedia)).getImageId();
        assertNotEquals(firstMedia, firstImage);

        assertTrue(Utility.isValidImage(app, firstMedia));
        PhotoRecord record = Utility.getPhotoRecord(firstMedia);
        assertEquals(firstImage, record.getImageId());
        assertEquals(first.getPath(), record.getPath());

        // Id 99 has no row, so the photo is invalid and no record comes back.
        assertFalse(Utility.isValidImage(app, 99));
        assertNull(Utility.getPhotoRecord(99));
        // The MediaStore rows are left as they were, so the check that follows turns on the file
        // alone.
        assertTrue(first.delete());
        assertFalse(Utility.isValidImage(app, firstMedia));
    }
}
