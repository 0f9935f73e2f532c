/*
 * Sends a BC_PageView_Search event on construction carrying only the operation and version 1.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class SearchPageViewEvent extends DeviceIdentity {
    public SearchPageViewEvent(String operation) {
        super("BC_PageView_Search");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        params.put("ver", "1");
        setParams(params);
        sendEvent();
    }
}
