/*
 * Checks that the launcher app-wall image type downloads a zip from the local API server, unpacks
 * its frame script and images, and loads them as an AnimationDrawable. The zip is built in memory
 * from a JSON script and two 8-by-8 PNGs. The image cache and the stored last-modified time are
 * reset first, so nothing from an earlier run is reused.
 */
package com.renvivel.ycf.cloudResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;

import com.renvivel.ycf.cache.CacheConfig;
import com.renvivel.ycf.cloudResult.script.Script;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;

import apiserver.AppApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CloudImageUtilsTest {

    @Test
    public void theLauncherAppWallImagesAndTheirFrameScriptAreDownloadedAndLoaded() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        // The script lists two frames, of 100 and 200 ms, drawn from a.png and b.png.
        server.putFile("ycf_launcher_app_wall_animation_an", zip(
                "{\"display_loop\":-1,\"display_script\":[{\"index\":0,\"duration\":100},{\"index\":1,\"duration\":200}],"
                        + "\"resources\":[\"a.png\",\"b.png\"]}"));
        CacheConfig.appWallImageCache.clear();
        CloudPreference.setLastModified(0L);

        // The app's network thread may still be retrying an earlier start's init, so allow a minute.
        ListenableFuture<Script> loaded = CloudImageUtils.ImageType.LAUNCHER_APP_WALL.download();
        // Up to 6000 rounds of idling the main looper and sleeping 10 ms, about a minute of real
        // time, after which get waits one more second.
        for (int i = 0; i < 6000 && !loaded.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Script script = loaded.get(1, TimeUnit.SECONDS);

        AnimationDrawable frames = (AnimationDrawable) script.getDrawable();
        assertEquals(2, frames.getNumberOfFrames());
        // Frame 1 takes its 200 ms from the script's second entry.
        assertEquals(200, frames.getDuration(1));
        assertTrue(CloudImageUtils.ImageType.LAUNCHER_APP_WALL.isDownloaded());
        // loadScript reads the downloaded files again and must give the same two frames.
        assertEquals(2, ((AnimationDrawable) CloudImageUtils.ImageType.LAUNCHER_APP_WALL.loadScript().getDrawable())
                .getNumberOfFrames());
    }

    /**
     * Writes gif_script.json first, then one PNG entry per resource name; try-with-resources
     * finishes the zip before its bytes are taken.
     */
    private static byte[] zip(String script) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("gif_script.json"));
            zip.write(script.getBytes(StandardCharsets.UTF_8));
            for (String name : new String[]{"a.png", "b.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
        }
        return bytes.toByteArray();
    }
}
