/*
 * Building the object sends a BC_Contest_Share event with the share type, operation, account,
 * target app, share id and ver "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** A contest post shared out. */
public class ContestShareEvent extends AnalyticsEvent {

    public ContestShareEvent(String shareType, String operation, String account, String target, Long shareId) {
        super("BC_Contest_Share");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("share_type", shareType);
        parameters.put("operation", operation);
        parameters.put("account", account);
        parameters.put("target_app", target);
        // For a null Long, String.valueOf would give the text "null", so the check stores a real
        // null instead.
        parameters.put("share_id", shareId == null ? null : String.valueOf(shareId));
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}
