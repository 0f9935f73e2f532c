/*
 * Checks the saved-stickers screen. setUp points the app at a local API server, copies the bundled
 * stickers, and plants a downloaded sticker both on disk and as a row in the sticker database. The
 * test opens the screen once and chooses the downloaded sticker, which starts the camera on that
 * guid and finishes the chooser. It opens the screen a second time and deletes the sticker, which
 * removes its folder; on back, the camera starts with that guid among the deleted stickers. Lists
 * fill asynchronously, so positions come from awaitPosition, and taps go through holderAt, which
 * lays the list out so the row's holder exists.
 */
package com.renvivel.ycf.funcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FunCamActivity;
import com.renvivel.ycf.activity.MyFunFiltersActivity;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerDao;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerInfo;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;

import apiserver.AppApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 6: my fun filters lists the saved stickers (a downloaded one beside the bundled one); one chosen opens the
 * camera on it, one deleted is handed back to the camera as deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class MyFunFiltersActivityTest {
    /**
     * Guid of the planted sticker; it names both nested folders and the database row.
     */
    private static final String DOWNLOADED = "dl_hat";
    private static final String BUNDLED = "171226_nutcracker_ycf";

    private Application app;
    private AppApiServer api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Port 0 lets the server take any free port; the config then receives whatever base URL
        // the server ends up with.
        api = new AppApiServer(0);
        TestConfigHelper.getInstance().setApiServers(api.getBaseUrl());
        TestConfigHelper.getInstance().commit();
        // What the first start's splash does: the bundled stickers copied from the assets.
        assertTrue(FunStickerTemplate.copyToExternalStorage(1));
        // A sticker downloaded before: unpacked where the download puts it, and known to the sticker database.
        File dir = new File(FunStickerTemplate.getDownloadRoot(), DOWNLOADED + "/" + DOWNLOADED);
        // mkdirs returns false when the folder is already there, so this assertion also requires
        // that the download root starts without this sticker.
        assertTrue(dir.mkdirs());
        try (OutputStream out = new FileOutputStream(new File(dir, FunStickerTemplate.DESCRIPTION_FILE))) {
            // The description is written by hand, with its guid matching the folder names and the
            // database row.
            out.write(("{\"guid\":\"" + DOWNLOADED + "\",\"version\":1,\"maxFaces\":1,\"faceStickers\":1,"
                    + "\"sceneStickers\":0,\"looks\":[],\"actionHints\":[],\"actionHintImage\":\"NONE\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "thumbnail.png"))) {
            // An 8x8 blank bitmap, saved as PNG, serves as the sticker's thumbnail file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The row's folder is the inner directory that holds the description and thumbnail.
        FunStickerDao.getInstance().insert(FunStickerInfo.builder().setGuid(DOWNLOADED).setVersion(1)
                .setSource(FunStickerInfo.Source.IN_PLACE_DOWNLOAD).setFolder(dir.getPath())
                .setCategories(Collections.<String>emptySet()).build());
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees its port.
        api.stop();
    }

    @Test
    public void listsSavedStickersOpensTheChosenOneAndReportsTheDeletedOne() throws Exception {
        MyFunFiltersActivity chooser = Robolectric.buildActivity(MyFunFiltersActivity.class,
                new Intent(app, MyFunFiltersActivity.class)).setup().get();
        RecyclerView list = chooser.findViewById(R.id.stickerRecyclerView);
        MyFunFiltersAdapter adapter = (MyFunFiltersAdapter) list.getAdapter();
        int downloaded = awaitPosition(adapter, DOWNLOADED);
        assertTrue(names(adapter).contains(BUNDLED));
        // The downloaded sticker must be deletable before the delete flow is tried on it.
        assertTrue(adapter.isItemDeletable(downloaded));

        holderAt(list, downloaded).itemView.performClick();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(FunCamActivity.class.getName(), camera.getComponent().getClassName());
        // Parsed with FunCamParams.Builder, so the guid is checked as that params class resolves
        // it, not as a raw extra.
        assertEquals(DOWNLOADED, new FunCamParams.Builder(camera).build().getResolvedGuid());
        assertTrue(chooser.isFinishing());

        // A second, fresh instance is used for deleting, since the first one finished after the
        // choice.
        MyFunFiltersActivity editor = Robolectric.buildActivity(MyFunFiltersActivity.class,
                new Intent(app, MyFunFiltersActivity.class)).setup().get();
        list = editor.findViewById(R.id.stickerRecyclerView);
        adapter = (MyFunFiltersAdapter) list.getAdapter();
        downloaded = awaitPosition(adapter, DOWNLOADED);
        // Listed exactly once, although the sticker exists both as a folder on disk and as a
        // database row.
        assertEquals(1, Collections.frequency(names(adapter), DOWNLOADED));
        // The click throttle is the app's: the next click passes once its window is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // deleteBtn switches the screen into deleting; each tap is preceded by a second of looper
        // time for the click throttle.
        editor.findViewById(R.id.deleteBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The row's own delete button, looked up inside its item view.
        holderAt(list, downloaded).itemView.findViewById(R.id.deleteButton).performClick();
        idle();
        // The outer folder, parent of the one holding the files, must be gone, so deleting removes
        // the whole guid folder.
        assertFalse(new File(FunStickerTemplate.getDownloadRoot(), DOWNLOADED).exists());

        // Back starts the camera again, carrying the guids that were deleted.
        editor.onBackPressed();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(FunCamActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(new FunCamParams.Builder(back).build().getDeletedStickers().contains(DOWNLOADED));
    }

    /**
     * Runs only the tasks already due; unlike idleFor, it does not advance the looper clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(MyFunFiltersAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItemName(i));
        }
        return names;
    }

    /**
     * Up to 500 passes with 10 ms sleeps; the failure message lists the names present at that
     * moment.
     */
    private static int awaitPosition(MyFunFiltersAdapter adapter, String guid) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            int position = names(adapter).indexOf(guid);
            if (position >= 0) {
                return position;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not listed: " + guid + " in " + names(adapter));
    }

    private static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        list.measure(0, 0);
        // A full 1080x1920 layout binds the rows so that a listed position gets a holder; the
        // assertion catches one that was not bound.
        list.layout(0, 0, 1080, 1920);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder;
    }
}
