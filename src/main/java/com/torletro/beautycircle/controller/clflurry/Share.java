/*
 * Sends a share event with account, source, operation and post id under a fixed version. The map
 * is built fresh for each construction and sent at once.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class Share extends AnalyticsEvent {
    public Share(String account, String source, String operation, String postId, String number_of_shares, String shareable_content) {
        super("BC_Share");
        Map<String, String> parameters = new HashMap();
        parameters.put("account", account);
        parameters.put("source", source);
        parameters.put("operation", operation);
        parameters.put("post_id", postId);
        parameters.put("ver", "2");
        setParameters(parameters);
        send();
    }
}
