package com.renvivel.ycf.kernelctrl.networkmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;

import apiserver.AppApiServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * The API server replacement of the test JVM, and the test config that points the app at it.
 */
public final class ApiServerTestSupport {
    private static AppApiServer server;

    private ApiServerTestSupport() {
    }

    /**
     * Starts the shared server once and writes ycf_test.config (ApiServers) for the given servers,
     * or for the shared one when none are given.
     */
    public static synchronized AppApiServer server(AppApiServer... servers) throws IOException {
        if (server == null) {
            server = new AppApiServer(0);
        }
        StringBuilder urls = new StringBuilder(servers.length == 0 ? server.getBaseUrl() : "");
        for (AppApiServer s : servers) {
            urls.append(urls.length() > 0 ? "," : "").append(s.getBaseUrl());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestConfigHelper config = TestConfigHelper.getInstance();
        // Read first, as the settings screen does: a commit loads an existing file over values
        // staged before any read.
        config.getApiServers();
        config.setApiServers(urls.toString());
        config.commit();
        return server;
    }

    /** Waits for the future while running the main looper, where the task queues move on. */
    public static <T> T await(ListenableFuture<T> future) throws Exception {
        for (int i = 0; i < 3000 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!future.isDone()) {
            throw new TimeoutException();
        }
        return future.get();
    }
}
