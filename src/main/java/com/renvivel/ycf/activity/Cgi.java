/*
 * Passes each received broadcast's context and intent to PluginLoader.dispatchIntent.
 */
package com.renvivel.ycf.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Cgi extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PluginLoader.dispatchIntent(context, intent);
    }
}
