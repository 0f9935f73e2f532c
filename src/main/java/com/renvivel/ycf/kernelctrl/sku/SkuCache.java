package com.renvivel.ycf.kernelctrl.sku;

import com.renvivel.ycf.database.more.timestamp.TypeTimestamp;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.pf.common.utility.Log;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKU types (type and lastModified) of the last status reply that SkuManager loaded.
 */
final class SkuCache {
    private static final String KEY = "SKU_TYPES";

    private SkuCache() {
    }

    /**
     * @return the saved types, or null when none are saved
     */
    static List<TypeTimestamp> loadSkuTypes() {
        String saved = PreferenceHelper.getString(KEY, "");
        if (saved.isEmpty()) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(saved);
            List<TypeTimestamp> types = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                types.add(new TypeTimestamp(array.getJSONObject(i)));
            }
            return types;
        } catch (Exception e) {
            Log.e("SkuCache", "loadSkuTypes", e);
            return null;
        }
    }

    static void saveSkuTypes(JSONArray types) {
        if (types != null) {
            PreferenceHelper.setString(KEY, types.toString());
        }
    }
}
