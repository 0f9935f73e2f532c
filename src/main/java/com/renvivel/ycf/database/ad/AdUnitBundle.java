/*
 * Parses a JSON object into one ad unit and its list of items, read from the "adUnit" object and
 * the "adUnitItems" array. The constructor builds the nested AdUnit and AdUnitItem objects, which
 * are inner classes tied to the bundle instance, and the getters expose them afterwards.
 * hasDfpAdUnit decides from the first item alone whether a DFP id is present.
 */
package com.renvivel.ycf.database.ad;

import com.google.common.base.Joiner;
import com.renvivel.ycf.utility.JsonFileReader;
import com.pf.common.utility.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class represents ad unit bundle.
 */
public class AdUnitBundle {
    private AdUnit adUnit;
    private List<AdUnitItem> adUnitItems;

    /**
     * Throws JSONException when "adUnit" or "adUnitItems" is missing or has the wrong type, so no
     * partial bundle is returned in that case.
     */
    public AdUnitBundle(JSONObject jobj) throws JSONException {
        adUnit = new AdUnit(jobj.getJSONObject("adUnit"));

        adUnitItems = new LinkedList<AdUnitItem>();
        final JSONArray jsonAdUnitItems = jobj.getJSONArray("adUnitItems");
        // An element that fails to read as an object is logged and skipped, so the list can be
        // shorter than the array; an empty array gives an empty list.
        for (int i = 0; i < jsonAdUnitItems.length(); i++) {
            try {
                final JSONObject jsonAdUnitItem = jsonAdUnitItems.getJSONObject(i);
                AdUnitItem newAdUnitItem = new AdUnitItem(jsonAdUnitItem);
                adUnitItems.add(newAdUnitItem);
            } catch (JSONException e) {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join("Exception: ", e));
            }

        }
    }

    public AdUnit getAdUnit() {
        return adUnit;
    }

    public List<AdUnitItem> getAdUnitItems() {
        return adUnitItems;
    }

    /**
     * Only the first item is checked: with items whose DFP ids are "" and "x", the result is
     * false, and an empty list also gives false.
     */
    public boolean hasDfpAdUnit() {
        if (adUnitItems.size() > 0) {
            String dfpAdUnitId = adUnitItems.get(0).getDfpAdUnitId();
            if (dfpAdUnitId != null && dfpAdUnitId.length() > 0) {
                return true;
            }
        }
        return false;
    }

    public class AdUnit {
        private String adUnitId;
        private int rotationPeriod;

        public AdUnit(JSONObject jobj) {
            // optString yields an empty string rather than null when the key is absent, so
            // adUnitId is never null.
            this.adUnitId = jobj.optString("adUnitID");
            this.rotationPeriod = JsonFileReader.getInt(jobj, "rotationPeriod");
        }

        public String getAdUnitId() {
            return adUnitId;
        }
    }

    public class AdUnitItem {
        private String adUnitItemId;
        private int weight;
        private long endDate;
        private int order;
        private String dfpAdUnitId;
        private String title;
        private String description;

        public AdUnitItem(JSONObject jobj) {
            this.adUnitItemId = jobj.optString("adUnitItemID");
            this.weight = JsonFileReader.getInt(jobj, "weight");
            this.endDate = JsonFileReader.getLong(jobj, "endDate");
            this.order = JsonFileReader.getInt(jobj, "order");
            this.dfpAdUnitId = jobj.optString("DFPAdUnitID");
            this.title = jobj.optString("title");
            this.description = jobj.optString("description");
        }

        public long getEndDate() {
            return endDate;
        }

        public String getDfpAdUnitId() {
            return dfpAdUnitId;
        }
    }
}
