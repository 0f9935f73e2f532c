/*
 * Tracks whether an HDMI display is connected and what size the default display is. The
 * constructor reads the sticky HDMI_PLUGGED broadcast once for the starting state, and register()
 * then listens for later changes. register() and unregister() keep a count so the receiver is
 * unregistered only when that count falls back to zero. Each plug event re-reads the display size
 * into the shared screenSize point under the instance lock.
 */
package com.renvivel.ycf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class DisplayBroadcastReceiver extends BroadcastReceiver
{
    final Context context;
    Point screenSize;
    boolean plugged;
    int refCount;

    public DisplayBroadcastReceiver(final Context context)
    {
        this.context = context;
        this.screenSize = new Point();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
        // Reads the sticky HDMI broadcast to get the initial state
        onReceive(this.context, this.context.registerReceiver(null, intentFilter));
    }

    synchronized private void updateScreenSize()
    {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // getSize fills the existing Point in place, so screenSize keeps the same object and only
        // its x and y change.
        display.getSize(screenSize);
    }

    public void register()
    {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("android.intent.action.HDMI_PLUGGED");

        Intent intent = context.registerReceiver(this, intentFilter);

        // registerReceiver returns the current sticky intent, or null if none was sent; onReceive
        // ignores null, so the state is refreshed right away when one exists.
        onReceive(context, intent);

        refCount += 1;
    }

    public void unregister()
    {
        refCount -= 1;

        // Unregistering happens only on the exact step back to zero; any exception from
        // unregisterReceiver, such as when the receiver is not registered, is swallowed.
        if(refCount == 0)
            try
            {
                context.unregisterReceiver(this);
            }
            catch(Throwable ignored)
            {
            }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent == null)
        {
            return;
        }

        String action = intent.getAction();

        if(action == null)
        {
            return;
        }

        if (action.equals("android.intent.action.HDMI_PLUGGED"))
        {
            // A missing "state" extra is read as unplugged.
            plugged = intent.getBooleanExtra("state", false);

            updateScreenSize();
        }
    }
}
