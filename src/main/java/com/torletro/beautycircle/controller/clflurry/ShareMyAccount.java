/*
 * Records an account-share action, keeping the operation and the share target under "share_to",
 * with a fixed version, and sends it immediately.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class ShareMyAccount extends AnalyticsEvent {
    public ShareMyAccount(String operation, String share_to) {
        super("BC_share_my_account");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("share_to", share_to);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}
