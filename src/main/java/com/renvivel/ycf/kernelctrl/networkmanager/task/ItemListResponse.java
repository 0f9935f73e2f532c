/*
 * Parses a reply whose "result" array lists AdUnitBundle objects, and leaves items null when the
 * status is not OK; AdUnitTask builds it from the server text.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.database.ad.AdUnitBundle;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListResponse extends BaseResponse {

    private List<AdUnitBundle> items;

    /**
     * Gives status OK, no JSON and null items.
     */
    public ItemListResponse(){}

    /**
     * Creates the response from the JSON text
     */
    public ItemListResponse(String s) throws JSONException {
        super(s);

        if (status != NetworkManager.ResponseStatus.OK) {
            this.items = null;
        } else {
            this.items = parseItems(mJson);
        }
    }

    /**
     * A missing "result" array throws JSONException. Any exception from a single AdUnitBundle
     * entry is logged and that entry is dropped, so the list may be shorter than the array.
     */
    public static List<AdUnitBundle> parseItems(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("result");

        int length = array.length();
        List<AdUnitBundle> list = new ArrayList<AdUnitBundle>(length);
        for (int i = 0; i < length; i++) {
            try {
                AdUnitBundle item = new AdUnitBundle(array.getJSONObject(i));
                list.add(item);
            } catch (Exception e) {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e)));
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
