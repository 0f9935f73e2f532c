/*
 * Reports a try of a post's look by sending postId and the AccountManager user id to
 * config.look.tryLook through a single PromisedTask chain.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

public class LookApi {
    /**
     * Resolves with null once the call succeeds and ignores the response body; a null endpoint in
     * config rejects with NOT_INITIALIZED instead.
     */
    public static PromisedTask<?, ?, Void> tryLook(final long postId) {
        return ApiClient.getInstance().then (
                new PromisedTask<ApiClient, Void, Request>() {
                    @Override
                    protected Request run(ApiClient client) {
                        Request req;
                        if (ApiClient.config.look.tryLook == null) {
                            reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                            return null;
                        }
                        req = new Request(ApiClient.config.look.tryLook);
                        req.addParam("postId", postId);
                        // The user id is read when this stage runs, after ApiClient.getInstance()
                        // resolves, rather than when tryLook is called.
                        req.addParam("userId", AccountManager.getUserId());
                        return req;
                    }
                }).then(NetTask.getNoRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String response) {
                        return null;
                    }
                });
    }
}
