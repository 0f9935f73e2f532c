/*
 * Reports a share action as "YCF_Share_to", with operation "share", the share target and ver 2.
 * ShareToBuilder is used to hold the target, and its send builds the event and logs it.
 */
package com.renvivel.ycf.clflurry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class ShareToEvent extends BaseFlurryEvent {

    public ShareToEvent(ShareToBuilder builder) {
        super("YCF_Share_to");
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("operation", "share");
        paramMap.put("share_to", builder.shareTo);
        paramMap.put("ver", "2");
        addCommonParams(paramMap);
    }

    /**
     * The target string is fixed when the builder is created. Each send call creates and logs a
     * new event.
     */
    public static final class ShareToBuilder {
        private final String shareTo;

        public ShareToBuilder(@NonNull String shareTo) {
            this.shareTo = shareTo;
        }

        public void send() {
            ShareToEvent event = new ShareToEvent(this);
            event.send();
        }
    }
}
