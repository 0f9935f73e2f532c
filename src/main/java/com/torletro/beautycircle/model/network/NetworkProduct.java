/*
 * Calls the product and SKU endpoints as promise chains, each built the same way. ApiClient.init()
 * is followed by a task that builds a Request from a URL in ApiClient.serverConfig.product, then
 * NetTask sends it once without retry, ApiClient.parseResponse() unwraps the reply, and a final
 * task turns the string into a result. Before building a request, every method checks that its
 * endpoint URL is configured and rejects with NOT_INITIALIZED if it is not. SkuListResult can also
 * be written to Cache, under a key made from the same query arguments used to fetch it.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.ProductFeature;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

import java.util.ArrayList;
import java.util.Date;

public class NetworkProduct {

    /**
     * Counts returned after a rating change, filled from the response JSON by
     * Model.modelFromJsonString in updateRating.
     */
    public static class UpdateRatingResult extends Model {
        public Long reviewerCount;
        public Long ratingCount;
    }

    public static class GetSkuInfoResult extends Model {
        public Sku.SkuInfo results;
    }

    /**
     * SKU listing parsed by NetworkCommon.ListResponse, which also carries the key it is cached
     * under through Cache.Cacheable.
     */
    public static class SkuListResult extends NetworkCommon.ListResponse<Sku> implements Cache.Cacheable {

        /**
         * Set only by the two-argument constructor, so an instance made with the no-argument
         * constructor reports a null cache key.
         */
        private String cacheId;

        /**
         * Leaves cacheId null.
         */
        public SkuListResult() {
            super();
        }

        public SkuListResult(String resultJson, String cacheId) {
            super(Sku.class, resultJson);
            this.cacheId = cacheId;
        }

        /**
         * Joins the query arguments with underscores and appends
         * AccountManager.getCacheKeySuffix() with no separator. Null arguments become the text
         * "null" through string concatenation. For example, brand "A", no type, category "Lips",
         * order "new", offset 0 and limit 20 give "ListSkuTypeResult_A_null_Lips_new_0_20"
         * followed by the suffix.
         */
        public static String buildCacheId(String brandName, String typeName, String categoryName, String orderType, Integer offset, Integer limit) {
            return "ListSkuTypeResult_" + brandName + "_" + typeName + "_" + categoryName + "_" + orderType + "_" + offset + "_" + limit + AccountManager.getCacheKeySuffix();
        }

        /*
         * Cacheable
         */
        @Override
        public String getCacheKey() {
            return cacheId;
        }

        /**
         * Packs this listing into a Cache row stamped with the current time, with type set to this
         * class's name so the row can be told apart from other cached kinds.
         */
        @Override
        public Cache toCache() {
            Cache cache = new Cache();
            cache.id = getCacheKey();
            cache.lastModified = new Date();
            cache.type = SkuListResult.class.getName();
            // Only the results list is serialized as a JSON array; no other field of the response
            // is written to the cache data.
            cache.data = Model.listToJsonArray(results).toString();
            return cache;
        }
    }

    /**
     * POSTs userId, offset and limit to the feature-by-user endpoint and parses the reply as a
     * list of ProductFeature.
     */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<ProductFeature>> listProductFeaturesByUser(final long userId, final int offset, final int limit) {
        return ApiClient.init().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request request = null;
                // An unset URL means the server config has no such endpoint. reject marks the task
                // failed with NOT_INITIALIZED, and the still-null request is returned.
                if (ApiClient.serverConfig.product.listProductFeatureByUser == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                } else {
                    request = new Request(ApiClient.serverConfig.product.listProductFeatureByUser);
                    request.addParam("userId", userId);
                    request.addParam("offset", offset);
                    request.addParam("limit", limit);
                }
                return request;
            }
        }).then(NetTask.postNoRetry()).then(ApiClient.parseResponse())
        .then(new PromisedTask<String, Void, NetworkCommon.ListResponse<ProductFeature>>() {
            @Override
            protected NetworkCommon.ListResponse<ProductFeature> run(String s) {
                return new NetworkCommon.ListResponse<>(ProductFeature.class, s);
            }
        });
    }

    public static class ListSkuTypeResult extends Model {
        public ArrayList<Sku.Type> results;
    }

    /**
     * POSTs the brand name and parses the reply into ListSkuTypeResult through
     * Model.modelFromJsonString.
     */
    public static PromisedTask<?, ?, ListSkuTypeResult> listSkuTypes(final String brandName) {
        return ApiClient.init().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request request = null;
                if (ApiClient.serverConfig.product.listSkuType == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                } else {
                    request = new Request(ApiClient.serverConfig.product.listSkuType);
                    request.addParam("brandName", brandName);
                }
                return request;
            }
        }).then(NetTask.postNoRetry()).then(ApiClient.parseResponse())
        .then(new PromisedTask<String, Void, ListSkuTypeResult>() {
            @Override
            protected ListSkuTypeResult run(String s) {
                return Model.modelFromJsonString(ListSkuTypeResult.class, s);
            }
        });
    }

    /**
     * POSTs all six listing filters and wraps the reply in a SkuListResult whose cache key is
     * derived from those same filters.
     */
    public static PromisedTask<?, ?, SkuListResult> listSku(final String brandName, final String typeName, final String categoryName, final String orderType, final Integer offset, final Integer limit) {
        return ApiClient.init().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request request = null;
                if (ApiClient.serverConfig.product.listSku == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                } else {
                    request = new Request(ApiClient.serverConfig.product.listSku);
                    request.addParam("brandName", brandName);
                    request.addParam("typeName", typeName);
                    request.addParam("categoryName", categoryName);
                    request.addParam("orderType", orderType);
                    // offset and limit are boxed Integers, so a caller may pass null, and that
                    // null is handed to addParam unchanged.
                    request.addParam("offset", offset);
                    request.addParam("limit", limit);
                }
                return request;
            }
        }).then(NetTask.postNoRetry()).then(ApiClient.parseResponse())
            .then(new PromisedTask<String, Void, SkuListResult>() {
            @Override
            protected SkuListResult run(String s) {
                // The key is built from the captured method arguments rather than from the
                // response, so two calls with equal arguments map to the same cache id.
                String buildCacheId = SkuListResult.buildCacheId(brandName, typeName, categoryName, orderType, offset, limit);
                return new SkuListResult(s, buildCacheId);
            }
        });
    }

    /**
     * POSTs the SKU id as bcSkuId and the viewer as curUserId, then parses the reply into
     * GetSkuInfoResult. userId is a boxed Long and may be null.
     */
    public static PromisedTask<?, ?, GetSkuInfoResult> getSkuInfo(final long skuId, final Long userId) {
        return ApiClient.init().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request request = null;
                if (ApiClient.serverConfig.product.getSkuInfo == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                } else {
                    request = new Request(ApiClient.serverConfig.product.getSkuInfo);
                    request.addParam("bcSkuId", skuId);
                    request.addParam("curUserId", userId);
                }
                return request;
            }
        }).then(NetTask.postNoRetry()).then(ApiClient.parseResponse())
        .then(new PromisedTask<String, Void, GetSkuInfoResult>() {
            @Override
            protected GetSkuInfoResult run(String s) {
                return Model.modelFromJsonString(GetSkuInfoResult.class, s);
            }
        });
    }

    /**
     * Sends the rating with GET rather than POST. It attaches the current account token and parses
     * the returned reviewer and rating counts.
     */
    public static PromisedTask<?, ?, UpdateRatingResult> updateRating(final long skuId, final Long userId, final int curRating) {
        return ApiClient.init().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request request = null;
                if (ApiClient.serverConfig.product.updateRating == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                } else {
                    request = new Request(ApiClient.serverConfig.product.updateRating);
                    request.addParam("bcSkuId", skuId);
                    // The userId argument is sent under the parameter name postId.
                    request.addParam("postId", userId);
                    request.addParam("curRating", curRating);
                    // The token is read from AccountManager when this task runs, not when
                    // updateRating is called, so it reflects whichever account is active at send
                    // time.
                    request.addParam("token", AccountManager.getAccountToken());
                }
                return request;
            }
        }).then(NetTask.getNoRetry()).then(ApiClient.parseResponse())
        .then(new PromisedTask<String, Void, UpdateRatingResult>() {
            @Override
            protected UpdateRatingResult run(String s) {
                return Model.modelFromJsonString(UpdateRatingResult.class, s);
            }
        });
    }

    /**
     * Records a try-on of the SKU with GET. The response still passes through parseResponse, but
     * its body is then discarded, so the chain yields only success or failure.
     */
    public static PromisedTask<?, ?, Void> trySku(final long skuId) {
        return ApiClient.init().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request request = null;
                if (ApiClient.serverConfig.product.trySku == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                } else {
                    request = new Request(ApiClient.serverConfig.product.trySku);
                    request.addParam("bcSkuId", skuId);
                }

                return request;
            }
        }).then(NetTask.getNoRetry()).then(ApiClient.parseResponse())
            .then(new PromisedTask<String, Void, Void>() {
            @Override
            protected Void run(String s) {
                // Nothing is parsed from the body; the chain completes with a null value.
                return null;
            }
        });
    }

    /**
     * Reports a product comment with GET. Unlike updateRating, the token comes from the caller
     * instead of AccountManager.
     */
    public static PromisedTask<?, ?, Void> reportComment(final String token, final long commentId, final String reason) {
        return ApiClient.init().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request req = null;
                if (ApiClient.serverConfig.product.reportProdComment == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                } else {
                    req = new Request(ApiClient.serverConfig.product.reportProdComment);
                    req.addParam("token", token);
                    req.addParam("commentId", commentId);
                    req.addParam("reason", reason);
                }
                return req;
            }
        }).then(NetTask.getNoRetry()).then(ApiClient.parseResponse())
          .then(new PromisedTask<String, Void, Void>() {
            @Override
            protected Void run(String s) {
                // As in trySku, the parsed response is dropped and the chain ends with null.
                return null;
            }
        });
    }
}
