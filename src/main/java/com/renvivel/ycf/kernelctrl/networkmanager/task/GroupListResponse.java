/*
 * Parses a reply whose "result" array lists AdUnitInfo objects, and leaves items null when the
 * status is not OK.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.database.ad.AdUnitInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupListResponse extends BaseResponse {

    private List<AdUnitInfo> items;

    /**
     * Gives status OK, no JSON and null items.
     */
    public GroupListResponse(){}

    /**
     * Creates the response from the JSON text
     */
    public GroupListResponse(String s) throws JSONException {
        super(s);

        if (status != NetworkManager.ResponseStatus.OK) {
            this.items = null;
        } else {
            this.items = parseItems(mJson);
        }
    }

    public List<AdUnitInfo> getItems() {
        return items;
    }

    /**
     * Static, so the same parsing can run on any JSON object holding a "result" array. A missing
     * array throws JSONException. Entries whose AdUnitInfo constructor throws JSONException are
     * logged and dropped, so the list can be shorter than the array.
     */
    public static List<AdUnitInfo> parseItems(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("result");

        int length = array.length();
        List<AdUnitInfo> list = new ArrayList<AdUnitInfo>(length);
        for (int i = 0; i < length; i++) {
            try {
                AdUnitInfo item = new AdUnitInfo(array.getJSONObject(i));
                list.add(item);
            } catch (org.json.JSONException ex) {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("JSONException: ", ex)));
            }
        }
        return list;
    }



    /**
     * Null for a response made with the no-argument constructor.
     */
    public JSONObject getJson() {
        return mJson;
    }
}
