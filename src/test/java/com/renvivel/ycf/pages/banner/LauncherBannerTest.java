package com.renvivel.ycf.pages.banner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.activity.LauncherActivity;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.widgetpool.about.BuildInfo;

import org.json.JSONArray;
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
    public void theLauncherBannerRotatesThroughTheStoredBanners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceHelper.setString("KEY_APP_VERSION_SPLASH_INIT_DONE", BuildInfo.getVersionName());
        // Two banners of an earlier ad-unit answer, already downloaded; the ad stand-in brings none.
        File folder = new File(app.getExternalFilesDir(null), "banner_image");
        folder.mkdirs();
        JSONArray items = new JSONArray();
        for (String id : new String[]{"a1", "a2"}) {
            new File(folder, id + ".png").createNewFile();
            items.put(new JSONObject().put("adUnitItemID", id).put("bannerImgURL_1080_766", "http://127.0.0.1/" + id + ".png"));
        }
        PreferenceHelper.setBannerImageResult(new JSONObject().put("status", "OK")
                .put("result", new JSONArray().put(new JSONObject().put("adUnitItems", items))).toString());

        Robolectric.buildActivity(LauncherActivity.class).setup();
        final List<Integer> shown = Collections.synchronizedList(new ArrayList<Integer>());
        BannerManager.getInstance().addListener(shown::add);
        // The built-in banner and the two stored ones take turns.
        for (int i = 0; i < 120 && Collections.indexOfSubList(shown, Arrays.asList(1, 2, 0)) < 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue(shown.toString(), Collections.indexOfSubList(shown, Arrays.asList(1, 2, 0)) >= 0);
    }
}
