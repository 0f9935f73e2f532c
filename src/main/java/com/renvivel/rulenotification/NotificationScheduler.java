/*
 * Schedules rule-based local notifications from campaigns held in two stores: pending rules and an
 * archive of those already shown. Each add, update or change to an environment setting runs
 * invokeCampaigns, which shows eligible campaigns inside the allowed hours, archives them, and
 * drops expired ones. It then calls scheduleAlarms, which cancels earlier alarms, sets one wake-up
 * alarm at the earliest due time, and registers network flags for campaigns already due.
 * Environment settings such as the last-use stamp, the disable switch and the allowed hours live
 * in their own preference file. A shared lock serialises invocation and scheduling. init must run
 * before campaigns can be added or invoked.
 */
package com.renvivel.rulenotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.push.PfPushManager;
import com.pf.common.push.PfPushProviders;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NamedPreferences;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationScheduler
{
    /**
     * Guards both stores and pendingAlarms; Java monitors are reentrant, so scheduleAlarms and
     * cancelAlarms can take it again while invokeCampaigns holds it.
     */
    private static final Object lock = new Object();
    /**
     * Lets the system deliver the alarm up to five minutes after the requested time.
     */
    private static final long ALARM_WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private static CampaignStore rulesStore;
    private static CampaignStore archiveStore;

    /**
     * Remembers every alarm set, so cancelAlarms can cancel them before a new schedule is made.
     */
    private static final Collection<PendingIntent> pendingAlarms = new HashSet<>();
    private static final NamedPreferences environmentStore = new NamedPreferences(PfCommon.getContext(), "NotificationEnvironment");

    /**
     * Until this is set, showCampaign never shows anything, so campaigns stay pending until they
     * expire.
     */
    private static PfPushManager.PushHandler pushSender;

    public static void init()
    {
        rulesStore = new CampaignStore("NotificationRules");
        archiveStore = new CampaignStore("NotificationRulesArchive");

        Log.debug("Rooster", "Invoke Notification from init");
        invokeCampaigns(true);
    }

    public static void setPushSender(PfPushManager.PushHandler pushSender)
    {
        NotificationScheduler.pushSender = pushSender;
    }

    /**
     * Re-evaluates campaigns only when the stamp actually changes, which avoids repeated work when
     * the same value is set again.
     */
    public static void setLastUseStamp(long timestamp)
    {
        if (getLastUseStamp() != timestamp)
        {
            environmentStore.putLong("RULE_PARAM_APP_LAST_USE_STAMP", timestamp);
            Log.debug("Rooster", "Invoke Notification from setLastUseStamp (" + DateUtils.formatDateTime(new Date(timestamp)) + ")");
            invokeCampaigns(true);
        }
    }

    public static long getLastUseStamp()
    {
        return environmentStore.getLong("RULE_PARAM_APP_LAST_USE_STAMP", 0);
    }

    /**
     * Turning this on stops campaigns from being shown, but expired campaigns are still removed
     * and alarms are still rescheduled.
     */
    public static void setDisableNotification(boolean disabled)
    {
        Log.debug("Rooster", "Set DisableNotification (" + disabled + ")");
        if (isNotificationDisabled() != disabled)
        {
            environmentStore.putBoolean("RULE_PARAM_APP_DISABLE_NOTIFICATION", disabled);
            invokeCampaigns(true);
        }
    }

    public static boolean isNotificationDisabled()
    {
        return environmentStore.getBoolean("RULE_PARAM_APP_DISABLE_NOTIFICATION", false);
    }

    /**
     * Out-of-range or reversed values are ignored without notice. For example, (9, 21) is stored,
     * while (22, 8) leaves the old values in place. This does not reschedule alarms; the new hours
     * take effect at the next invocation.
     */
    public static void setAllowNotifyHours(int startHour, int endHour)
    {
        if (startHour >= 0 && startHour <= 24 && endHour >= 0 && endHour <= 24 && startHour <= endHour)
        {
            Log.debug("Rooster", "Set Allow Notify Hour (" + startHour + "-" + endHour + ")");
            environmentStore.putInt("RULE_PARAM_ALLOW_NOTIFY_START_HOUR", startHour);
            environmentStore.putInt("RULE_PARAM_ALLOW_NOTIFY_END_HOUR", endHour);
        }
    }

    public static int getAllowNotifyStartHour()
    {
        return environmentStore.getInt("RULE_PARAM_ALLOW_NOTIFY_START_HOUR", 8);
    }

    public static int getAllowNotifyEndHour()
    {
        return environmentStore.getInt("RULE_PARAM_ALLOW_NOTIFY_END_HOUR", 22);
    }

    public static void setLastModified(long lastModified)
    {
        environmentStore.putLong("LAST_MODIFIED", lastModified);
    }

    public static long getLastModified()
    {
        return environmentStore.getLong("LAST_MODIFIED", 0);
    }

    /**
     * Keeps the highest lastModified seen so far, so an older campaign never moves the mark
     * backwards.
     */
    public static void updateLastModified(NotificationCampaign campaign)
    {
        if (campaign.lastModified > getLastModified())
            setLastModified(campaign.lastModified);
    }

    /**
     * Returns false when init has not run, the JSON gives no campaign or ID, or the campaign is
     * already archived, so a shown campaign is never queued again. An invalid campaign removes any
     * pending copy under its ID, and it still advances lastModified.
     */
    public static boolean addCampaign(String jsonString)
    {
        if (rulesStore == null)
            return false;

        final NotificationCampaign campaign = Model.modelFromJsonString(NotificationCampaign.class, jsonString);
        if (campaign == null || TextUtils.isEmpty(campaign.campaignID))
            return false;

        String logText = "Add Campaign: " + campaign.describe();
        ToastUtils.showDebugText(logText);
        Log.debug("Rooster", logText);

        if (archiveStore.containsCampaign(campaign.campaignID))
        {
            Log.debug("Rooster", "Ignore displayed campaign: " + campaign.campaignID);
            return false;
        }

        if (campaign.isValid())
            rulesStore.addCampaign(campaign);
        else if (!TextUtils.isEmpty(campaign.campaignID))
            rulesStore.removeCampaign(campaign.campaignID);

        updateLastModified(campaign);

        Log.debug("Rooster", "Invoke Notification from addNotificationCampaign");
        invokeCampaigns(true);
        return true;
    }

    /**
     * The range is half-open. With the defaults of 8 and 22, 21:59 is allowed and 22:00 is not. If
     * start equals end, no hour is allowed.
     */
    static boolean isInAllowedHour(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Prevent to send at dead hours
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return (hour >= getAllowNotifyStartHour() && hour < getAllowNotifyEndHour());
    }

    /**
     * Leaves dates that are already inside the allowed hours unchanged. With the defaults, 23:10
     * moves to 08:00 the next day and 06:30 moves to 08:00 the same day.
     */
    static Date adjustToAllowedHour(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= getAllowNotifyEndHour())
            date = DateUtils.withDayAndHour(date, 1, getAllowNotifyStartHour()); // Allow Notify Start Hour in next day
        else if (hour < getAllowNotifyStartHour())
            date = DateUtils.withDayAndHour(date, 0, getAllowNotifyStartHour()); // Allow Notify Start Hour in current day

        return date;
    }

    /**
     * Outside the allowed hours no campaign is shown, but expired ones are still purged. A shown
     * campaign moves from the rules store into the archive. When force is false, alarms are
     * rescheduled only if some campaign was shown or removed.
     */
    static void invokeCampaigns(boolean force)
    {
        synchronized (lock)
        {
            if (rulesStore == null)
                return;

            Collection<NotificationCampaign> campaigns = rulesStore.getAllCampaigns();
            int invoked = 0;
            int expired = 0;
            Date now = new Date(System.currentTimeMillis());

            boolean isInAllowed = isInAllowedHour(now);
            if (!isInAllowed)
                Log.debug("Rooster", "Invoked Result: Not in Allow Hour(" + getAllowNotifyStartHour() + "-" + getAllowNotifyEndHour() + "), Now(" + DateUtils.formatLegacy(now) + ")");

            for (NotificationCampaign campaign : campaigns)
            {
                boolean isShown = isInAllowed && showCampaign(campaign);

                if (isShown)
                {
                    rulesStore.removeCampaign(campaign.campaignID);
                    archiveStore.addCampaign(campaign);
                    invoked++;
                }
                else if (campaign.isExpired())
                {
                    rulesStore.removeCampaign(campaign.campaignID);
                    expired++;
                }
            }

            if (force || invoked > 0 || expired > 0)
                scheduleAlarms();

            Log.debug("Rooster", "Invoked Result: total(" + campaigns.size() + "), invoked(" + invoked + "), expired(" + expired + "), force(" + String.valueOf(force) + ")");
        }
    }

    /**
     * Requires notifications to be enabled, the campaign to pass its eligibility check, and a push
     * sender to be set. Returning true is what makes invokeCampaigns archive the campaign.
     */
    private static boolean showCampaign(NotificationCampaign campaign)
    {
        if (isNotificationDisabled())
            return false;

        if (campaign != null && campaign.checkEligibility() && pushSender != null)
        {
            Log.debug("Rooster", "Show Campaign: " + campaign.describe());
            pushSender.handle(PfPushProviders.RuleBased, PfCommon.getContext(), campaign);
            return true;
        }
        else
            return false;
    }

    /**
     * Returns the earliest trigger among campaigns that are not expired and have a latest rule
     * date. A future date competes as it is. A date already passed counts as now, but only while
     * now is inside the allowed hours; otherwise that campaign keeps the earlier result. For
     * example, at 10:00 a campaign due at 09:00 gives 10:00, which beats another due at 15:00. At
     * 23:00 the same campaign adds nothing, and the result is null unless a future date exists.
     */
    static Date findNextAlarmTime(Collection<NotificationCampaign> campaigns, long currentTime)
    {
        Date nextAlarmTime = null;
        Date now = new Date(currentTime);

        for (NotificationCampaign campaign : campaigns)
        {
            Date ld = campaign.getLatestRuleDate();

            if (campaign.isExpired() || ld == null)
                continue;

            if (ld.getTime() > currentTime)
            {
                // "Not after" means the stored time is earlier or equal, so the smaller of the two
                // is kept.
                if (nextAlarmTime != null && !nextAlarmTime.after(ld))
                    ld = nextAlarmTime;
            }
            else if (isInAllowedHour(now))
            {
                // NOTE: Add hidden rule to prevent to send at dead hours.
                ld = adjustToAllowedHour(now);
                if (nextAlarmTime != null && !nextAlarmTime.after(ld))
                    ld = nextAlarmTime;
            }
            else
            {
                // Keeps the running minimum unchanged, which may still be null.
                ld = nextAlarmTime;

            }

            nextAlarmTime = ld;
        }

        return nextAlarmTime;
    }

    /**
     * ORs the network flags of every campaign that is not expired and has either no latest rule
     * date or one already in the past.
     */
    static int collectPendingFlags(Collection<NotificationCampaign> campaigns, long currentTime)
    {
        int flags = 0;
        for (NotificationCampaign campaign : campaigns)
        {
            Date ld = campaign.getLatestRuleDate();
            if (!campaign.isExpired() && (ld == null || ld.getTime() < currentTime))
                flags |= campaign.getNetworkFlags();
        }

        return flags;
    }

    /**
     * Cancelling first means at most one alarm set by this class is tracked at a time. It also
     * clears the network flags before they are recomputed from the current campaigns.
     */
    public static void scheduleAlarms()
    {
        if (rulesStore == null)
            return;

        synchronized (lock)
        {
            cancelAlarms();

            Collection<NotificationCampaign> campaigns = rulesStore.getAllCampaigns();
            long currentTime = System.currentTimeMillis();

            Log.debug("Rooster", String.format("Setup Alarm, Now(%s)", DateUtils.formatDateTime(new Date(currentTime))));

            Date nextAlarmTime = findNextAlarmTime(campaigns, currentTime);
            if (nextAlarmTime != null)
            {
                final Context context = PfCommon.getContext();
                // The extra is the marker that isRuledNotificationIntent checks when the broadcast
                // arrives.
                Intent intent = new Intent(context, NotificationAlarmReceiver.class)
                        .putExtra("INTENT_EXTRA_RULED_NOTIFICATION", "Rooster");

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 1207959554);
                setAlarm(AlarmManager.RTC_WAKEUP, nextAlarmTime.getTime(), pendingIntent);
                Log.debug("Rooster", "   - Setup Time Alarm = (" + DateUtils.formatDateTime(nextAlarmTime) + ")");
            }
            else
                Log.debug("Rooster", "   - Setup Time Alarm = No Time Alarm");

            int flags = collectPendingFlags(campaigns, currentTime);
            NotificationNetworkReceiver.setListenFlags(flags);
            Log.debug("Rooster", String.format("   - Setup Network Alarm = (0x%08x): %s", flags, NotificationNetworkReceiver.describeFlags(flags)));

            Log.debug("Rooster", "Setup Alarm, Done");
        }
    }

    /**
     * On KitKat and later a windowed alarm is used. If that throws, the error is only logged and
     * the intent is not tracked.
     */
    private static void setAlarm(int type, long triggerAtMillis, PendingIntent operation)
    {
        AlarmManager am = (AlarmManager)PfCommon.getContext().getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
                am.setWindow(type, triggerAtMillis, ALARM_WINDOW_MILLIS, operation);
                pendingAlarms.add(operation);
            }
            catch (Throwable e)
            {
                Log.error("Rooster", e);
            }
        }
        else
        {
            am.set(type, triggerAtMillis, operation);
            pendingAlarms.add(operation);
        }
    }

    /**
     * Also resets the network receiver's flags to 0, so no campaign waits on a network change
     * until the flags are set again.
     */
    private static void cancelAlarms()
    {
        synchronized (lock)
        {
            AlarmManager am = (AlarmManager)PfCommon.getContext().getSystemService(Context.ALARM_SERVICE);
            for (PendingIntent operation : pendingAlarms)
                am.cancel(operation);

            pendingAlarms.clear();

            NotificationNetworkReceiver.setListenFlags(0);
        }
    }

    static boolean isRuledNotificationIntent(Intent intent)
    {
        return intent.hasExtra("INTENT_EXTRA_RULED_NOTIFICATION")
                && "Rooster".equals(intent.getStringExtra("INTENT_EXTRA_RULED_NOTIFICATION"));
    }

    /**
     * Uses both stores, so init must have run first. Campaigns already archived are skipped.
     * Others go through the store's newer-wins rule, and lastModified is advanced even when the
     * store keeps its own copy. A forced invocation follows even if nothing changed.
     */
    public static void updateCampaigns(Collection<NotificationCampaign> campaigns)
    {
        for (NotificationCampaign campaign : campaigns)
        {
            if (campaign == null || campaign.campaignID == null)
                continue;

            if (archiveStore.getCampaign(campaign.campaignID) == null)
            {
                rulesStore.addCampaign(campaign);
                updateLastModified(campaign);
            }
        }

        Log.debug("Rooster", "Invoke Notification from updateCampaigns");
        invokeCampaigns(true);
    }

    /**
     * Once the request resolves, the fetched list goes through the same merge as updateCampaigns.
     */
    public static void fetchCampaigns(NetRequest netRequest)
    {
        NetworkTask.fetchCampaigns(netRequest).then(new PromisedTask<List<NotificationCampaign>, Void, Void>()
        {
            @Override
            protected Void run(List<NotificationCampaign> campaigns)
            {
                updateCampaigns(campaigns);
                return null;
            }
        });
    }
}
