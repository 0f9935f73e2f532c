/*
 * Boot broadcast entry point that asks the scheduler to evaluate campaigns with true; it never
 * inspects the intent, so any broadcast delivered here triggers it.
 */
package com.renvivel.rulenotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

public class NotificationBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("Rooster", "Invoke Notification from NotificationBootReceiver");
        NotificationScheduler.invokeCampaigns(true);
    }
}
