/*
 * Fetches a user's feed of posts and the creators reacting to a feed entry. Each method builds a
 * Request from ApiClient.config.feed, posts it through NetTask.postNoRetry() and
 * ApiClient.getExecutor(), and parses the reply into a typed list. Both methods reject with the
 * NOT_INITIALIZED code and build no Request when their endpoint is missing from config.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.Creator;
import com.torletro.beautycircle.model.Post;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

public class FeedApi {
    /**
     * Pages through the feed for accountId; accountId, seq and limit are all passed to addParam as
     * given, including when they are null.
     */
    public static PromisedTask<?, ?, NetworkCommon.EventResultList<Post>> listMyFeed(final Long accountId, final String seq, final Integer limit) {
        return ApiClient.getInstance().then (
                new PromisedTask<ApiClient, Void, Request>() {
                    @Override
                    protected Request run(ApiClient client) {
                        Request req;
                        if (ApiClient.config.feed.listMyFeed == null) {
                            reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                            return null;
                        }
                        req = new Request(ApiClient.config.feed.listMyFeed);
                        req.addParam("userId", accountId);
                        req.addParam("seq", seq);
                        req.addParam("limit", limit);
                        return req;
                    }
                }).then(NetTask.postNoRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.EventResultList<Post>>(){
                    @Override
                    protected NetworkCommon.EventResultList<Post> run(String response) {
                        // The result is an EventResultList of Post, built by handing Post.class
                        // and the raw string to its constructor.
                        return new NetworkCommon.EventResultList<>(Post.class, response);
                    }
                });
    }

    /**
     * Lists Creator records for the feed entry keyed by actKey, paged by seq and limit, which are
     * also added even when null.
     */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Creator>> listFeedReact(final String actKey, final String seq, final Integer limit) {
        return ApiClient.getInstance().then (
                new PromisedTask<ApiClient, Void, Request>() {
                    @Override
                    protected Request run(ApiClient client) {
                        Request req;
                        if (ApiClient.config.feed.listFeedReact == null) {
                            reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                            return null;
                        }
                        req = new Request(ApiClient.config.feed.listFeedReact);
                        req.addParam("actKey", actKey);
                        req.addParam("seq", seq);
                        req.addParam("limit", limit);
                        return req;
                    }
                }).then(NetTask.postNoRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.ListResponse<Creator>>(){
                    @Override
                    protected NetworkCommon.ListResponse<Creator> run(String response) {
                        // Parsing is left to the ListResponse constructor, with Creator.class as
                        // the element type.
                        return new NetworkCommon.ListResponse<>(Creator.class, response);
                    }
                });
    }
}
