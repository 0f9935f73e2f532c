package com.renvivel.rulenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pf.common.PfCommon;
import com.pf.common.push.PfPushManager;
import com.pf.common.push.PfPushProvider;
import com.pf.common.utility.NetRequest;

import apiserver.AppApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
    private AppApiServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void fetchedCampaignIsShownWhenItsAlarmFires() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PfCommon.init(context, Collections.<String>emptyList());
        final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
        NotificationScheduler.init();
        NotificationScheduler.setAllowNotifyHours(0, 24);
        NotificationScheduler.setPushSender(new PfPushManager.PushHandler() {
            @Override
            public boolean handle(PfPushProvider provider, Context c, PfPushManager.PushMessage message) {
                shown.add(((NotificationCampaign) message).campaignID);
                return true;
            }
        });

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        server = new AppApiServer(0);
        server.addCampaign(new JSONObject()
                .put("campaignID", "c1").put("campaignVersion", "1.0").put("lastModified", 7)
                .put("endDate", format.format(new Date(now + 48 * 3600_000L)))
                .put("rules", new JSONArray().put(new JSONObject().put("ruleType", "LocalDateTime")
                        .put("localDateTime", format.format(new Date(now + 2000L)))))
                .put("actions", new JSONArray().put(new JSONObject().put("actionType", "Message")
                        .put("message", new JSONObject().put("title", "Hello").put("body", "A new look")))));

        NotificationScheduler.fetchCampaigns(new NetRequest(server.getBaseUrl() + "/service/V2/getCampaigns"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 500 && alarms.peekNextScheduledAlarm() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(7, NotificationScheduler.getLastModified());
        assertTrue(shown.isEmpty());

        // The rule's time comes: the alarm fires the scheduler's receiver.
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis() + 100));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("c1"), shown);
    }
}
