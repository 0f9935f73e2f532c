package com.renvivel.ycf.kernelctrl.sku;

import com.google.gson.Gson;
import com.renvivel.ycf.database.more.timestamp.SkuDetail;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceDataCenter;

import org.json.JSONObject;

/**
 * A SKU of a group as SkuManager holds it: its detail and, when the server replaced it, the
 * detail it had before.
 */
final class SkuInfo {
    private SkuDetail detail;
    private final boolean hasPrevious;
    private SkuDetail previous;

    SkuInfo(SkuDetail detail, boolean hasPrevious, SkuDetail previous) {
        this.detail = detail;
        this.hasPrevious = hasPrevious;
        this.previous = previous;
    }

    SkuDetail getDetail() {
        return detail;
    }

    String getAttribute(String name) {
        return detail.getJson().optString(name);
    }

    /**
     * The SKU's names by language ("names": {"nameDefault", "nameEn", ...}).
     */
    BestFaceDataCenter.LocalizedName getBestFaceData(String key) {
        JSONObject names = detail.getJson().optJSONObject("names");
        return new Gson().fromJson(names != null ? names.toString() : "{}", BestFaceDataCenter.LocalizedName.class);
    }

    void release() {
        detail = null;
        previous = null;
    }
}
