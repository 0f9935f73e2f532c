/*
 * Reports a "re event" trace to the server as an asynchronous task that finishes with no value.
 * BcLib.isPlatformSupported() picks one of two routes. When it is false, the task waits for
 * ApiClient to be prepared and posts to the trace endpoint from the loaded config. When it is
 * true, the task builds the endpoint URL itself, adds account and app fields, and posts at once.
 * Both routes pass the reply through ApiClient.checkResponse() and then drop the body.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

public class ReEventSender {

    public static PromisedTask<?, ?, Void> sendReEvent(final String token, final String type, final Long userId, final Long targetId, final Long timeStamp, final String signature) {
        PromisedTask promisedTask;
        if (!BcLib.isPlatformSupported()) {
            promisedTask = ApiClient.prepare()
                    .then(new PromisedTask<ApiClient, Void, Request>() {
                        @Override
                        protected Request run(ApiClient client) {
                            Request req;
                            // If the config has no trace URL, the task is rejected with
                            // NOT_INITIALIZED and no request is built.
                            if (ApiClient.config.trace.sendReEvent == null) {
                                reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                                req = null;
                            } else {
                                req = new Request(ApiClient.config.trace.sendReEvent);
                                req.addParam("token", token);
                                req.addParam("type", type);
                                req.addParam("userId", userId);
                                req.addParam("targetId", targetId);
                                req.addParam("timeStamp", timeStamp);
                                req.addParam("signature", signature);
                            }
                            return req;
                        }
                    })
                    .then(NetTask.getNoRetry())
                    .then(ApiClient.checkResponse())
                    .then(new PromisedTask<String, Void, Void>() {
                        @Override
                        protected Void run(String body) {
                            return null;
                        }
                    });
        } else {
            // Derives the endpoint from the base URL, switched to https
            String baseUrl = ApiClient.urlResolver.getBaseUrl(AccountManager.getServerType());
            // The text after the last "/" of the base URL is dropped, and the first "http" becomes
            // "https". For example, a base ending in ".../api/v5" gives
            // ".../api/v5.7/trace/send-re-event.action?".
            String apiUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/")).replaceFirst("http", "https") + "/v5.7/trace/send-re-event.action?";
            Request req = new Request(apiUrl);
            req.addParam("aid", AccountManager.getAid());
            req.addParam("appVersion", BcLib.getVersionName());
            req.addParam("apnsType", "gcm");
            req.addParam("token", token);
            req.addParam("type", type);
            req.addParam("userId", userId);
            req.addParam("targetId", targetId);
            req.addParam("timeStamp", timeStamp);
            req.addParam("signature", signature);

            // This route does not wait for ApiClient.prepare(), so the request is posted as soon
            // as it is built.
            promisedTask = new NetTask.PostTask().start(req)
                    .then(ApiClient.checkResponse())
                    .then(new PromisedTask<String, Void, Void>() {
                        @Override
                        protected Void run(String body) {
                            // checkResponse() has already validated the reply, so callers only
                            // learn whether the call succeeded.
                            return null;
                        }
                    });
        }
        return promisedTask;
    }

}
