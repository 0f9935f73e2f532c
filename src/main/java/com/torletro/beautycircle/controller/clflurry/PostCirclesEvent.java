/*
 * Building the object sends a BC_Post_Circles event with the circle ids, view duration, page,
 * referrer, live id, event id and ver "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** The circles of a post, and how long it was viewed. */
public class PostCirclesEvent extends AnalyticsEvent {

    public PostCirclesEvent(String circleIds, long duration, String page, String referrer, Long liveId, Long eventId) {
        super("BC_Post_Circles");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("circle_ids", circleIds);
        // duration is a primitive, so it always becomes a number string, such as "0"; the Long ids
        // below turn null into a null value.
        parameters.put("duration", String.valueOf(duration));
        parameters.put("page", page);
        parameters.put("referrer", referrer);
        parameters.put("live_id", liveId == null ? null : String.valueOf(liveId));
        parameters.put("event_id", eventId == null ? null : String.valueOf(eventId));
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}
