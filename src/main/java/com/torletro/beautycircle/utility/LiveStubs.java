/*
 * Provides the live-show calls used elsewhere in the app, but every lifecycle and logging method
 * does nothing and the two query methods return null. The only path that acts is the request
 * builder: newRequestBuilder, any of its setters, then build or start, which opens MainActivity
 * with the collected values as extras.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Context;

import com.torletro.beautycircle.model.Live;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.RequestMetrics;

import java.util.ArrayList;
import java.util.List;

public final class LiveStubs {

    public static void startLiveService(final Context context) {

    }

    public static void openEpg(final Context context, LiveConst.LiveEpgMode mode, long channelId) {

    }

    public static void openLive(final Context context, final long channelId) {

    }

    public static void openLiveWithTag(final Context context, final long channelId, final String query) {

    }

    public static void stopLive(final Context context) {

    }

    public static void pauseLive(final Context context) {

    }

    public static void resumeLive(final Context context) {

    }

    public static void releaseLive(final Context context) {

    }

    /**
     * Returns null rather than an empty list, so callers must check it before iterating.
     */
    public static ArrayList<RequestMetrics> getLiveList() {
        return null;
    }

    /**
     * Returns null instead of a task, so callers must check it before chaining.
     */
    public static PromisedTask<?, ?, Live.GetLiveInfoResponse> fetchLiveInfo(final List<String> ids, final Activity activity) {
        return null;
    }

    public static void logLiveAction(String page, String section) {
    }

    public static LiveStubs.LiveRequestBuilder newRequestBuilder(final Context context) {
        return new LiveStubs.LiveRequestBuilder(context);
    }

    public static class LiveRequestBuilder {
        private final Context context;

        /**
         * Fields that are never set keep Java defaults (0 for times and ids, false for autoPlay)
         * and are still sent as extras.
         */
        private long startTime;
        private boolean autoPlay;

        private LiveRequestBuilder(final Context context) {
            this.context = context;
        }

        public LiveRequestBuilder setStartTime(final long startTime) {
            this.startTime = startTime;
            return this;
        }

        private long liveId;

        public LiveRequestBuilder setLiveId(final long liveId) {
            this.liveId = liveId;
            return this;
        }

        public LiveRequestBuilder setAutoPlay(final boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        /**
         * Same as start, and both launch at once, so calling both opens the screen twice.
         */
        public void build() {
            start();
        }

        /** Live shows are not part of this app: the request opens the main screen instead. */
        public void start() {
            // FLAG_ACTIVITY_NEW_TASK allows the launch from a Context that is not an activity,
            // such as an application context.
            android.content.Intent intent = new android.content.Intent(context, com.torletro.beautycircle.controller.activity.MainActivity.class)
                    .putExtra("LiveId", liveId).putExtra("AutoPlay", autoPlay).putExtra("StartTime", startTime)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
