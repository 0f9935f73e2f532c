package com.renvivel.ycf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.renvivel.rulenotification.CampaignStore;
import com.renvivel.rulenotification.NotificationScheduler;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;

import apiserver.AppApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class PushCampaignTest {

    private static JSONObject campaign(String id, long lastModified, String title, String url) throws Exception {
        return new JSONObject().put("campaignVersion", "1.0").put("campaignID", id).put("lastModified", lastModified)
                .put("endDate", "2099/12/31 00:00").put("rules", new JSONArray())
                .put("actions", new JSONArray().put(new JSONObject().put("actionType", "Message").put("message",
                        new JSONObject().put("title", title).put("body", "Try them").put("url", url))));
    }

    /**
     * The push the app receives: a campaign from the app API, fetched by the deferred SDK start and
     * shown by the scheduler through the push handler that Globals.onCreate registered. The app asks
     * only for campaigns newer than its last fetch: an older one the server still lists is not shown.
     */
    @Test
    public void aPushedCampaignShowsANotificationThatOpensItsBeautyCircleLink() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        server.addCampaign(campaign("winter", 4, "Old looks", "ybc://post/122"));
        server.addCampaign(campaign("spring", 6, "New looks", "ybc://post/123"));
        // An earlier run's fetch got campaigns up to lastModified 5.
        NotificationScheduler.setLastModified(5);
        // The whole day is allowed, so the test doesn't depend on the clock.
        NotificationScheduler.setAllowNotifyHours(0, 24);
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Globals.initSdks();

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Until a notification shows and no fetched campaign waits to be shown.
        for (int i = 0; i < 6000 && (shown.isEmpty() || !new CampaignStore("NotificationRules").getAllCampaigns().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            shown = shadowOf(manager).getAllNotifications();
        }
        assertEquals(1, shown.size());
        assertEquals("New looks", shadowOf(shown.get(0)).getContentTitle().toString());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(DeepLinkActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.parse("ybc://post/123"), open.getData());
        assertTrue(open.getBooleanExtra("PushNotification", false));
        assertEquals(6L, NotificationScheduler.getLastModified());
    }
}
