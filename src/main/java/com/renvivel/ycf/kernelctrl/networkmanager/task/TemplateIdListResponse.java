/*
 * Holds a template id list with its revision, total count, ranking revision and maximum template
 * id. It is filled either by parsing an OK reply or, through the no-argument constructor and the
 * setters, by hand. A value of -1 or a null list marks a value that is absent.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;

import java.util.AbstractList;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateIdListResponse extends BaseResponse {

    private static final String TAG = TemplateIdListResponse.class.getSimpleName();

    AbstractList<Long> templateIds;
    int templateRevision;
    int templateTotalCount;
    int rankingRevision;

    long maxTemplateId;

    public TemplateIdListResponse() {
        templateIds = null;
        templateRevision = -1;
        templateTotalCount = -1;
        rankingRevision = -1;
        maxTemplateId = -1;
    }

    /**
     * @throws JSONException if the response string format is invalid
     */
    public TemplateIdListResponse(final String responseString) throws JSONException {
        super(responseString);

        // A non-OK status gives the same -1 and null values as the no-argument constructor.
        if (status != NetworkManager.ResponseStatus.OK) {
            templateIds = null;
            templateRevision = -1;
            templateTotalCount = -1;
            rankingRevision = -1;
            maxTemplateId = -1;
            return;
        }

        // All five keys are required: getString, getInt and getLong throw JSONException when one
        // is missing or not convertible, which aborts construction.
        templateIds = IdListUtils.parseIds(mJson.getString("templates"));
        templateRevision = mJson.getInt("templaterevision");
        templateTotalCount = mJson.getInt("templatetotalcount");
        rankingRevision = mJson.getInt("rankingrevision");

        // maxtid is read as a long, unlike the revisions and the count, which are read as ints.
        maxTemplateId = mJson.getLong("maxtid");
    }

    public AbstractList<Long> getTemplateIds() {
        return templateIds;
    }

    public int getTemplateTotalCount() {
        return templateTotalCount;
    }

    public void setTemplateIds(AbstractList<Long> templateIds) {
        this.templateIds = templateIds;
    }
    
    public void setTemplateRevision(int templateRevision) {
        this.templateRevision = templateRevision;
    }
    
    public void setTemplateTotalCount(int templateTotalCount) {
        this.templateTotalCount = templateTotalCount;
    }
    
    public void setRankingRevision(int rankingRevision) {
        this.rankingRevision = rankingRevision;
    }
    
    public void setMaxTemplateId(long maxTemplateId) {
        this.maxTemplateId = maxTemplateId;
    }

}
