package com.renvivel.ycf.widgetpool.panel.bestfacepanel;

import android.app.Activity;
import android.net.Uri;

import com.renvivel.ycf.Globals;

/**
 * Reads a "try it" link that opened the editor: its data URI names an instant-beautify SKU
 * (SkuGuid) and one of its items (SkuItemGuid).
 */
public final class SkuTemplateUtils {

    private static final String PARAM_SKU_GUID = "SkuGuid";
    private static final String PARAM_ITEM_GUID = "SkuItemGuid";

    public static class SkuTryItUrl {
        public final String skuGuid;
        public final String itemGuid;

        SkuTryItUrl(String skuGuid, String itemGuid) {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
        }
    }

    private SkuTemplateUtils() {
    }

    /** The SKU and item of the link, or null when the activity was not opened by one. */
    public static SkuTryItUrl getSkuTryItUrl(Activity activity) {
        Uri uri = activity == null || activity.getIntent() == null ? null : activity.getIntent().getData();
        if (uri == null || uri.isOpaque()) {
            return null;
        }
        String skuGuid = uri.getQueryParameter(PARAM_SKU_GUID);
        String itemGuid = uri.getQueryParameter(PARAM_ITEM_GUID);
        return skuGuid == null || itemGuid == null ? null : new SkuTryItUrl(skuGuid, itemGuid);
    }

    /** The best-face template of the link's item, or null. */
    public static BestFaceDataCenter.FaceTemplate getTemplate(Activity activity) {
        SkuTryItUrl url = getSkuTryItUrl(activity);
        return url == null ? null : Globals.getInstance().bestFacesByName.get(url.itemGuid);
    }
}
