/*
 * Sends a session-end event whose only parameter is the current time, rendered by
 * java.sql.Timestamp.toString in the default time zone.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class SessionEnd extends AnalyticsEvent {
    public SessionEnd() {
        super("BC_SessionEnd");
        Map<String, String> parameters = new HashMap();
        long ms = System.currentTimeMillis();
        parameters.put("timestamp", new Timestamp(ms).toString());
        setParameters(parameters);
        send();
    }
}
