/*
 * Holds one analytics event as an immutable value and converts it to and from the JSON object form
 * in which events are stored. toJSON writes the fields under the names key, count, sum, timestamp,
 * tz and segmentation, and fromJSON reads the same names back, so the two methods must change
 * together.
 */
package com.torletro.uma.countly;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One analytics event as the event store keeps it: key, segmentation, count, sum, the unix time
 * in seconds and the time-zone offset.
 */
public final class Event2 {
    public final String key;
    public final Map<String, String> segmentation;
    public final int count;
    public final double sum;
    public final int timestamp;
    public final String timezone;

    public Event2(String key, Map<String, String> segmentation, int count, double sum, int timestamp, String timezone) {
        this.key = key;
        this.segmentation = segmentation;
        this.count = count;
        this.sum = sum;
        this.timestamp = timestamp;
        this.timezone = timezone;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("count", count);
            json.put("sum", sum);
            json.put("timestamp", timestamp);
            json.put("tz", timezone);
            // A null segmentation leaves the "segmentation" name out entirely, and fromJSON then
            // reads it back as null rather than as an empty map.
            if (segmentation != null) {
                json.put("segmentation", new JSONObject(segmentation));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e); // only a NaN sum gets here
        }
        return json;
    }

    /**
     * @return the event, or null when the JSON has no key
     */
    public static Event2 fromJSON(JSONObject json) {
        String key = json.optString("key");
        if (key.isEmpty()) {
            return null;
        }
        Map<String, String> segmentation = null;
        JSONObject seg = json.optJSONObject("segmentation");
        if (seg != null) {
            segmentation = new HashMap<>();
            for (Iterator<String> keys = seg.keys(); keys.hasNext(); ) {
                String name = keys.next();
                // optString turns each segmentation value into its string form, so a number 3 is
                // kept as "3".
                segmentation.put(name, seg.optString(name));
            }
        }
        // Missing fields fall back to defaults: count to 1, sum to 0, timestamp to 0 and tz to the
        // empty string.
        return new Event2(key, segmentation, json.optInt("count", 1), json.optDouble("sum", 0), json.optInt("timestamp"), json.optString("tz"));
    }
}
