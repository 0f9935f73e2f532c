/*
 * Sends a BC_PageView_Post event with post id, source type and viewing duration.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class PostPageViewEvent extends DeviceIdentity {
    public PostPageViewEvent(String postId, String sourceType, Long startTime, Long endTime) {
        super("BC_PageView_Post");
        // A zero start time, a null post id or an id of "-1" sends nothing.
        if (startTime == 0L || postId == null || postId.equals("-1")) {
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("post_id", postId);
            params.put("source_type", sourceType);
            Long duration = endTime - startTime;
            // duration is endTime minus startTime and is sent only when positive, e.g. 1000 to
            // 4000 gives "3000".
            if (duration > 0L) {
                params.put("duration", String.valueOf(duration));
            }
            params.put("ver", "1");
            setParams(params);
            sendEvent();
        }
    }
}
