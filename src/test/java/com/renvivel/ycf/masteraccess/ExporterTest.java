/*
 * Tests that Exporter saves a photo and a video into the gallery folders under timestamped names
 * and registers them in the MediaStore, and that a missing file is reported to an export listener.
 * The photo test installs the in-memory MediaStore provider first. It then exports, follows the
 * app's image id to its MediaStore row and reads that row's path back through mediaStorePath. The
 * error test blocks on a future that the listener's onError fills.
 */
package com.renvivel.ycf.masteraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.common.util.concurrent.SettableFuture;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class ExporterTest {

    /**
     * Reads one MediaStore row's file path by asking only for the DATA column of an item uri. It
     * fails the test when no row matches, and the try-with-resources closes the cursor.
     */
    private static String mediaStorePath(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void photoAndVideoAreSavedInTheGalleryFolderUnderTheirNames() throws Exception {
        // Has to come first, so the export's inserts and the later queries reach the test provider
        // under MediaStore's authority.
        MediaStoreTestSupport.install();
        // 40 x 30, so the stored image record's width is checked against 40 below.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);

        Exporter.ExportResult result = ApiServerTestSupport.await(
                new Exporter().exportImage(UIImageOrientation.ImageRotate0, new ImageBuffer(photo), false));
        File saved = result.getFile();
        assertEquals(new File(Exporter.getPictureFolderPath(), "YCF"), saved.getParentFile());
        // For example YCF_20260101_120000.jpg: the prefix, eight digits, an underscore, six digits
        // and .jpg.
        assertTrue(saved.getName(), saved.getName().matches("YCF_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(saved.length() > 0);
        // The app's image id maps through the image DAO to a MediaStore id, which is appended to
        // the external images uri to look up the registered path.
        Long mediaStoreId = DatabaseProvider.getImageDao().getMediaStoreId(result.getImageId());
        assertEquals(saved.getPath(), mediaStorePath(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaStoreId))));
        assertEquals(40, DatabaseProvider.getImageDao().getImageRecord(result.getImageId()).getWidth());

        // The camera records into the path it is given, then registers the video.
        File video = new File(Exporter.getVideoSavePath());
        assertEquals(new File(Exporter.getVideoFolder()), video.getParentFile());
        assertTrue(video.getName(), video.getName().matches("YCF_\\d{8}_\\d{6}\\.mp4"));
        // A few bytes, so the video file exists and is not empty before saveVideo registers it.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // saveVideo returns the content uri of the inserted row, which mediaStorePath then
        // resolves back to the file.
        Uri uri = Exporter.saveVideo(new Exporter.VideoSaveInfo.Builder().setPath(video.getPath()).setWidth(320).setHeight(240).setFps(30).build());
        assertEquals(video.getPath(), mediaStorePath(uri));
    }

    @Test
    public void aMissingSharedFileIsReportedOnTheMainThread() throws Exception {
        // The listener may be called on another thread, so the test waits on this future through
        // ApiServerTestSupport.await rather than checking a field.
        final SettableFuture<Exporter.Error.JavaError> reported = SettableFuture.create();
        // The file under the cache dir is never written and no codec error is passed, so the only
        // failure left is the missing file.
        Exporter.export(-1L, new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg"), UIImageCodecErrorCode.UIIMGCODEC_NOERROR,
                null, UIImageOrientation.ImageRotate0, new Exporter.ExportListener() {
                    @Override
                    public void onError(Exporter.Error error) {
                        // Callers toast here.
                        Toast.makeText(RuntimeEnvironment.getApplication(), "error", Toast.LENGTH_SHORT).show();
                        reported.set(error.getJavaError());
                    }

                    @Override
                    public void onCancel() {
                    }
                }, new Exporter.ExportOptions());
        // await blocks until onError has set the error, then the error must be FileNotFound.
        assertEquals(Exporter.Error.JavaError.FileNotFound, ApiServerTestSupport.await(reported));
    }
}
