/*
 * Sends BC_PageView_RootMenu events: one constructor records a show of a menu item with its
 * source, sign-in state and account type, the other records how long an item was viewed.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class RootMenuPageViewEvent extends DeviceIdentity {
    public RootMenuPageViewEvent(String item) {
        super("BC_PageView_RootMenu");
        Map<String, String> params = new HashMap<>();
        params.put("operation", "show");
        params.put("item", item);
        // Reuses the shared source tag from NotificationSubPageViewEvent.
        params.put("source", NotificationSubPageViewEvent.source);
        params.put("registered", AccountManager.getAccountToken() == null ? "no" : "yes");
        // account_type comes out as "user" whatever the notification source is.
        String type = "PUSH_NOTIFICATION".equals(NotificationSubPageViewEvent.source) ? "user" : "user";
        params.put("account_type", type == null ? "user" : type);
        params.put("ver", "5");
        setParams(params);
        sendEvent();
    }

    public RootMenuPageViewEvent(String item, Long startTime, Long endTime) {
        super("BC_PageView_RootMenu");
        // A zero start time sends nothing.
        if (startTime == 0L) {
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("item", item);

            Long duration = endTime - startTime;
            // Only a positive endTime minus startTime is reported, e.g. 2000 to 2500 gives "500".
            if (duration > 0L) {
                params.put("duration", String.valueOf(duration));
            }
            params.put("ver", "5");
            setParams(params);
            sendEvent();
        }
    }
}
