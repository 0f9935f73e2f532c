/*
 * A session listener that sends a Session_Source event when each session starts and records the
 * current time as the last-use stamp when it ends. The id and index arguments are not used.
 */
package com.renvivel.ycf.clflurry;

import com.torletro.uma.countly.session.SessionListener;
import com.renvivel.rulenotification.NotificationScheduler;

public final class CountlyEventListener implements SessionListener {

    @Override
    public void onSessionStart(String id, String index) {
        new SessionSourceEvent().send();
    }

    @Override
    public void onSessionEnd(String id, String index) {
        NotificationScheduler.setLastUseStamp(System.currentTimeMillis());
    }
}
