/*
 * Reports a click on a notice item's URL as "YCF_Notice_Item_Url_Clicks", with the item id as
 * decimal text, ver 2 and the common parameters.
 */
package com.renvivel.ycf.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NoticeItemUrlClicksEvent extends BaseFlurryEvent {
    public NoticeItemUrlClicksEvent(long noticeItemId) {
        super("YCF_Notice_Item_Url_Clicks");
        Map<String, String> params = new HashMap<>();
        params.put("Notice Item ID", String.valueOf(noticeItemId));
        params.put("ver", "2");
        addCommonParams(params);
    }
}
