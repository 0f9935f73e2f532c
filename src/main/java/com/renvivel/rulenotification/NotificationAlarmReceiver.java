/*
 * Alarm broadcast entry point: only intents the scheduler recognises as rule-notification intents
 * trigger campaign evaluation, passing false where the boot receiver passes true.
 */
package com.renvivel.rulenotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (NotificationScheduler.isRuledNotificationIntent(intent)) {
            Log.debug("Rooster", "Invoke Notification from NotificationAlarmReceiver");
            NotificationScheduler.invokeCampaigns(false);
        }
    }
}
