/*
 * Sends a smart-tag event with operation, post type and a fixed version.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class SmartTag extends AnalyticsEvent {
    public SmartTag(String operation, String smart_tag, String post_type) {
        super("BC_Smart_Tag");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        // A null tag or one of 50 or more characters is left out; a 49-character tag still passes.
        if (smart_tag != null && smart_tag.length() < 50) {
            parameters.put("smart_tag", smart_tag);
        }
        parameters.put("post_type", post_type);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}
