/*
 * Records ad-popup events through PopupBuilder, which gathers the operation and optional fields
 * into one map; show() wraps that map in a new event and sends it, and the private constructor
 * leaves show() as the only way to create one.
 */
package com.renvivel.ycf.clflurry;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class YCF_Ad_PopupEvent extends BaseFlurryEvent {
    private YCF_Ad_PopupEvent(PopupBuilder popupBuilder) {
        super("YCF_Ad_Popup");
        final Map<String, String> params = popupBuilder.params;
        // ver is written into the builder's own map, so the builder still holds it if show() is
        // called again.
        params.put("ver", "1");
        addCommonParams(params);
    }

    public static class PopupBuilder {
        private final Map<String, String> params = new HashMap<>();

        public PopupBuilder(Operation operation) {
            params.put("operation", operation.value);
        }

        /**
         * Flags are sent as yes or no; a setter that is never called leaves its key out of the
         * event.
         */
        public PopupBuilder setNetwork(boolean hasNetwork) {
            params.put("network", hasNetwork ? "yes" : "no");
            return this;
        }

        public PopupBuilder setWithAd(boolean withAd) {
            params.put("with_ad", withAd ? "yes" : "no");
            return this;
        }

        public PopupBuilder setStaytime(String staytime) {
            // Null or empty text leaves staytime out instead of sending a blank value.
            if (!TextUtils.isEmpty(staytime))
                params.put("staytime", staytime);
            return this;
        }

        public PopupBuilder setAdShowtime(String adShowtime) {
            if (!TextUtils.isEmpty(adShowtime))
                params.put("ad_showtime", adShowtime);
            return this;
        }

        public void show() {
            new YCF_Ad_PopupEvent(this).send();
        }
    }

    public enum Operation {
        SHOW("show"),
        CLICK("click"),
        CANCEL("cancel"),
        END("end");

        private final String value;

        Operation(String value) {
            this.value = value;
        }
    }
}
