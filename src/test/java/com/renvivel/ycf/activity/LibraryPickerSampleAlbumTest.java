/*
 * Serves every sample key from a stub API server as a zip that holds a 64x48 JPEG and an .ini of
 * face points, then opens the picker in edit mode and taps the album with id -3. It waits until
 * the picker shows the export album, whose buffer id is the hash code of the lowercased export
 * path. It then checks that each sample's JPEG is in the export folder, and that the face data
 * read for the first sample, through its media store record, puts the left eye's left corner at
 * (10, 20).
 */
package com.renvivel.ycf.activity;

import static com.renvivel.ycf.activity.LibraryPickerActivityTest.rowOf;
import static com.renvivel.ycf.activity.LibraryPickerActivityTest.tap;
import static com.renvivel.ycf.activity.LibraryPickerActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.Utility;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;
import com.renvivel.ycf.pages.librarypicker.LibraryViewFragment;
import com.renvivel.ycf.pages.librarypicker.albumpage.AlbumView;
import com.renvivel.ycf.utility.SampleDownloader;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.venus.VenusHelper;

import apiserver.AppApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The picker's sample album (its own class: the picker keeps the shown album in StatusManager). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class LibraryPickerSampleAlbumTest {
    /**
     * Taken from Robolectric's environment when the test instance is created, after the runner has
     * set up the Globals application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void samplePhotosDownloadWithTheirFaceData() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreTestSupport media = MediaStoreTestSupport.install();
        AppApiServer server = ApiServerTestSupport.server();
        // Each sample is a zip of the photo and its face points at the photo's own size.
        for (String key : SampleDownloader.sampleKeys) {
            // A new zip per key, so each server file holds only that key's photo and points.
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry(key + ".jpg"));
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.putNextEntry(new ZipEntry(key + ".ini"));
                // Lines 9 and 10 are the left eye's left corner.
                out.write("a=0\na=0\na=0\na=0\na=0\na=0\na=0\na=0\nx=10\ny=20\n".getBytes("UTF-8"));
            }
            // Stored under the bare key, the name the picker's download requests for each sample.
            server.putFile(key, zip.toByteArray());
        }

        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, new Intent(app, LibraryPickerActivity.class)
                .putExtra("LibraryPickerActivity_STATE", new LibraryPickerActivity.State(ViewName.editView))).setup().get();
        final LibraryViewFragment library = (LibraryViewFragment) picker.getFragmentManager().findFragmentById(R.id.fragment_library_view);
        final AlbumView albums = picker.findViewById(R.id.albumView);
        // Waits until the album list holds the album with id -3, using the id-based rowOf, which
        // returns -1 while the adapter is still null.
        waitFor(() -> rowOf(albums.getAdapter(), -3L) >= 0);
        tap(albums, rowOf(albums.getAdapter(), -3L));

        // Once all are in, the picker shows the album they are exported into.
        final long exportAlbum = Exporter.getExportPath().toLowerCase().hashCode();
        // Both conditions must hold together, so a photo view of another album does not end the
        // wait.
        waitFor(() -> library.getViewType() == LibraryViewFragment.ViewType.PhotoView
                && StatusManager.getInstance().getBufferId() == exportAlbum);
        for (String key : SampleDownloader.sampleKeys) {
            // The key is the assertion message, so a failure names the sample that is missing.
            assertEquals(key, true, new File(Exporter.getExportPath(), key + ".jpg").isFile());
        }
        // As the gallery scans it, the photo's face points are read from its sample.
        File sample = new File(Exporter.getExportPath(), SampleDownloader.sampleKeys[0] + ".jpg");
        // Registers the exported file in the media store at 64x48 and turns the returned id into a
        // photo record, which is what the face data is read from.
        VenusHelper.FaceData face = SampleDownloader.getFeaturePointFromFile(Utility.getPhotoRecord(media.addPhoto(sample, 64, 48, 4000)));
        // The 10 and 20 expected here are the x and y values written into the sample's .ini above,
        // checked within 0.01.
        assertEquals(10f, face.faceFeatures.getLeftEye().getLeft().getX(), 0.01f);
        assertEquals(20f, face.faceFeatures.getLeftEye().getLeft().getY(), 0.01f);
    }
}
