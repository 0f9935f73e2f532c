package com.torletro.you.sticker;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * One entry of the user's sticker pack list: the pack, its place in the user's order and whether
 * the user shows it.
 */
public class Request {
    private final long packId;
    private final int order;
    private final boolean visible;

    public Request(JSONObject o) {
        packId = o.optLong("packId");
        order = o.optInt("order");
        visible = o.optBoolean("isVisible", true);
    }

    public long getPackId() {
        return packId;
    }

    public int getOrder() {
        return order;
    }

    public boolean isVisible() {
        return visible;
    }

    public static class PackComparator implements Comparator<Request> {
        @Override
        public int compare(Request r1, Request r2) {
            return r1.order != r2.order ? Integer.compare(r1.order, r2.order) : Long.compare(r1.packId, r2.packId);
        }
    }
}
