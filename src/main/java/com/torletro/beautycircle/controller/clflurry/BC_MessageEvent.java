/*
 * Reports a BC_Message analytics event on construction, and in non-debuggable builds also logs a
 * matching Crashlytics Answers custom event with the operation and locale. A static source value
 * feeds share events and is reset after every send.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.analytics.DeviceIdentity;
import com.pf.common.PfCommon;

import java.util.HashMap;
import java.util.Map;

public class BC_MessageEvent extends DeviceIdentity {
    /**
     * Shared by all instances; set before a share event and cleared by the constructor after
     * sending.
     */
    public static String source = ""; // ycf, ymk

    public enum Source {
        YMK("ymk"),
        YCF("ycf"),
        OTHERS("others");

        public final String name;

        Source (String name) {
            this.name = name;
        }

        public static Source fromName(String name) {
            for (Source c : Source.values()) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return OTHERS;
        }
    }




    public BC_MessageEvent(String operation) {
        this(operation, null);
    }

    public BC_MessageEvent(String operation, String stickerSeries) {
        super("BC_Message");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        // user_type is added only when a user is signed in.
        if (AccountManager.getCurrentUser() != null)
            params.put("user_type", AccountManager.getCurrentUser().userType);
        params.put("sticker_series", stickerSeries);
        // Only share_photo and share_video report the source.
        if ("share_photo".equals(operation) || "share_video".equals(operation)) {
            params.put("source", this.source);
        }
        params.put("ver", "7");

        if(!PfCommon.isDebuggable()){
            CustomEvent customEvent = new CustomEvent("BC_Message")
                    .putCustomAttribute("operation", operation)
                    .putCustomAttribute("Locale", AccountManager.getLocale());
            Answers.getInstance().logCustom(customEvent);
        }

        setParams(params);
        sendEvent();

        // Clearing here means a source set once applies to a single event only.
        this.source = "";
    }
}
