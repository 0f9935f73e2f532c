/*
 * Reports a view of the notice page as "YCF_PageView_Notice", with ver 2 plus the common
 * parameters.
 */
package com.renvivel.ycf.clflurry;

import java.util.HashMap;
import java.util.Map;

public class PageViewNoticeEvent extends BaseFlurryEvent {
    public PageViewNoticeEvent() {
        super("YCF_PageView_Notice");
        Map<String, String> params = new HashMap<>();
        params.put("ver", "2");
        addCommonParams(params);
    }
}
