/*
 * Checks the texture cache singleton's fixed texture list, its name-to-id mapping, its cached test
 * and its download, all against files in the overlay folder named by
 * OverlayDownloadTask.getOverlayPath. A small file is planted for one texture so it counts as
 * cached, and another texture's bytes are served from a test API server. The test then waits,
 * idling the main looper, until the download lands in that folder with the same bytes.
 */
package com.renvivel.ycf.kernelctrl.texturecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.OverlayDownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import apiserver.AppApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextureCacheTest {
    @Test
    public void listsFindsAndDownloadsTextures() throws Exception {
        // A grunge texture already in the overlay folder, from an earlier download.
        File cached = new File(OverlayDownloadTask.getOverlayPath(
                new TextureCache.TextureRequest("05_grunge_overlay.jpg", ".jpg", null, null, 0)));
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[]{1, 2, 3});
        }

        TextureCache cache = TextureCache.getInstance();
        // Ids follow the list from 1000: two grunge textures come before this one.
        assertEquals(1002, cache.getTextureId("05_grunge_overlay.jpg"));
        assertEquals("05_grunge_overlay.jpg", cache.getTextureName(1002));
        assertEquals("10_lightleak_screen.jpg", cache.getTextureName(1041));
        assertNull(cache.getTextureName(1042));
        assertEquals(-1, cache.getTextureId("unknown.jpg"));

        // Three arbitrary bytes at the overlay path are enough for the texture to count as cached.
        assertTrue(cache.isCached("05_grunge_overlay.jpg"));
        assertFalse(cache.isCached("01_scratch_screen.jpg"));
        // Only the listed textures can be downloaded.
        assertFalse(cache.download((NetworkManager) null, "unknown.jpg"));
        assertFalse(cache.download((NetworkManager) null, null));

        // A listed texture is fetched by its stored name from the server into the overlay folder.
        AppApiServer server = ApiServerTestSupport.server();
        byte[] texture = {9, 8, 7, 6};
        // The server holds the texture under its stored name, which differs from the listed file
        // name.
        server.putFile("01_scratch_t_screen", texture);
        NetworkManager networkManager = new NetworkManager(RuntimeEnvironment.getApplication());
        // download returns true once started; the file appears later, so the loop polls for up to
        // 1000 rounds of 10 ms.
        assertTrue(cache.download(networkManager, "01_scratch_screen.jpg"));
        for (int i = 0; i < 1000 && !cache.isCached("01_scratch_screen.jpg"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(cache.isCached("01_scratch_screen.jpg"));
        File downloaded = new File(OverlayDownloadTask.getOverlayPath(
                new TextureCache.TextureRequest("01_scratch_screen.jpg", ".jpg", null, null, 0)));
        assertArrayEquals(texture, Files.readAllBytes(downloaded.toPath()));
    }
}
