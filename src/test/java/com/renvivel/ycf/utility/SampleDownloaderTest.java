package com.renvivel.ycf.utility;

import static com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;
import com.renvivel.ycf.venus.VenusHelper;

import apiserver.AppApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class SampleDownloaderTest {
    private static final String SAMPLE = "YouCamPerfectSample-7";

    private static byte[] sampleZip() throws Exception {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        // One "key=value" line per position: position i holds the value i.
        StringBuilder ini = new StringBuilder();
        for (int i = 0; i < 109; i++) {
            ini.append("p").append(i).append('=').append(i).append('\n');
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(SAMPLE + ".jpg"));
            out.write(photo.toByteArray());
            out.putNextEntry(new ZipEntry(SAMPLE + ".ini"));
            out.write(ini.toString().getBytes("UTF-8"));
        }
        return zip.toByteArray();
    }

    @Test
    public void samplePhotoIsExportedWithItsFaceData() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        MediaStoreTestSupport media = MediaStoreTestSupport.install();
        AppApiServer server = ApiServerTestSupport.server();
        server.putFile(SAMPLE, sampleZip());
        // The app's API domain is the server's from now on.
        new NetworkManager(RuntimeEnvironment.getApplication());
        final SettableFuture<Void> done = SettableFuture.create();

        // As the picker's sample album starts it.
        SampleDownloader.startDownload(new SampleDownloader.DownloadListener() {
            @Override
            public void onStart(int total) {
            }

            @Override
            public void onProgress(int remaining) {
            }

            @Override
            public void onComplete() {
                done.set(null);
            }

            @Override
            public void onFailure() {
                done.setException(new Exception("cancelled"));
            }

            @Override
            public void onError(String errorMessage) {
                done.setException(new Exception(errorMessage));
            }
        });
        await(done);

        File exported = new File(Exporter.getExportPath(), SAMPLE + ".jpg");
        assertTrue(exported.isFile());
        // The media scan puts the exported photo into the gallery.
        PhotoRecord record = DatabaseProvider.getImageDao().getPhoto(media.addPhoto(exported, 40, 30, System.currentTimeMillis()));
        assertTrue(SampleDownloader.isDownloaded(record));
        VenusHelper.FaceData face = SampleDownloader.getFeaturePointFromFile(record);
        assertEquals(102, face.faceRect.getLeft());
        assertEquals(105, face.faceRect.getBottom());
        assertEquals(62f, face.faceFeatures.getLeftEyebrow().getFirst().getX(), 0.001f);
        assertEquals(73f, face.faceFeatures.getRightEyebrow().getSecond().getY(), 0.001f);
    }
}
