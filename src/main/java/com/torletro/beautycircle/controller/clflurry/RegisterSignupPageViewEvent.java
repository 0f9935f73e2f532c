/*
 * Sends a BC_PageView_Register_Signup event on construction with registration sources from
 * Register, version 12 and an mkd flag when requested.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class RegisterSignupPageViewEvent extends DeviceIdentity {

    public RegisterSignupPageViewEvent(boolean isMkd) {
        this(isMkd, null);
    }

    private RegisterSignupPageViewEvent(boolean isMkd, String liveId) {
        super("BC_PageView_Register_Signup");
        Map<String, String> params = new HashMap<>();
        params.put("sources", Register.sources);
        params.put("live_id", liveId);
        if (isMkd)
            params.put("mkd", "1");
        params.put("ver", "12");

        // A live id held by Register replaces the one passed in, which the public constructor
        // leaves null.
        if (Register.liveId != null) {
            params.put("live_id", Register.liveId.toString());
        }

        setParams(params);
        sendEvent();
    }
}
