/*
 * Sends a BC_MKD_webpromote event on construction carrying only the operation and version 1.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class MkdWebPromoteEvent extends DeviceIdentity {
    public MkdWebPromoteEvent(String operation) {
        super("BC_MKD_webpromote");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        params.put("ver", "1");
        setParams(params);
        sendEvent();
    }
}
