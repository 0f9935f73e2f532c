/*
 * Records a signup-screen button press with Register.sources and a fixed version, adding live_id
 * only when Register.liveId is non-null. Neither shared field is changed here.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class RegisterSignupUsage extends AnalyticsEvent {
    public RegisterSignupUsage(String button_name) {
        super("BC_Register_Signup_Usage");
        Map<String, String> parameters = new HashMap();
        parameters.put("button_name", button_name);
        parameters.put("sources", Register.sources);
        parameters.put("ver", "12");
        if (Register.liveId != null) {
            parameters.put("live_id", Register.liveId.toString());
        }
        setParameters(parameters);
        send();
    }
}
