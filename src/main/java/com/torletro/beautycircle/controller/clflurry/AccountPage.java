/*
 * Holds a class-wide source string that starts as "me" and is replaced by setCurrentSource; the
 * protected constructor passes null upward.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

public class AccountPage extends AnalyticsEvent {
    private static String currentSource;

    static {
        currentSource = "me";
    }

    public static void setCurrentSource(String source) {
        currentSource = source;
    }

    protected AccountPage() {
        super(null);
    }
}
