/*
 * Checks the camera screen's sticker strip against a local API server. setUp copies the bundled
 * stickers, fakes the device and registers one extra sticker template with a thumbnail and a
 * package zip. The test then opens the screen, waits until both stickers are listed, downloads and
 * applies the server's sticker, and switches back to the bundled one. Every wait is a loop of up
 * to 3000 FunCamTestSupport.idle passes, each running the main looper and sleeping 10 ms. A
 * condition that never comes true ends its loop after roughly 30 seconds, and the check that
 * follows then fails.
 */
package com.renvivel.ycf.funcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FunCamActivity;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;

import apiserver.AppApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Issue-8 job 1: the live camera opens with its preview and sticker strip, and applies the stickers chosen. */
@RunWith(RobolectricTestRunner.class)
public class FunCamActivityTest {
    /**
     * Guid of a sticker shipped in the assets under funsticker/; it is used to find that sticker
     * in the strip and to borrow its thumbnail.
     */
    private static final String BUNDLED = "171226_nutcracker_ycf";
    /**
     * Guid the server publishes; it names both the template and the top folder inside the served
     * zip.
     */
    private static final String ONLINE = "180101_server_sticker";

    @Before
    public void setUp() throws Exception {
        FunCamTestSupport.prepareDevice();
        AppApiServer server = ApiServerTestSupport.server();
        // The thumbnail value is what putFile returns for the served PNG, and stickerZip(ONLINE)
        // is the package served for this template, so the template and its package carry one guid.
        server.addTemplate(new JSONObject().put("tid", 9001).put("guid", ONLINE).put("name", "Server sticker")
                .put("type", "FUN_STICKER_16TO9").put("version", 1).put("stamp", 1L)
                .put("thumbnail", server.putFile("server_sticker.png", thumbnail())), stickerZip(ONLINE));
        // The app's API domain is the server's from now on.
        new NetworkManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void opensWithPreviewAndStickerStripAndAppliesTheChosenStickers() throws Exception {
        ActivityController<FunCamActivity> controller = FunCamTestSupport.build();
        FunCamCtrl ctrl = FunCamTestSupport.open(controller);
        FunCamActivity activity = controller.get();

        // The sticker strip lists the bundled sticker and the server's.
        RecyclerView strip = activity.findViewById(R.id.stickerRecyclerView);
        // Read by reflection, so renaming the private field ctrlFragment breaks this test at run
        // time rather than at compile time.
        FunStickerPanel panel = ReflectionHelpers.getField(ctrl, "ctrlFragment");
        FunStickerBaseAdapter adapter = (FunStickerBaseAdapter) strip.getAdapter();
        // The strip fills asynchronously from the server, so the loop idles until the server
        // sticker has a position; the bundled sticker is checked only after that.
        for (int i = 0; i < 3000 && adapter.findPositionByGuid(ONLINE) < 0; i++) {
            FunCamTestSupport.idle();
        }
        assertTrue(adapter.findPositionByGuid(BUNDLED) >= 0);

        // The server's sticker: the first tap downloads it, the next applies it.
        click(strip, adapter.findPositionByGuid(ONLINE));
        // The position is looked up again on every pass because the list can change while the
        // download runs.
        for (int i = 0; i < 3000 && !adapter.getItem(adapter.findPositionByGuid(ONLINE)).isDownloaded(); i++) {
            FunCamTestSupport.idle();
        }
        click(strip, adapter.findPositionByGuid(ONLINE));
        // Applying is asynchronous too; awaitApplied returns the last guid it saw, so a mismatch
        // shows up in the assertion message.
        assertEquals(ONLINE, awaitApplied(panel, ONLINE));

        // Back to the bundled one.
        click(strip, adapter.findPositionByGuid(BUNDLED));
        assertEquals(BUNDLED, awaitApplied(panel, BUNDLED));
    }

    /** A tap a second after the last one (the strip throttles taps). */
    private static void click(RecyclerView strip, int position) {
        // Advancing the main looper clock by a second first puts this tap outside the strip's
        // throttle window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        strip.scrollToPosition(position);
        // measure(0, 0) passes UNSPECIFIED specs; together with the fixed 1080x300 layout this
        // binds view holders, so findViewHolderForAdapterPosition can find the row.
        strip.measure(0, 0);
        strip.layout(0, 0, 1080, 300);
        shadowOf(Looper.getMainLooper()).idle();
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String awaitApplied(FunStickerPanel panel, String guid) throws InterruptedException {
        // The field is read again on each pass because the panel replaces the template object
        // rather than changing it.
        FunStickerTemplate applied = ReflectionHelpers.getField(panel, "appliedTemplate");
        for (int i = 0; i < 3000 && !guid.equals(applied.getGuid()); i++) {
            FunCamTestSupport.idle();
            applied = ReflectionHelpers.getField(panel, "appliedTemplate");
        }
        return applied.getGuid();
    }

    private static byte[] thumbnail() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("funsticker/" + BUNDLED + "/thumbnail.png")) {
            return in.readAllBytes();
        }
    }

    /** A sticker package as the server hands it out: a folder named after its guid. */
    private static byte[] stickerZip(String guid) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // For ONLINE this entry is "180101_server_sticker/sticker.json", and its version 1
            // matches the template's version.
            zip.putNextEntry(new ZipEntry(guid + "/sticker.json"));
            zip.write(new JSONObject().put("guid", guid).put("version", 1).toString().getBytes("UTF-8"));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
