/*
 * Wraps one SKU's server JSON and reads each field through optX lookups, so missing keys give 0 or
 * an empty string instead of throwing. Items are wrapped into a new list on each call. getJson
 * hands out the same object, so changes made through it show in every getter and in toString, the
 * text SkuDao stores.
 */
package com.renvivel.ycf.database.more.timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One SKU (a makeup item set) from the server, kept as its JSON in SkuCache. Keys: skuId, guid,
 * type, name, startDate and endDate (milliseconds), lastModified, items [{guid}], names.
 */
public class SkuDetail {
    private final JSONObject json;

    public SkuDetail(JSONObject json) {
        this.json = json;
    }

    public long getId() {
        return json.optLong("skuId");
    }

    public String getGuid() {
        return json.optString("guid");
    }

    public String getKey() {
        return getGuid();
    }

    public String getType() {
        return json.optString("type");
    }

    public String getName() {
        return json.optString("name");
    }

    public long getStartTime() {
        return json.optLong("startDate");
    }

    public long getEndTime() {
        // A missing endDate means no end: Long.MAX_VALUE keeps the SKU inside SkuDao's time window
        // for any later time, while a missing startDate reads as 0.
        return json.optLong("endDate", Long.MAX_VALUE);
    }

    public long getLastModified() {
        return json.optLong("lastModified");
    }

    public List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new Item(array.optJSONObject(i)));
        }
        return items;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Item {
        private final JSONObject json;

        Item(JSONObject json) {
            this.json = json;
        }

        public String getGuid() {
            return json.optString("guid");
        }
    }
}
