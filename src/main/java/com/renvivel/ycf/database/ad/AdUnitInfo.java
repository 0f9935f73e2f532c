/*
 * Holds an ad unit's id, type, group and order, read from one JSON object; missing string keys
 * become empty strings through optString, and only the id has a getter.
 */
package com.renvivel.ycf.database.ad;

import com.renvivel.ycf.utility.JsonFileReader;

import org.json.JSONObject;

/**
 * The class represents ad unit info.
 */
public class AdUnitInfo {
    private String adUnitId;
    private String type;
    private String group;
    private int order;

    public AdUnitInfo(final JSONObject jobj) {
        adUnitId = jobj.optString("adUnitID");
        type = jobj.optString("type");
        group = jobj.optString("group");
        order = JsonFileReader.getInt(jobj, "order");
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
