/*
 * Sends a session-start event stamped with the current time as java.sql.Timestamp text, yyyy-mm-dd
 * hh:mm:ss.fffffffff, in the JVM's default time zone.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class SessionBegin extends AnalyticsEvent {
    public SessionBegin() {
        super("BC_SessionBegin");
        Map<String, String> parameters = new HashMap();
        long ms = System.currentTimeMillis();
        parameters.put("timestamp", new Timestamp(ms).toString());
        setParameters(parameters);
        send();
    }
}
