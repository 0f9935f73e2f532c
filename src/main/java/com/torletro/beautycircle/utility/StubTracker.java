/*
 * Accepts tracking calls for general and live events but does nothing with them, so calling either
 * method has no effect.
 */
package com.torletro.beautycircle.utility;

import android.content.Context;

import com.torletro.beautycircle.model.network.Key;
import com.pf.common.utility.NamedPreferences;

import java.util.Map;

public final class StubTracker {
    public static void logEvent(Context context, NamedPreferences namedPreferences, Map<String, String> params)
    {

    }

    public static void logLiveEvent(Key.Init.Response.Live live) {

    }
}
