/*
 * Reports a promotion-button click through a builder: callers seed it with a parameter map, add
 * loading status, browser type and a time difference, then call send, which builds the event and
 * sends it. The event constructor adds the version and page tags and drops the raw timestamp
 * before the parameters are set.
 */
package com.torletro.beautycircle.controller.clflurry;

import android.text.TextUtils;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class BC_ClickFeatureRoomPromotionButtonEvent extends DeviceIdentity {
    private static Page page = Page.FEATURE_ROOM;

    // Builder
    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        /**
         * Copies the caller's entries, so later changes to that map do not reach this builder.
         */
        public EventBuilder(Map<String, String> params) {
            this.params.putAll(params);
        }

        public BrowserStatus getLoadingStatus(){
            return BrowserStatus.fromName(this.params.get("loading_status"));
        }

        public EventBuilder withLoadingStatus(BrowserStatus status) {
            this.params.put("loading_status", status.mName);
            return this;
        }
        public EventBuilder withBrowserType(BrowserType type){
            this.params.put("browser_type", type.mName);
            return this;
        }
        /**
         * Measures time since the stored timestamp and moves the timestamp forward to now; for
         * example a stored "1000" at time 4000 gives diff_time "3000" and timestamp "4000". A
         * missing, empty or unparsable timestamp leaves both keys unchanged.
         */
        public EventBuilder withTimeDiff(){
            long currentTimeDate = System.currentTimeMillis();
            String timestamp = params.get("timestamp");
            if(!TextUtils.isEmpty(timestamp)){
                try{
                    long diff_time = currentTimeDate - Long.valueOf(timestamp);
                    params.put("timestamp", String.valueOf(currentTimeDate));
                    params.put("diff_time", String.valueOf(diff_time));
                }
                catch (Exception ex){
                }
            }
            return this;
        }

        public void send(){
            // The constructor only sets parameters, so sending happens here.
            new BC_ClickFeatureRoomPromotionButtonEvent(this).sendEvent();
        }

    }

    private BC_ClickFeatureRoomPromotionButtonEvent(EventBuilder builder) {

        super("YMK_Click_FeatureRoom_PromotionButton");
        Map<String, String> params = new HashMap<>();
        params.putAll(builder.params);

        // ver
        params.put("ver", "7");
        // page is read from a static field that starts as FEATURE_ROOM.
        params.put("page", page.name);

        // the raw timestamp is not reported, only diff_time
        params.remove("timestamp");

        setParams(params);
    }

    public enum Page {
        LIVE_CAM("livecam"),
        FEATURE_ROOM("featureroom"),
        ;

        final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public enum BrowserType {
        WEBVIEWER("webviewer"),
        CHROMETAB("chrometab")
        ;

        private final String mName;

        BrowserType(String name) {
            mName = name;
        }
    }

    public enum BrowserStatus {
        LAUNCHED("launched"),
        LOADING("loading"),
        LOADED("loaded"),
        UNDEFINED("undefined"),
        ;

        private final String mName;

        BrowserStatus(String name) {
            mName = name;
        }

        /**
         * Returns UNDEFINED for null or unknown names, since no mName equals them.
         */
        public static BrowserStatus fromName(String name) {
            BrowserStatus result = UNDEFINED;
            for (BrowserStatus status : BrowserStatus.values()) {
                if (status.mName.equals(name)) {
                    result = status;
                    break;
                }
            }
            return result;
        }

    }



}
