/*
 * Holds the Gson model for a server-time reply, a single long timestamp that defaults to zero when
 * absent.
 */
package com.torletro.beautycircle.utility.doserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.json.InheritedMarker;

public class DoNetworkMisc {
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    @InheritedMarker
    public static class ServerTime extends com.renvivel.model.Model {
        private long timestamp;
    }
}
