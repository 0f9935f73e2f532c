/*
 * Builds my-fun-filters analytics events: the constructor gathers session-source entries, ver 2
 * and the chosen operation's fields into one map, and operations read static state for the
 * sticker, stay time and ads shown, which callers must set before creating the event.
 */
package com.renvivel.ycf.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YCF_MyFunFiltersEvent extends BaseFlurryEvent {
    private static long stayStart;
    private static boolean adsShown;
    /**
     * Shared by DOWNLOAD, STICK_CLICK and ADS; it is empty until trySessionSourceFromUri stores a
     * guid.
     */
    private static String stickerGuid = "";

    public YCF_MyFunFiltersEvent(Operation operation) {
        super("YCF_my_fun_filters");
        Map<String, String> params = new HashMap();
        // Operation fields are put after ver and the session-source entries, so any equal key
        // written by the operation replaces theirs.
        putSessionSource(params);
        params.put("ver", "2");
        operation.addParams(params);
        this.addCommonParams(params);
    }

    public static void trySessionSourceFromUri(String stickerGuidIn) {
        stickerGuid = stickerGuidIn;
    }

    public static void setStayStart(long stayStart) {
        YCF_MyFunFiltersEvent.stayStart = stayStart;
    }

    public static void setAdsShown(boolean adsShown) {
        YCF_MyFunFiltersEvent.adsShown = adsShown;
    }

    public enum Operation {
        DOWNLOAD("download") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("sticker_guid", YCF_MyFunFiltersEvent.stickerGuid);
            }
        },
        STICK_CLICK("stickclick") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("sticker_guid", YCF_MyFunFiltersEvent.stickerGuid);
            }
        },
        LEAVE("leave") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                // Example: stayStart 5000 and a current time of 12000 with adsShown true send
                // staytime 7000 and ads yes.
                params.put("staytime", String.valueOf(System.currentTimeMillis() - YCF_MyFunFiltersEvent.stayStart));
                params.put("ads", YCF_MyFunFiltersEvent.adsShown ? "yes" : "no");
            }
        },
        SHOW("show"),
        ADS("ads") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("sticker_guid", YCF_MyFunFiltersEvent.stickerGuid);
            }
        };

        private final String name;

        private Operation(String name) {
            this.name = name;
        }

        /**
         * The base sends only operation, which is all SHOW contributes.
         */
        public void addParams(Map<String, String> params) {
            params.put("operation", this.name);
        }
    }
}
