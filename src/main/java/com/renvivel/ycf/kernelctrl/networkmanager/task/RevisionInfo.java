/*
 * Holds the maxId and lastModified values read from one JSON object; the constructor throws
 * JSONException if either value is missing or cannot be read as a number.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import org.json.JSONException;
import org.json.JSONObject;

public class RevisionInfo {
    private final long maxId;
    private final long lastModified;

    public RevisionInfo(JSONObject json) throws JSONException {
        maxId = json.getLong("maxId");
        lastModified = json.getLong("lastModified");
    }

    public long getMaxId() {
        return maxId;
    }

    public long getLastModified() {
        return lastModified;
    }
}
