package com.renvivel.ycf.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

/**
 * Stand-in for the host of optional downloadable plug-ins. This build ships no plug-in and has no
 * plug-in server, so nothing is downloaded or run: the loader logs what the splash and Cgi hand it.
 */
public final class PluginLoader
{
    private static final String TAG = "PluginLoader";

    private PluginLoader()
    {
    }

    /** Called from the splash's attachBaseContext, before any plug-in could be used. */
    public static void startDownload(Context baseContext)
    {
        Log.d(TAG, "startDownload: no plug-in to download");
    }

    /** The splash hands itself over on back press instead of closing. */
    public static void attachActivity(Activity host)
    {
        Log.d(TAG, "attachActivity: " + host);
    }

    /** Receives every broadcast that Cgi gets. */
    public static void dispatchIntent(Context receiverContext, Intent intent)
    {
        Log.d(TAG, "dispatchIntent: " + intent);
    }
}
