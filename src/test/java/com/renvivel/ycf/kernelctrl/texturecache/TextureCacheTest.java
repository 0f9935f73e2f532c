package com.renvivel.ycf.kernelctrl.texturecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.OverlayDownloadTask;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureCacheTest {
    @Test
    public void listsTheTexturesAndFindsTheOnesAlreadyDownloaded() throws Exception {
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

        assertTrue(cache.isCached("05_grunge_overlay.jpg"));
        assertFalse(cache.isCached("01_scratch_screen.jpg"));
        // Only the listed textures can be downloaded.
        assertFalse(cache.download((NetworkManager) null, "unknown.jpg"));
        assertFalse(cache.download((NetworkManager) null, null));
    }
}
