/*
 * Wraps a download-items reply: the base class supplies the status and the raw text, and only an
 * OK reply is parsed into a list of named items with URL, size and modification time. Lookups by
 * name go through findItem and return null whenever parsing was skipped or nothing matches.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import android.net.Uri;

import com.renvivel.model.Model;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetDownloadItemsResponse extends BaseResponse {
    Response response;

    public GetDownloadItemsResponse(String responseText) {
        super(responseText);
        if (status == NetworkManager.ResponseStatus.OK) {
            // For any other status, response stays null, and every accessor below checks for that.
            response = Model.modelFromJsonString(Response.class, mResponseText);
        }
    }

    public static class Response extends Model {
        public static class Item extends Model {
            public long lastModified;
            public String name;
            public Uri url;
            public long urlFileSize;
        }

        public String status;
        public ArrayList<Item> items;

        /**
         * Linear scan that returns the first item whose name equals itemName; items without a name
         * are skipped, and a null itemName matches nothing.
         */
        public Item findItem(String itemName) {
            if (items != null) {
                for (final Item item : items) {
                    if (item.name != null) {
                        if (item.name.equals(itemName)) {
                            return item;
                        }

                    }
                }
            }

            return null;
        }
    }

    /**
     * Null if the reply was not OK, the item is missing, or the item has no URL.
     */
    public String getItemUrl(String itemName) {
        String ret = null;
        if (response != null) {
            final Response.Item item = response.findItem(itemName);
            if (item != null && item.url != null) {
                ret = item.url.toString();
            }
        }
        return ret;
    }

    public Response.Item getItem(String itemName) {
        return (response == null) ? null : response.findItem(itemName);
    }

    public List<Response.Item> getItems() {
        // Returns a read-only view over the parsed list, or null when the response was not OK or has no items.
        return (response != null && response.items != null ? Collections.unmodifiableList(response.items) : null);
    }
}
