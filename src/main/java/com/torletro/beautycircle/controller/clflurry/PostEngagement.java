/*
 * Records one post's like, comment, circle and share counts with its page type and trending group,
 * plus the class-wide sourceLandingPage value at construction time.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class PostEngagement extends AnalyticsEvent {
    /**
     * Starts null and is not cleared after sending, so each later event carries whatever value was
     * last assigned.
     */
    public static String sourceLandingPage;

    static {
        sourceLandingPage = null;
    }

    public PostEngagement(int post_view, int like, int comment, int circle_it, int share, Long postId, String pageType, String trendingGroup) {
        super("BC_Post_Engagement");
        Map<String, String> parameters = new HashMap();
        // post_view is sent only for page type "postview". A null postId leaves post_id out, while
        // null pageType or trendingGroup values are still put.
        if ("postview".equals(pageType)) {
            parameters.put("post_view", Integer.toString(post_view));
        }
        parameters.put("like", Integer.toString(like));
        parameters.put("comment", Integer.toString(comment));
        parameters.put("circle_it", Integer.toString(circle_it));
        parameters.put("share", Integer.toString(share));
        if (postId != null) {
            parameters.put("post_id", Long.toString(postId.longValue()));
        }
        parameters.put("page_type", pageType);
        parameters.put("trending_group", trendingGroup);
        parameters.put("source_landing_page", sourceLandingPage);
        parameters.put("ver", "3");
        setParameters(parameters);
        send();
    }
}
