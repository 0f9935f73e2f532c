/*
 * Holds SKU details parsed from a reply, as a list plus an id-keyed map that callers fill through
 * putSku. The no-argument constructor starts both collections empty. Parsing an OK reply fills
 * only the list and leaves the map empty.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.database.more.timestamp.SkuDetail;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GetSkusResponse extends BaseResponse
{
    private List<SkuDetail> skus;
    /**
     * Parsing never fills this map; only putSku adds entries, and it replaces any existing entry
     * with the same id.
     */
    private Map<Long, SkuDetail> skuMap;

    public GetSkusResponse() {
        this.skus = new ArrayList<>();
        this.skuMap = new HashMap<>();
    }

    public GetSkusResponse(String content) throws JSONException
    {
        super(content);
        // After a non-OK status both collections are null, so getSkus and getSkuMap return null.
        // putSku therefore needs a response built by the no-argument constructor or by an OK
        // parse.
        if (status != NetworkManager.ResponseStatus.OK) {
            skus = null;
            skuMap = null;
            return;
        }
        skuMap = new HashMap<>();
        final JSONArray array = mJson.getJSONArray("skus");
        int len = array.length();
        skus = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            try {
                // Unlike the font and item responses, a SKU that fails to parse is logged and left
                // out. The list can therefore be shorter than the JSON array.
                SkuDetail sku = new SkuDetail(array.getJSONObject(i));
                skus.add(sku);
            } catch (Exception e) {
                Log.error("BC_LOG",Joiner.on("").useForNull("null").join(Arrays.asList("GetSkusResponse","GetSkusResponse create sku metadata exception: "+e.getMessage())));
            }
        }
    }

    /**
     * Replaces the list reference outright. A null argument is stored and later returned by
     * getSkus.
     */
    public void setSkus(List<SkuDetail> skus) {
        this.skus = skus;
    }

    public Collection<SkuDetail> getSkus()
    {
        return skus;
    }

    public void putSku(long skuId, SkuDetail detail) {
        skuMap.put(skuId, detail);
    }

    public Map<Long, SkuDetail> getSkuMap() {
        return skuMap;
    }
}
