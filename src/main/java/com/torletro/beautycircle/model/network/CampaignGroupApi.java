/*
 * Fetches one page of campaign groups from the campaign.listGroup endpoint in ApiClient.config and
 * turns the reply into a typed list. Once ApiClient.getInstance() resolves, a Request is built,
 * passed through NetTask.postNoRetry() and ApiClient.getExecutor(), and the resulting response
 * string is parsed.
 */
package com.torletro.beautycircle.model.network;

import android.text.format.DateUtils;

import com.torletro.beautycircle.model.CampaignGroup;
import com.pf.common.cache.CachePolicies;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

public class CampaignGroupApi {

    /**
     * Lists campaign groups; the response is cached for one week.
     */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<CampaignGroup>> listCampaignGroups(final int offset, final int limit) {
        return ApiClient.getInstance().then (
                new PromisedTask<ApiClient, Void, Request>() {
                    @Override
                    protected Request run(ApiClient client) {
                        Request req;
                        // A null endpoint makes this stage reject with the NOT_INITIALIZED code
                        // and return null instead of a Request.
                        if (ApiClient.config.campaign.listGroup == null) {
                            reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                            return null;
                        }
                        req = new Request(ApiClient.config.campaign.listGroup);
                        // offset and limit are sent exactly as given, with no range check here.
                        req.addParam("offset", offset);
                        req.addParam("limit", limit);
                        req.setAsync(true);
                        req.setCachePolicy(new CachePolicies.TimeGapPolicy(DateUtils.WEEK_IN_MILLIS));
                        return req;
                    }
                }).then(NetTask.postNoRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.ListResponse<CampaignGroup>>(){
                    @Override
                    protected NetworkCommon.ListResponse<CampaignGroup> run(String response) {
                        // Parsing is left to the ListResponse constructor, which receives
                        // CampaignGroup.class and the raw string.
                        return new NetworkCommon.ListResponse<>(CampaignGroup.class, response);
                    }
                });
    }
}
