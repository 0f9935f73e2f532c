/*
 * Sends an event with source, operation, account, the share target under "shareto", the event id
 * (always stringified from its long, even when zero) and a fixed version.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class Woobox extends AnalyticsEvent {
    public Woobox(String source, String operation, String account, String shareTo, long eventId) {
        super("BC_Woobox");
        Map<String, String> parameters = new HashMap();
        parameters.put("source", source);
        parameters.put("operation", operation);
        parameters.put("account", account);
        parameters.put("shareto", shareTo);
        parameters.put("event_id", Long.toString(eventId));
        parameters.put("ver", "3");
        setParameters(parameters);
        send();
    }
}
