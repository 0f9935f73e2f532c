/*
 * Sends a BC_CreatePost_From_Usage event on construction; create_success reports where the post
 * came from, while every other operation reports the operation and the menu item taken from the
 * static defaults.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class BC_CreatePost_From_UsageEvent extends DeviceIdentity {
    public static String defaultItem = "rootmenu";
    public static String defaultSecondItem = "photo";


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


    public BC_CreatePost_From_UsageEvent(String operation) {
        // With null source and media, a create_success event carries only the from tag.
        this(operation, null, null);
    }

    public BC_CreatePost_From_UsageEvent(String operation, String source, String media) {
        super("BC_CreatePost_From_Usage");
        Map<String, String> params = new HashMap<>();

        if (!"create_success".equals(operation)) {
            params.put("operation", operation);
            params.put("item", defaultItem);
            // A click records only the item; other non-success operations also get the second
            // item.
            if (!"click".equals(operation))
                params.put("2nd_item", defaultSecondItem);
        }
        else {
            if (source == null || media == null) {
                params.put("from", defaultItem);
            }
            else {
                params.put("from", defaultItem);

                // source is added only when the static defaultItem has been set to "share"; with
                // the initial "rootmenu" it is left out.
                if ("share".equals(defaultItem)) {
                    params.put("source", source);
                }
                params.put("media", media);
            }
        }

        params.put("ver", "5");
        setParams(params);
        sendEvent();
    }
}
