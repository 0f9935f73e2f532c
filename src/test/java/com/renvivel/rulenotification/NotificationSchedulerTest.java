/*
 * Tests the notification scheduler under Robolectric, with campaigns arriving either from a fetch
 * against a local AppApiServer or as JSON strings passed to addCampaign. The scheduler hands each
 * campaign it decides to show to the push handler installed in setUp, which records the campaign
 * ID in shown. Tests then assert on that list, on the scheduled alarm and on the two campaign
 * stores. setUp opens the allowed hours to the whole day, and tests that need a closed window
 * narrow it and reopen it themselves.
 */
package com.renvivel.rulenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pf.common.PfCommon;
import com.pf.common.push.PfPushManager;
import com.pf.common.push.PfPushProvider;
import com.pf.common.utility.NetRequest;

import apiserver.AppApiServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Writes campaign dates and parses the hours test's inputs with one pattern, in the default
     * time zone, so values round-trip to the second.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    /**
     * Synchronized, so adds from the handler and reads from the test are serialized whichever
     * thread each runs on.
     */
    private final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Only the fetch test sets this; tearDown stops it only when set.
     */
    private AppApiServer server;

    @Before
    public void setUp() {
        PfCommon.init(context, Collections.<String>emptyList());
        NotificationScheduler.init();
        // With the half-open rule shown in the last test, the range 0 to 24 admits every hour from
        // 0 to 23.
        NotificationScheduler.setAllowNotifyHours(0, 24);
        // The handler casts each message to NotificationCampaign and records its ID; returning
        // true reports it as handled.
        NotificationScheduler.setPushSender(new PfPushManager.PushHandler() {
            @Override
            public boolean handle(PfPushProvider provider, Context c, PfPushManager.PushMessage message) {
                shown.add(((NotificationCampaign) message).campaignID);
                return true;
            }
        });
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds one campaign with a single LocalDateTime rule at ruleTime and a Message action;
     * lastModified 7 is what the fetch test reads back.
     */
    private JSONObject campaign(String id, long ruleTime, long endTime) throws JSONException {
        return new JSONObject()
                .put("campaignID", id).put("campaignVersion", "1.0").put("lastModified", 7)
                .put("endDate", format.format(new Date(endTime)))
                .put("rules", new JSONArray().put(new JSONObject().put("ruleType", "LocalDateTime")
                        .put("localDateTime", format.format(new Date(ruleTime)))))
                .put("actions", new JSONArray().put(new JSONObject().put("actionType", "Message")
                        .put("message", new JSONObject().put("title", "Hello").put("body", "A new look"))));
    }

    @Test
    public void fetchedCampaignIsShownWhenItsAlarmFires() throws Exception {
        long now = System.currentTimeMillis();
        // Port 0 is passed here, and the real address is read back through getBaseUrl.
        server = new AppApiServer(0);
        // The rule falls 2 seconds ahead and the campaign ends 48 hours ahead, so it must be
        // scheduled rather than shown at once.
        server.addCampaign(campaign("c1", now + 2000L, now + 48 * 3600_000L));

        NotificationScheduler.fetchCampaigns(new NetRequest(server.getBaseUrl() + "/service/V2/getCampaigns"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The fetch completes asynchronously, so this polls up to 500 times, idling the main
        // looper and sleeping 10 ms each round, until an alarm appears.
        for (int i = 0; i < 500 && alarms.peekNextScheduledAlarm() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(7, NotificationScheduler.getLastModified());
        // The alarm is set but has not fired, so nothing may be shown yet.
        assertTrue(shown.isEmpty());

        // The rule's time comes: the alarm fires the scheduler's receiver.
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis() + 100));
        // The shadow AlarmManager never fires by itself; sending the alarm's PendingIntent plays
        // the firing, after the sleep above has let the rule time pass.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("c1"), shown);
    }

    @Test
    public void dueCampaignWaitsForTheAllowedHoursAndAnExpiredOneIsDropped() throws Exception {
        long now = System.currentTimeMillis();
        // Setting start and end to the same hour leaves an empty half-open range, so no hour is
        // allowed; at 14:xx, for example, the range is 15 to 15.
        int nextHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1;
        NotificationScheduler.setAllowNotifyHours(nextHour, nextHour);

        // The rule time was a minute ago and the end is a day ahead, so this campaign is due but
        // blocked by the closed hours.
        NotificationScheduler.addCampaign(campaign("due", now - 60_000L, now + 86400_000L).toString());
        // Its end passed a second ago, so it must never be shown.
        NotificationScheduler.addCampaign(campaign("expired", now - 60_000L, now - 1000L).toString());
        assertTrue(shown.isEmpty());

        NotificationScheduler.setAllowNotifyHours(0, 24);
        // Re-evaluating after reopening the hours shows only the due campaign.
        NotificationScheduler.invokeCampaigns(false);
        assertEquals(Collections.singletonList("due"), shown);
        // The shown campaign leaves the active store for the archive, and the expired one is no
        // longer in the active store either.
        assertTrue(new CampaignStore("NotificationRules").getAllCampaigns().isEmpty());
        assertTrue(new CampaignStore("NotificationRulesArchive").containsCampaign("due"));
    }

    @Test
    public void bootAndNetworkBroadcastsShowTheCampaignsThatWaitForThem() throws Exception {
        long now = System.currentTimeMillis();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile connection comes first, so the Wifi rule below cannot hold yet.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        // Due, but on wifi only: it waits, and the network receiver listens for wifi.
        JSONObject onWifi = campaign("wifi", now - 60_000L, now + 86400_000L);
        // A second rule requiring wifi, added to the due LocalDateTime rule.
        onWifi.getJSONArray("rules").put(new JSONObject().put("ruleType", "Wifi").put("status", "ON"));
        NotificationScheduler.addCampaign(onWifi.toString());
        assertTrue(shown.isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only this broadcast, sent after the active network switches to wifi, lets the waiting
        // campaign through once the looper is idled.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("wifi"), shown);

        // Due outside the allowed hours: it waits until the device starts again within them.
        int nextHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1;
        NotificationScheduler.setAllowNotifyHours(nextHour, nextHour);
        NotificationScheduler.addCampaign(campaign("boot", now - 60_000L, now + 86400_000L).toString());
        // Reopening the hours alone does not show the waiting campaign; the size check below
        // proves that it still waits.
        NotificationScheduler.setAllowNotifyHours(0, 24);
        assertEquals(1, shown.size());
        // The boot broadcast re-checks the waiting campaigns inside the now open hours.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("wifi", "boot"), shown);
    }

    @Test
    public void aTimeInTheDeadHoursMovesToTheNextAllowedHour() throws Exception {
        // Allowed hours are 8 up to but not including 22.
        NotificationScheduler.setAllowNotifyHours(8, 22);
        // 23:10 lies past the end, so it moves to 08:00 on the next day.
        assertEquals("2026/03/05 08:00:00", format.format(NotificationScheduler.adjustToAllowedHour(format.parse("2026/03/04 23:10:00"))));
        // 03:00 lies before the start, so it moves to 08:00 on the same day.
        assertEquals("2026/03/04 08:00:00", format.format(NotificationScheduler.adjustToAllowedHour(format.parse("2026/03/04 03:00:00"))));
        // 12:30 is inside the range and comes back unchanged.
        assertEquals("2026/03/04 12:30:00", format.format(NotificationScheduler.adjustToAllowedHour(format.parse("2026/03/04 12:30:00"))));
        // An hour equal to the end is outside: the range is half-open.
        assertEquals("2026/03/05 08:00:00", format.format(NotificationScheduler.adjustToAllowedHour(format.parse("2026/03/04 22:00:00"))));
    }
}
