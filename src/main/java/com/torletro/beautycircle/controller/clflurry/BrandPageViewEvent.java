/*
 * Sends a BC_PageView_Brand event on construction with the operation and version 1.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class BrandPageViewEvent extends DeviceIdentity {
    public BrandPageViewEvent(String operation, long numberPost) {
        super("BC_PageView_Brand");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        // A zero or negative post count is left out rather than reported.
        if (numberPost > 0)
            params.put("number_post", Long.toString(numberPost));
        params.put("ver", "1");
        setParams(params);
        sendEvent();
    }
}
