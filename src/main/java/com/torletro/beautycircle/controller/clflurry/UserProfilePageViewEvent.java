/*
 * Sends a BC_PageView_UserProfilePage event on construction at version 3; the full form adds the
 * user id and shop-look source type, the short form only operation and page name.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class UserProfilePageViewEvent extends DeviceIdentity {
    public UserProfilePageViewEvent(String pageName, String operation, Long userId, String shopLookSourceType) {
        super("BC_PageView_UserProfilePage");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        params.put("page_name", pageName);
        // A null user id is omitted.
        if (userId != null)
            params.put("user_id", userId.toString());
        // shop look source type is only reported for the launcher tile
        if ("ymk_launcher_tile".equals(shopLookSourceType)) {
            params.put("shop_look_source_type", shopLookSourceType);
        }
        params.put("ver", "3");
        setParams(params);
        sendEvent();
    }

    public UserProfilePageViewEvent(String pageName, String operation) {
        super("BC_PageView_UserProfilePage");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        params.put("page_name", pageName);
        params.put("ver", "3");
        setParams(params);
        sendEvent();
    }
}
