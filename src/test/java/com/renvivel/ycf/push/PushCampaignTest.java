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

    /**
     * The push the app receives: a campaign from the app API, fetched by the deferred SDK start and
     * shown by the scheduler through the push handler that Globals.onCreate registered.
     */
    @Test
    public void aPushedCampaignShowsANotificationThatOpensItsBeautyCircleLink() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        server.addCampaign(new JSONObject().put("campaignVersion", "1.0").put("campaignID", "spring").put("lastModified", 5)
                .put("endDate", "2099/12/31 00:00").put("rules", new JSONArray())
                .put("actions", new JSONArray().put(new JSONObject().put("actionType", "Message").put("message",
                        new JSONObject().put("title", "New looks").put("body", "Try them").put("url", "ybc://post/123")))));
        // The whole day is allowed, so the test doesn't depend on the clock.
        NotificationScheduler.setAllowNotifyHours(0, 24);
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Globals.initSdks();

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        for (int i = 0; i < 6000 && shown.isEmpty(); i++) {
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
        assertEquals(5L, NotificationScheduler.getLastModified());
    }
}
