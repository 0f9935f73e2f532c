/*
 * Sets up three templates on the test API server: a collage with a one-entry zip in category
 * Travel, a collage with no zip in Party, and a frame with a zip in Wood. It then opens the
 * collage and frame stores from ExtrasActivity's tiles, downloads each store's first cell and taps
 * it. The store page is an adapter view whose cells exist only after layout, so shown measures and
 * lays it out at phone size before walking it. stateOf and texts read the page through shown.
 * waitFor polls the main looper against a 20 s wall-clock deadline.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.pages.moreview.DownloadGridItem;
import com.renvivel.ycf.pages.moreview.DownloadItemTag;
import com.renvivel.ycf.utility.ViewName;

import apiserver.AppApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The collage and frame stores of Extras, from their tiles, on the categories the app API server builds from its templates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class ExtraDownloadCategoryActivityTest {
    /**
     * The loop stops as soon as the condition holds or 20000 ms of real time have passed; the
     * closing assertion turns a timeout into a test failure.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, condition.call());
    }

    /** The views of a class below a view of the store's page, laid out on a phone's screen. */
    private static <T extends View> List<T> shown(View page, Class<T> type, List<T> found) {
        // Layout runs only while nothing has been found yet, at exactly 1080 × 1920, so the
        // adapter views have created their cells before the walk reads them.
        if (found.isEmpty()) {
            page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            page.layout(0, 0, 1080, 1920);
        }
        // Depth-first: a view is added before its children, so get(0) is the first matching view
        // in view-tree order.
        if (type.isInstance(page)) {
            found.add(type.cast(page));
        }
        for (int i = 0; page instanceof ViewGroup && i < ((ViewGroup) page).getChildCount(); i++) {
            shown(((ViewGroup) page).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Builds an in-memory zip with a single UTF-8 entry, the form in which the server hands out a
     * template's files.
     */
    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content.getBytes("UTF-8"));
        }
        return zip.toByteArray();
    }

    /** Opens the store of one tile of Extras, downloads its first template and taps it, as a user does. */
    private static View download(Application app, int tile) throws Exception {
        // A fresh ExtrasActivity each call; the tile's click starts the category store, whose
        // intent is taken from the application's started activities.
        ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class, new Intent(app, ExtrasActivity.class)).setup().get();
        extras.findViewById(tile).performClick();
        final View page = Robolectric.buildActivity(ExtraDownloadCategoryActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get().findViewById(R.id.extraExpandableGridView);
        waitFor(() -> stateOf(page) == DownloadGridItem.DownloadState.CanDownload);
        shown(page, DownloadGridItem.class, new ArrayList<>()).get(0).findViewById(R.id.downloadBtn).performClick();
        waitFor(() -> stateOf(page) == DownloadGridItem.DownloadState.Downloaded);
        // Tapping a downloaded thumbnail starts the next screen; the caller reads that intent from
        // the application afterwards.
        shown(page, DownloadGridItem.class, new ArrayList<>()).get(0).findViewById(R.id.downloadThumbnail).performClick();
        return page;
    }

    private static List<String> texts(View page) {
        List<String> texts = new ArrayList<>();
        for (TextView text : shown(page, TextView.class, new ArrayList<>())) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The state of the first template cell the page shows, or null before it shows one. */
    private static DownloadGridItem.DownloadState stateOf(View page) {
        // Cells are collected again on each call because the page's views change as the list loads
        // and downloads.
        List<DownloadGridItem> cells = shown(page, DownloadGridItem.class, new ArrayList<>());
        return cells.isEmpty() ? null : ((DownloadItemTag) cells.get(0).getTag()).getState();
    }

    @Test
    public void collageAndFrameStoresOfExtrasListTheServersCategoriesAndTheirTemplatesDownload() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        String thumbnail = server.putFile("store.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Both frameNum and the zip's sourceAmount are 3 for this collage, and the picker is later
        // expected to ask for 3 photos.
        server.addTemplate(new JSONObject().put("tid", 8201).put("type", "COLLAGES").put("stamp", 5).put("collagetype", "MODERN")
                .put("frameNum", 3).put("categoryId", 77).put("categoryName", "Travel").put("thumbnail", thumbnail),
                zip("c8201/collage_modern.json", "{\"version\":1.0,\"sourceAmount\":3}\n"));
        // A null zip gives this template no file, so its category only has to be listed.
        server.addTemplate(new JSONObject().put("tid", 8202).put("type", "COLLAGES").put("stamp", 6).put("collagetype", "MODERN")
                .put("frameNum", 2).put("categoryId", 78).put("categoryName", "Party").put("thumbnail", thumbnail), null);
        server.addTemplate(new JSONObject().put("tid", 8301).put("type", "FRAMES").put("stamp", 7).put("categoryId", 79)
                .put("categoryName", "Wood").put("thumbnail", thumbnail), zip("f8301/frame.json", "{\"version\":1.0}\n"));
        Application app = RuntimeEnvironment.getApplication();
        // Built after the templates are added, so the stores read this server's catalog.
        new NetworkManager(app);

        // The collage store lists each category under the name the server gives it.
        final View collages = download(app, R.id.extrasCollageItem);
        // Both category names given by the server must show on the page, not only the one whose
        // template was downloaded.
        waitFor(() -> texts(collages).containsAll(Arrays.asList("Travel", "Party")));
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), picker.getComponent().getClassName());
        LibraryPickerActivity.State state = (LibraryPickerActivity.State) picker.getSerializableExtra("LibraryPickerActivity_STATE");
        // The downloaded collage takes three photos: the picker is asked for three, on the way to the collage.
        assertEquals(ViewName.collageView, state.getDestView());
        assertEquals(3, state.getMin());

        // The frame store follows the same path and only has to open the picker after its
        // download.
        download(app, R.id.extrasFrameItem);
        assertEquals(LibraryPickerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
