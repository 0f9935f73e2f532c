/*
 * Pairs a type name with a lastModified time read from JSON, where the time arrives as text and is
 * parsed to a long.
 */
package com.renvivel.ycf.database.more.timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeTimestamp {
    private String type;
    private long lastModified;

    public TypeTimestamp(JSONObject json) throws JSONException {
        this.type = json.getString("type");
        // Long.parseLong throws NumberFormatException, not JSONException, for text such as "12a".
        this.lastModified = Long.parseLong(json.getString("lastModified"));
    }

    public String getType() {
        return type;
    }

    public long getLastModified() {
        return lastModified;
    }
}
