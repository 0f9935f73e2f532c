/*
 * Sends "Session_Source" with the static session source and source id, ver 1 and the common
 * parameters, without initial_id or initial_source.
 */
package com.renvivel.ycf.clflurry;

import java.util.HashMap;
import java.util.Map;

public class SessionSourceEvent extends BaseFlurryEvent {

    public SessionSourceEvent() {
        super("Session_Source", true);
        Map<String, String> paramMap = new HashMap<>();
        putSessionSource(paramMap);
        paramMap.put("ver", "1");
        addCommonParams(paramMap);
    }
}
