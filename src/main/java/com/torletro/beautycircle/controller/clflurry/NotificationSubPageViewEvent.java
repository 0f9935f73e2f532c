/*
 * Sends a BC_PageView_Notification_SubPage event on construction; the one-argument form records a
 * show of the given item with no room or account type.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;
import com.pf.common.utility.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class NotificationSubPageViewEvent extends DeviceIdentity {
    /**
     * Shared static tag sent with each event and read by RootMenuPageViewEvent too.
     */
    public static String source = "in_app";

    public NotificationSubPageViewEvent(String item) {
        this("show", item, null, null);
    }

    public NotificationSubPageViewEvent(String operation, String item, String room, String type) {
        super("BC_PageView_Notification_SubPage");

        // Message views opened from a push notification default to a user account type.
        if (type == null && "message".equals(item) && "PUSH_NOTIFICATION".equals(source)) {
            type = "user";
        }

        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        params.put("item", item);
        params.put("room", room);
        params.put("source", source);
        if (type != null)
            params.put("account_type", type);
        if ("show".equals(operation)) {
            // Only show operations record connectivity, as "1" or "0".
            params.put("network", NetworkUtils.isConnected() ? "1" : "0");
        }
        params.put("ver", "7");
        setParams(params);
        sendEvent();
    }
}
