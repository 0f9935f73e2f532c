/*
 * Parses a status reply into per-category template information, collage and frame category status,
 * SKU timestamps and notice revision data. The constructor reads everything once from the JSON
 * parsed by BaseResponse, and the getters only look up stored values, returning null or -1 when
 * something is absent. Parsing is partly tolerant: a bad content-status entry, collage status,
 * frame status or notice is logged and skipped. Missing required objects, or an exception from a
 * SKU entry, propagate out of the constructor.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.renvivel.ycf.database.more.timestamp.TypeTimestamp;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetStatusResponse extends BaseResponse {
    private RevisionInfo notice;
    private final Map<TemplateQuery, CategoryInfo> statusMap;
    private final List<TypeTimestamp> skuList;
    private TemplateCategoryStatus collageStatus;
    private TemplateCategoryStatus frameStatus;
    private JSONArray skuArray;

    GetStatusResponse(String jsonString) throws JSONException {
        super(jsonString);
        // Error!
        if (status != NetworkManager.ResponseStatus.OK) {
            notice = null;
            statusMap = null;
            skuList = null;
            return;
        }

        final JSONObject jsonobject = mJson;
        final JSONObject templateStatus = jsonobject.getJSONObject("templateStatus");
        final JSONArray contentStatusList = templateStatus.getJSONArray("contentStatus");
        final JSONObject ymkStatus = jsonobject.getJSONObject("ymkStatus");
        final int len = contentStatusList.length();

        statusMap = new HashMap<TemplateQuery, CategoryInfo>();
        for (int i = 0; i < len; ++i) {
            try {
                // Entries are keyed by category and collage type; a later entry with an equal key
                // replaces the earlier one in the map.
                final CategoryInfo info = new CategoryInfo(contentStatusList.getJSONObject(i));
                statusMap.put(new TemplateQuery(info.getCategory(), info.getCollageType()), info);
            } catch (final Exception e) {
                Log.d("GetStatusResponse", "TEMPLATE_STATUS", e);
            }
        }

        // collageStatus and frameStatus are optional. When the key is absent the field stays null,
        // which is the same result as a parse failure.
        if (templateStatus.has("collageStatus")) {
            final JSONObject collageStatusObj = templateStatus.getJSONObject("collageStatus");
            try {
                collageStatus = new TemplateCategoryStatus(collageStatusObj);
            } catch (final Exception e) {
                collageStatus = null;
                Log.d("GetStatusResponse", "COLLAGE_STATUS", e);
            }
        }

        if (templateStatus.has("frameStatus")) {
            final JSONObject frameStatusObj = templateStatus.getJSONObject("frameStatus");
            try {
                frameStatus = new TemplateCategoryStatus(frameStatusObj);
            } catch (final Exception e) {
                frameStatus = null;
                Log.d("GetStatusResponse", "FRAME_STATUS", e);
            }
        }

        // skuArray keeps the raw JSON alongside the parsed list, and both stay null when skuStatus
        // is absent.
        if (ymkStatus.has("skuStatus")) {
            skuArray = ymkStatus.getJSONArray("skuStatus");
            final int latestSkuSize = skuArray.length();
            skuList = new ArrayList<TypeTimestamp>(latestSkuSize);
            for (int i = 0; i < latestSkuSize; i++) {
                skuList.add(new TypeTimestamp(skuArray.getJSONObject(i)));
            }
        } else {
            skuList = null;
        }

        // noticeStatus itself is required, since getJSONObject throws when it is missing, but a
        // failure while building RevisionInfo only clears notice.
        final JSONObject noticeStatusObj = jsonobject.getJSONObject("noticeStatus");
        try {
            this.notice = new RevisionInfo(noticeStatusObj);
        } catch (final Exception e) {
            this.notice = null;
            Log.d("GetStatusResponse", "NOTICE_STATUS", e);
        }
    }

    public RevisionInfo getNotice() {
        return notice;
    }

    /**
     * -1 signals that there is no notice, which also covers a non-OK response.
     */
    public long getNoticeVersion() {
        return this.notice != null ? this.notice.getMaxId() : -1;
    }

    public CategoryInfo getStatus(final CategoryType category, final CollageType collageType) {
        final TemplateQuery key = new TemplateQuery(category, collageType);
        // Null is returned both for an unknown key and for a response whose map was never built.
        return statusMap != null && statusMap.containsKey(key) ? statusMap.get(key) : null;
    }

    public long getVersion(final CategoryType category) {
        // Plain categories are stored under CollageType.NONE; -1 means there is no entry.
        final CategoryInfo info = getStatus(category, CollageType.NONE);
        return info != null ? info.getMaxTid() : -1;
    }

    /**
     * Returns the larger maximum template id of the modern and classic collage entries; for
     * example, 12 and 15 give 15. A missing entry counts as -1, so when both are missing the
     * result is -1.
     */
    public long getCollageVersion() {
        final TemplateQuery keymodern = new TemplateQuery(CategoryType.COLLAGES, CollageType.MODERN);
        final long ver1 = statusMap != null && statusMap.containsKey(keymodern) ? statusMap.get(keymodern).getMaxTid() : -1;

        final TemplateQuery keyclassic = new TemplateQuery(CategoryType.COLLAGES, CollageType.CLASSIC);
        final long ver2 = statusMap != null && statusMap.containsKey(keyclassic) ? statusMap.get(keyclassic).getMaxTid() : -1;

        return ver1 > ver2 ? ver1 : ver2;
    }

    /**
     * Only collages and frames carry a category status; any other category gets null.
     */
    public TemplateCategoryStatus getCategoryStatus(final CategoryType category) {
        if (category == CategoryType.COLLAGES) {
            return collageStatus;
        } else if (category == CategoryType.FRAMES) {
            return frameStatus;
        }
        return null;
    }
    
    public List<TypeTimestamp> getSkuList(){
        return this.skuList;
    }
    
    public JSONArray getSkuArray(){
        return this.skuArray;
    }
}
