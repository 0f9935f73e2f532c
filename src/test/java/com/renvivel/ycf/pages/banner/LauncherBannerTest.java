/*
 * Serves two launcher banners from the test API server, starts LauncherActivity and steps the main
 * looper until BannerManager's listener has reported 1, 2 and 0 in a row. It then checks that the
 * second banner's image was written under the app's external files dir.
 */
package com.renvivel.ycf.pages.banner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.activity.LauncherActivity;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;

import apiserver.AppApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class LauncherBannerTest {

    @Test
    public void theLauncherBannerRotatesThroughTheBannersItsRequestBrings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, because the downloaded banner image is checked on
        // external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two banners of the launcher's ad unit on the app API server.
        AppApiServer server = ApiServerTestSupport.server();
        for (String id : new String[]{"a1", "a2"}) {
            // Each item's image field holds the URL that putFile returns for its small byte
            // payload.
            server.addAdUnitItem("youcamperfect-android-launcher-banner", new JSONObject().put("adUnitItemID", id)
                    .put("bannerImgURL_1080_766", server.putFile("banner_" + id + ".png", new byte[]{(byte) 0x89, 'P', 'N', 'G'})));
        }

        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Synchronized, because the loop reads the list while the listener appends to it.
        final List<Integer> shown = Collections.synchronizedList(new ArrayList<Integer>());
        BannerManager.getInstance().addListener(shown::add);
        // The built-in banner and the two downloaded ones take turns.
        for (int i = 0; i < 120 && Collections.indexOfSubList(shown, Arrays.asList(1, 2, 0)) < 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue(shown.toString(), Collections.indexOfSubList(shown, Arrays.asList(1, 2, 0)) >= 0);
        // The file is named after the item's adUnitItemID, here a2.
        assertTrue(new File(app.getExternalFilesDir(null), "banner_image/a2.png").isFile());
    }
}
