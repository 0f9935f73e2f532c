/*
 * Fetches notification campaigns as a chain of promised steps. The request's product parameter is
 * decoded first, then the request is posted once with no retry, and the body is read as a string.
 * Finally the JSON is parsed into a result whose campaign list becomes the chain's output.
 */
package com.renvivel.rulenotification;

import android.net.Uri;

import com.renvivel.model.Model;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

import java.util.List;

public class NetworkTask {
    public static PromisedTask<String, Void, List<NotificationCampaign>> fetchCampaigns(Request req) {
        // The chain starts at once through start(null); a null request skips the rewrite and is
        // passed on as null to the post step.
        return new PromisedTask<Void, Void, Request>() {
            public final String productKey = "product";

            @Override
            protected Request run(Void src) {
                // Replace the product parameter with its URL-decoded value
                if (req != null) {
                    String productCatalog = req.getParam(productKey);
                    if (productCatalog != null) {
                        req.removeParam(productKey);
                        req.addParam(productKey, Uri.decode(productCatalog));
                    }
                }
                return req;
            }
        }.start(null)
                .then(NetTask.postNoRetry())
                .then(new NetTask.BodyStringTask())
                .then(new PromisedTask<String, Void, List<NotificationCampaign>>() {
                    @Override
                    protected List<NotificationCampaign> run(String jsonString) {
                        GetCampaignsResult result = Model.modelFromJsonString(GetCampaignsResult.class, jsonString);
                        // A response without campaigns yields null rather than an empty list, so
                        // callers must check for null.
                        return result.campaigns != null ? result.campaigns : null;
                    }
                });
    }

    public static class GetCampaignsResult extends Model {
        public String status;
        public List<NotificationCampaign> campaigns;
    }

}
