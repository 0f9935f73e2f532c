/*
 * Fills a media store with three 64x48 JPEGs, two in DCIM/Camera and one in Download, and opens
 * LibraryPickerActivity as the collage tile does. It then walks the album list, the Camera album's
 * photo grid, two picks, a zoom and back, and finally apply, which must start CollageViewActivity
 * with two photo ids. The picker loads its lists in the background, so each step waits through
 * waitFor, which idles the main looper until a condition holds or a minute passes. waitFor, tap,
 * pace and the id-based rowOf are package-visible and reused by LibraryPickerSampleAlbumTest.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;
import com.renvivel.ycf.pages.librarypicker.LibraryViewFragment;
import com.renvivel.ycf.pages.librarypicker.PickedFragment;
import com.renvivel.ycf.pages.librarypicker.albumpage.AlbumItem;
import com.renvivel.ycf.pages.librarypicker.albumpage.AlbumView;
import com.renvivel.ycf.pages.librarypicker.photopage.PhotoItem;
import com.renvivel.ycf.pages.librarypicker.photopage.PhotoItemView;
import com.renvivel.ycf.pages.librarypicker.photopage.PhotoView;
import com.renvivel.ycf.pages.librarypicker.photozoompage.PhotoZoomFragment;
import com.renvivel.ycf.utility.ViewName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class LibraryPickerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to a minute, for the background queries and downloads under load.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !condition.call(); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Evaluated once more after the loop, so a timeout fails here with the condition false
        // rather than returning silently.
        assertEquals(true, condition.call());
    }

    private static File photo(File dir, String name) throws Exception {
        // mkdirs is harmless when the folder already exists, so photos can share a folder.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The encoded size matches the 64x48 that each addPhoto call passes to the media
            // store.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A user's pace: past the 400 ms click throttle of the last tap. */
    static void pace() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void tap(android.widget.AdapterView<?> list, int position) {
        pace();
        // Builds the cell from the adapter with no convert view, so the tap works for positions
        // not currently attached to the list.
        View cell = list.getAdapter().getView(position, null, list);
        list.performItemClick(cell, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void albumsAndPhotosAreListedOneIsZoomedAndTwoGoToTheCollage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreTestSupport media = MediaStoreTestSupport.install();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // first keeps a.jpg's media id, which the test later expects at the head of the grid and
        // in the zoom view.
        long first = media.addPhoto(photo(camera, "a.jpg"), 64, 48, 3000);
        media.addPhoto(photo(camera, "b.jpg"), 64, 48, 2000);
        media.addPhoto(photo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "c.jpg"), 64, 48, 1000);

        // As the launcher's collage tile opens it: two to six photos for the collage.
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, new Intent(app, LibraryPickerActivity.class)
                .putExtra("LibraryPickerActivity_STATE", new LibraryPickerActivity.State(1, 6, ViewName.collageView))).setup().get();
        final LibraryViewFragment library = (LibraryViewFragment) picker.getFragmentManager().findFragmentById(R.id.fragment_library_view);
        final AlbumView albums = picker.findViewById(R.id.albumView);
        // Polls by name for both albums because the album list loads in the background and its row
        // order is not assumed.
        waitFor(() -> rowOf(albums.getAdapter(), "Camera") >= 0 && rowOf(albums.getAdapter(), "Download") >= 0);
        final int cameraRow = rowOf(albums.getAdapter(), "Camera");
        // A count of 2 shows the Camera album holds a.jpg and b.jpg but not c.jpg from Download.
        assertEquals(2, ((AlbumItem) albums.getAdapter().getItem(cameraRow)).getPhotoCount());

        tap(albums, cameraRow);
        final PhotoView photos = picker.findViewById(R.id.photoView);
        // The grid has header cells before the photos, so the condition counts only the cells from
        // the first photo onward and waits for exactly two.
        waitFor(() -> library.getViewType() == LibraryViewFragment.ViewType.PhotoView && firstPhoto(photos) >= 0
                && photos.getAdapter().getCount() - firstPhoto(photos) == 2);

        // Newest first; each tap puts the photo into the picked strip.
        int header = firstPhoto(photos);
        assertEquals(first, ((PhotoItem) photos.getAdapter().getItem(header)).getPhotoId());
        tap(photos, header);
        // The first pick is awaited before the second tap, so the two picks are applied one at a
        // time.
        waitFor(() -> ((PickedFragment) picker.getFragmentManager().findFragmentById(R.id.fragment_picker_picked)).getPickedIds().length == 1);
        tap(photos, header + 1);
        final PickedFragment picked = (PickedFragment) picker.getFragmentManager().findFragmentById(R.id.fragment_picker_picked);
        waitFor(() -> picked.getPickedIds().length == 2);

        // A fresh cell from the adapter carries the zoom button for the first photo's position.
        PhotoItemView cell = (PhotoItemView) photos.getAdapter().getView(header, null, photos);
        cell.findViewById(R.id.photoItemZoomBtn).performClick();
        waitFor(() -> library.getViewType() == LibraryViewFragment.ViewType.PhotoZoomView);
        assertEquals(first, ((PhotoZoomFragment) picker.getFragmentManager().findFragmentById(R.id.PhotoZoomFragment)).getPhotoId());
        // Zooming replaced the grid; going back must restore the photo view before apply is
        // pressed.
        library.navigateBack();
        waitFor(() -> library.getViewType() == LibraryViewFragment.ViewType.PhotoView);

        // Apply comes after a pace so it is not swallowed by the click throttle that follows the
        // zoom click.
        pace();
        picker.findViewById(R.id.topToolBarApplyBtnContainer).performClick();
        Intent collage = shadowOf(app).getNextStartedActivity();
        assertEquals(CollageViewActivity.class.getName(), collage.getComponent().getClassName());
        // Two ids, one for each pick, travel to the collage screen.
        assertEquals(2, collage.getLongArrayExtra("LibraryPickerActivity_IDS").length);
    }

    /** The grid position of the first photo, after the intro header's cells; -1 while none is loaded. */
    private static int firstPhoto(PhotoView photos) {
        // Scans from the top, because the number of header cells is not fixed in the test.
        for (int i = 0; i < photos.getAdapter().getCount(); i++) {
            if (photos.getAdapter().getItem(i) instanceof PhotoItem) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the album with this id, or -1. */
    static int rowOf(ListAdapter adapter, long albumId) {
        // A null adapter gives -1 instead of an exception, so waitFor can poll before the list has
        // an adapter.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof AlbumItem && ((AlbumItem) adapter.getItem(i)).getAlbumId() == albumId) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the album with this name, or -1. */
    private static int rowOf(ListAdapter adapter, String name) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof AlbumItem && name.equals(((AlbumItem) item).getDisplayName())) {
                return i;
            }
        }
        return -1;
    }
}
