/*
 * Parses a template revision reply: the template and ranking revision numbers, a total count, the
 * highest template id and the templates it lists. The package-private constructor passes the JSON
 * to BaseResponse and reads the inherited status and mJson.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager.ResponseStatus;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateRevisionResponse extends BaseResponse {
    private final int totalCount;
    private final int templateRevision;
    private final int rankingRevision;
    private final long maxTid;
    /**
     * Initialized at declaration, so it is an empty list rather than null for a non-OK reply.
     */
    private final List<StickerRecord> templates = new ArrayList<StickerRecord>();

    TemplateRevisionResponse(String json) throws JSONException {
        super(json);
        // -1 in every numeric field marks a non-OK reply, while an OK reply that lacks a field
        // reads 0 instead.
        if (status != ResponseStatus.OK) {
            templateRevision = -1;
            totalCount = -1;
            rankingRevision = -1;
            maxTid = -1;

        } else {
            JSONObject o = this.mJson;
            // optInt and optLong fall back to 0 when a key is absent, and the keys are
            // case-sensitive, so "templaterevision" and "totalCount" must match the reply exactly.
            templateRevision = o.optInt("templaterevision", 0);
            totalCount = o.optInt("totalCount", 0);
            rankingRevision = o.optInt("rankingrevision", 0);
            maxTid = o.optLong("maxtid", 0);

            o = this.mJson;
            // Unlike the numeric fields, the "templates" array is required, and its absence throws
            // JSONException.
            final JSONArray templatesArray = o.getJSONArray("templates");
            final int len = templatesArray.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject ObjTemplate = (JSONObject) templatesArray.get(i);
                    StickerRecord template = new StickerRecord(ObjTemplate);
                    templates.add(template);
                } catch (Exception e) {
                    Log.error("RetrieveTemplateResponseV2", Joiner.on("").useForNull("null").join(Arrays.asList( "Exception: ",  e )));
                    // The nulls keep entry positions aligned with the JSON array.
                    templates.add(null);
                }
            }
        }
    }

    public int getTemplateRevision() {
        return templateRevision;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getRankingRevision() {
        return rankingRevision;
    }

    public long getMaxTid() {
        return maxTid;
    }

    public List<StickerRecord> getTemplates() {
        return this.templates;
    }
}
