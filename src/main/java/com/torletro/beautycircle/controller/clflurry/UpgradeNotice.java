/*
 * Sends an upgrade-prompt event with the operation, the forced flag text and a count. times is
 * unboxed, so a null value throws NullPointerException before anything is sent.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class UpgradeNotice extends AnalyticsEvent {
    public UpgradeNotice(String operation, String forced, Long times) {
        super("BC_Upgrade_Notice");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("forced", forced);
        parameters.put("times", Long.toString(times.longValue()));
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}
