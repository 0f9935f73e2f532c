/* Stand-in for the Facebook SDK (not served in this form; app invites are gone from it): the SDK starts, events go nowhere, no invite dialog can be shown. */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String appId) {
    }

    public static void deactivateApp(Context context, String appId) {
    }
}
