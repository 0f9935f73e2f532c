/*
 * Sends a BC_PageView_Register_Join event on construction with the registration sources from
 * Register, version 9 and an mkd flag when requested.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class RegisterJoinPageViewEvent  extends DeviceIdentity {
    final String eventVersion = "9";

    public RegisterJoinPageViewEvent(boolean isMkd) {
        super("BC_PageView_Register_Join");
        Map<String, String> params = new HashMap<>();
        params.put("sources", Register.sources);
        // live_id is sent only when Register holds one.
        if (Register.liveId != null) {
            params.put("live_id", Register.liveId.toString());
        }
        if (isMkd)
            params.put("mkd", "1");
        params.put("ver", eventVersion);
        setParams(params);
        sendEvent();
    }
}
