/*
 * Parses a promotion pages reply into a status and a list of pages, each with an id, a page URL
 * and a zip URL, and lets callers look up a page URL by id.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import android.net.Uri;

import com.renvivel.model.Model;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Get Promotion Pages Response
 * entity class for Get Promotion Pages API response
 */
public class GetPromotionPagesResponse {
    public PromotionPages promotionPages;

    public GetPromotionPagesResponse(String jsonText) {
        promotionPages = Model.modelFromJsonString(PromotionPages.class, jsonText);
    }

    public NetworkManager.ResponseStatus getStatus() {
        String statusName = (promotionPages != null ? promotionPages.status : null);
        // A missing model or status maps to ERROR. Otherwise the status is upper-cased with
        // Locale.US, so "ok" becomes OK, and a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        return statusName == null ? NetworkManager.ResponseStatus.ERROR :
                NetworkManager.ResponseStatus.valueOf(statusName.toUpperCase(Locale.US));
    }

    public Uri getPageUrl(String pageId) {
        // Returns the URL of the first page whose id equals pageId, or null for a null or empty id
        // or when nothing matches.
        if (promotionPages != null && promotionPages.pages != null && pageId != null && !pageId.isEmpty()) {
            for (PromotionPages.Page page : promotionPages.pages) {
                if (pageId.equals(page.id)) {
                    return page.pageURL;
                }
            }
        }
        return null;
    }

    public static class PromotionPages extends Model {
        public String status;
        public ArrayList<Page> pages;

        public static class Page extends Model {
            public String id;
            public Uri pageURL;
            public Uri pageZipURL;
        }
    }
}
