/*
 * Sends one post engagement detail, mapping type to "operation", id to "postID" and pageType to
 * "post_type", with a fixed version, and sends it at once.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class PostEngagementInfo extends AnalyticsEvent {
    public PostEngagementInfo(String type, String id, String pageType) {
        super("BC_Post_Engagement_Info");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", type);
        parameters.put("postID", id);
        parameters.put("post_type", pageType);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}
