/*
 * Sends video-wall events whose optional numbers use -1 to mean absent. Each event is tagged with
 * the class-wide trending source, which starts as "BC_Trending_Tab" and is replaced by
 * setTrendingSource.
 */
package com.torletro.beautycircle.controller.clflurry;

import android.text.TextUtils;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class VideoWall extends AnalyticsEvent {
    private static long defaultLastPost;
    private static long defaultLiveId;
    private static long defaultStaytime;
    private static String trendingSource;

    static {
        defaultLiveId = -1;
        defaultStaytime = -1;
        defaultLastPost = -1;
        trendingSource = "BC_Trending_Tab";
    }

    public static void setTrendingSource(String source) {
        trendingSource = source;
    }

    public VideoWall(String operation, String postStatus, long liveId) {
        // Passes the -1 defaults, so staytime and last_post are left out.
        this(operation, postStatus, liveId, defaultStaytime, defaultLastPost);
    }

    public VideoWall(String operation, String postStatus, long liveId, long staytime, long lastPost) {
        super("BC_video_wall");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        // The source is read at each construction and is never reset here.
        parameters.put("sources", trendingSource);
        // Each value equal to -1 is skipped, but 0 is sent: liveId 0 gives live_id "0".
        if (liveId != defaultLiveId) {
            parameters.put("live_id", String.valueOf(liveId));
        }
        // TextUtils.isEmpty makes both null and "" omit post_status.
        if (!TextUtils.isEmpty(postStatus)) {
            parameters.put("post_status", postStatus);
        }
        if (staytime != defaultStaytime) {
            parameters.put("staytime", String.valueOf(staytime));
        }
        if (lastPost != defaultLastPost) {
            parameters.put("last_post", String.valueOf(lastPost));
        }
        parameters.put("ver", "2");
        setParameters(parameters);
        send();
    }
}
