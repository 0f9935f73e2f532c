package com.renvivel.analytics;

import android.text.TextUtils;


import java.util.Map;

/**
 * The event base under its second set of names (setParams, sendEvent), and where the beauty
 * circle keeps the source that brought the user in: the initial one, the current one and a
 * pending push launch.
 */
public class DeviceIdentity extends AnalyticsEvent {
    public static boolean pendingPushLaunch;
    private static String launchType = "";
    private static String launchId = "";
    private static String sourceType = "";
    private static String sourceId = "";
    private static String initialSource = "direct_launch";
    private static String initialId = "";

    public DeviceIdentity(String eventName) {
        super(eventName);
    }

    protected void setParams(Map<String, String> params) {
        setParameters(params);
    }

    protected void sendEvent() {
        send();
    }

    public static String getLaunchType() {
        return launchType;
    }

    public static String getLaunchId() {
        return launchId;
    }

    public static String getSourceType() {
        return sourceType;
    }

    public static void setSourceType(String type) {
        sourceType = type;
    }

    public static String getSourceId() {
        return sourceId;
    }

    public static void setSourceId(String id) {
        sourceId = id;
    }

    public static String getInitialSource() {
        return initialSource;
    }

    public static String getInitialId() {
        return initialId;
    }

    /**
     * The first logged source of the process becomes the initial one; every logged source becomes
     * the session source of the events sent after it.
     */
    public static void logSource(String type, String id) {
        if ("direct_launch".equals(initialSource) && !TextUtils.isEmpty(type)) {
            initialSource = type;
            initialId = id == null ? "" : id;
        }
        sessionSource = TextUtils.isEmpty(type) ? "direct_launch" : type;
        sessionSourceId = id == null ? "" : id;
    }

    private static String sessionSource = "direct_launch";
    private static String sessionSourceId = "";

    public static String getSessionSource() {
        return sessionSource;
    }

    public static String getSessionSourceId() {
        return sessionSourceId;
    }
}
