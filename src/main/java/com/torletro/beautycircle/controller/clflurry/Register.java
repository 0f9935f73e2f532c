package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a registration result, reading the shared static fields sources and liveId, which
 * RegisterJoinUsage and RegisterSignupUsage also read. Only Register clears liveId.
 */
public class Register extends AnalyticsEvent {
    public static Long liveId;
    public static String campaign = null;
    public static String region = null;
    public static String sources;
    public static String popupName;

    static {
        sources = null;
        liveId = null;
    }

    public Register(String accountId, String success) {
        super("BC_Register");
        Map<String, String> parameters = new HashMap();
        parameters.put("sources", sources);
        if (liveId != null) {
            parameters.put("live_id", liveId.toString());
        }
        parameters.put("account", accountId);
        parameters.put("success", success);
        parameters.put("ver", "19");
        setParameters(parameters);
        send();
        // Cleared after sending, so later registration events omit live_id until liveId is
        // assigned again.
        liveId = null;
    }
}
