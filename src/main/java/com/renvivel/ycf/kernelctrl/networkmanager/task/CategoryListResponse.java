/*
 * Parses a category list reply into CollageCategory objects and lines them up with a requested ID
 * list, preferring a caller-supplied cache over server entries.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.database.more.category.CollageCategory;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryListResponse extends BaseResponse {


    List<CollageCategory> categories;

    /**
     * Leaves status OK and categories null; callers in this package assign categories directly.
     */
    public CategoryListResponse() {

    }


    public CategoryListResponse(String s, Map<Long, CollageCategory> cachedCategories, List<Long> categoryIds) throws JSONException {
        super(s);

        if (status != NetworkManager.ResponseStatus.OK) {
            categories = null;
            return;
        }


        // A missing "categoryList" array throws JSONException out of the constructor.
        JSONArray array = mJson.getJSONArray("categoryList");

        int length = array.length();
        Map<Long, CollageCategory> map = new HashMap<Long, CollageCategory>();


        for (int i = 0; i < length; i++) {
            try {
                CollageCategory category = new CollageCategory(array.getJSONObject(i));
                // If the server lists the same ID twice, the later entry wins.
                map.put(category.getCategoryId(), category);
            } catch (Exception e) {
                // An entry that fails to parse is logged and skipped, so it counts as absent when
                // the list is assembled below.
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e)));
            }
        }

        // The result has exactly one slot per requested ID, in request order, with null where
        // neither the cache nor the server has that ID. For IDs [5, 7, 9], a cache holding 7 and a
        // server list holding 5 and 7 give [server 5, cached 7, null].
        categories = new ArrayList<CollageCategory>(categoryIds.size());

        // Cached categories take precedence over the ones from the server
        for(int i=0;i<categoryIds.size();i++){
            long id=categoryIds.get(i);
            CollageCategory category;
            if (cachedCategories!=null && cachedCategories.containsKey(id)) {
                category = cachedCategories.get(id);
            } else if(map.containsKey(id)) {
                category = map.get(id);
            } else {
                category = null;
            }

            categories.add(category);
        }
    }


    public List<CollageCategory> getCategories() {
        return categories;
    }
}
