/*
 * Fetches a user's credit details for a given type and parses them into a CreditResponse.
 * fetchCredit chains promised tasks: it prepares the API client, builds a request, sends it
 * through the no-retry network task, reads the response body and then parses it.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.Credit;
import com.renvivel.model.Model;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

public class NetworkCredit {
    public static PromisedTask<?, ?, Credit.CreditResponse> fetchCredit(final String type, final Long userId, final String token) {
        return ApiClient.prepare().then(new PromisedTask<ApiClient, Void, NetRequest>() {
            @Override
            protected NetRequest run(ApiClient apiClient) {
                // Without a configured credit endpoint the chain is rejected with NOT_INITIALIZED
                // before any request is built.
                if (ApiClient.configs.credit.types == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                    return null;
                }
                // type, userId and token are added as request parameters for the configured credit
                // types address.
                NetRequest netRequest = new NetRequest(ApiClient.configs.credit.types);
                netRequest.addParam("type", type);
                netRequest.addParam("userId", userId);
                netRequest.addParam("token", token);
                return netRequest;
            }
        }).then(NetTask.getNoRetry()).then(ApiClient.readResponse()).then(new PromisedTask<String, Void, Credit.CreditResponse>() {
            @Override
            protected Credit.CreditResponse run(String body) {
                return (Model.modelFromJsonString(Credit.CreditResponse.class, body));
            }
        });
    }

    public static class PointSystem extends Model {
        /**
         * Stays null until it is set from parsed data.
         */
        public Integer credit = null;
    }
}
