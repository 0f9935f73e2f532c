/*
 * Adds a five-byte font to the shared test API server, asks FontCache to download it by name, and
 * checks that the cached file holds the same bytes. A NetworkManager is created before the
 * download, after ApiServerTestSupport.server has written the config that points the app at the
 * test server. The listener turns success, error or cancel into a SettableFuture, which await
 * resolves while idling the main looper; an error or a cancel makes await throw.
 */
package com.renvivel.ycf.kernelctrl.fontcache;

import static com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;

import apiserver.AppApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FontCacheTest {

    @Test
    public void missingFontIsDownloadedIntoTheFontsFolder() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        // Arbitrary content, compared byte for byte with the file that lands in the cache.
        byte[] font = {0, 1, 0, 0, 7};
        server.addFont(5, "georgia", font);
        new NetworkManager(RuntimeEnvironment.getApplication());
        FontCache cache = FontCache.getInstance();
        // Before the download the name must not be cached yet.
        assertFalse(cache.isCached("georgia"));

        final SettableFuture<Long> done = SettableFuture.create();
        // download must accept the request by returning true; the outcome itself arrives through
        // the listener.
        assertTrue(cache.download("georgia", new FontCache.FontListener() {
            @Override
            public void onCancel(long fontId) {
                done.setException(new Exception("cancelled"));
            }

            @Override
            public void onProgress(long fontId, ImmutableFraction progress) {
            }

            @Override
            public void onError(long fontId, TaskError error) {
                done.setException(new Exception(String.valueOf(error)));
            }

            @Override
            public void onSuccess(long fontId) {
                done.set(fontId);
            }
        }));
        await(done);

        assertTrue(cache.isCached("georgia"));
        FontCache.CachedFile file = cache.getCachedFile("georgia");
        // The cached file is found by joining getFileName onto the directory from getPath.
        assertArrayEquals(font, Files.readAllBytes(new File(file.getPath(), file.getFileName()).toPath()));
    }
}
