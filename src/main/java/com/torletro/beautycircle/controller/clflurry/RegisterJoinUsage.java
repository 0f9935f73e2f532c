/*
 * Records a join-screen button press together with Register's shared sources and, when it is set,
 * liveId; it reads both fields but leaves them unchanged.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class RegisterJoinUsage extends AnalyticsEvent {
    final String version = "9";

    public RegisterJoinUsage(String button_name) {
        super("BC_Register_Join_Usage");
        Map<String, String> parameters = new HashMap();
        parameters.put("sources", Register.sources);
        if (Register.liveId != null) {
            parameters.put("live_id", Register.liveId.toString());
        }
        parameters.put("button_name", button_name);
        parameters.put("ver", this.version);
        setParameters(parameters);
        send();
    }
}
