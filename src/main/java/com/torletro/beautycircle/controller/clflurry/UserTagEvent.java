/*
 * Building the object sends a BC_User_Tag event with the operation, the tag text and ver "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** A tag that the user wrote into a post. */
public class UserTagEvent extends AnalyticsEvent {

    public UserTagEvent(String operation, String tag) {
        super("BC_User_Tag");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", operation);
        parameters.put("tag", tag);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}
