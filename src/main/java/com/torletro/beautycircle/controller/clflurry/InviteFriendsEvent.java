package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** An invite of friends, by platform; pageSource is the page the invite started from. */
public class InviteFriendsEvent extends AnalyticsEvent {
    public static String pageSource;

    public InviteFriendsEvent(String operation, String platform) {
        super("BC_Invite_Friends");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", operation);
        parameters.put("platform", platform);
        parameters.put("page_source", pageSource);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}
