/*
 * Parses an items reply into Item entries, each a name and a URI, and does so only when the status
 * is OK. Failed entries become null slots and malformed URLs become null URIs.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetItemsResponse extends BaseResponse
{
    /**
     * Null for the no-argument constructor and for non-OK replies.
     */
    private Collection<Item> items;

    public GetItemsResponse()
    {
    }

    public GetItemsResponse(String content) throws JSONException
    {
        super(content);
        if (status != NetworkManager.ResponseStatus.OK) {
            items = null;
            return;
        }
        // A missing "items" array throws JSONException out of the constructor.
        final JSONArray array = mJson.getJSONArray("items");
        int len = array.length();
        items = new ArrayList<Item>(len);
        for (int i = 0; i < len; i++) {
            try {
                // Item throws JSONException when name or url is missing. That is caught here and
                // recorded as null, so list positions keep matching the JSON array.
                items.add(new Item(array.getJSONObject(i)));
            } catch (Exception e) {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e)));
                items.add(null);
            }
        }
    }

    public Collection<Item> getItems()
    {
        return items;
    }

    public static class Item
    {
        private String name;
        private URI uri;

        public Item(JSONObject json) throws JSONException
        {
            this.name = json.getString("name");
            final String uriString = json.getString("url");
            try {
                // On bad URI syntax the item keeps its name and gets a null uri.
                this.uri = URI.create(uriString);
            } catch (Exception e) {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Failed to create URI: ", uriString)));
                uri = null;
            }
        }

        public URI getUri()
        {
            return uri;
        }
    }
}
