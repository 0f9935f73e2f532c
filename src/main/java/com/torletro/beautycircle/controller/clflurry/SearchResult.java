/*
 * Sends search events either for an operation on a query or for the time spent on a source, both
 * with a fixed version.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class SearchResult extends AnalyticsEvent {
    public SearchResult(String operation, String content, String source) {
        super("BC_Search_Result");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        // Queries that are null or 50 characters or longer are dropped: a 49-character query is
        // sent, a 50-character one is not.
        if (content != null && content.length() < 50) {
            parameters.put("content", content);
        }
        parameters.put("source", source);
        parameters.put("ver", "3");
        setParameters(parameters);
        send();
    }

    public SearchResult(String source, String staytime) {
        super("BC_Search_Result");
        Map<String, String> parameters = new HashMap();
        parameters.put("source", source);
        // staytime is passed through exactly as given.
        parameters.put("staytime", staytime);
        parameters.put("ver", "3");
        setParameters(parameters);
        send();
    }
}
