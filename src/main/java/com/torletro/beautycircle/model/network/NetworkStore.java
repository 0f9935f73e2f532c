/*
 * Exposes store calls to add a product to a cart, query product details and check out a cart, each
 * returning a Guava ListenableFuture. Every method creates a SettableFuture and starts a
 * PromisedTask chain that builds a Request from ApiClient.config.store. That request is sent
 * through NetTask.getWithDefaultRetry() and ApiClient.getExecutor(), and the last stage either
 * sets the parsed response on the future or passes its TaskError to setException. The future is
 * returned at once, before any network work completes, and an empty or null endpoint makes the
 * request stage reject with NOT_INITIALIZED.
 */
package com.torletro.beautycircle.model.network;

import android.text.TextUtils;

import com.torletro.uma.UMAUniqueID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.Model;
import com.renvivel.model.network.store.AddProductResponse;
import com.renvivel.model.network.store.CheckoutResponse;
import com.renvivel.model.network.store.QueryProductResponse;
import com.pf.common.PfCommon;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

import java.util.ArrayList;
import java.util.List;

public enum NetworkStore {
    /**
     * The single enum constant makes the store one shared instance, reached as
     * NetworkStore.INSTANCE.
     */
    INSTANCE;

    /**
     * Adds a product to the cart; cartId is optional.
     */
    public ListenableFuture<AddProductResponse> addProduct(final String productId, final Long cartId) {
        // The chain's own result is discarded, so callers see the outcome only through this
        // future.
        final SettableFuture<AddProductResponse> future = SettableFuture.create();

        ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request req;
                if (TextUtils.isEmpty(ApiClient.config.store.addProduct)) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                    return null;
                }
                req = new Request(ApiClient.config.store.addProduct);

                req.addParam("productId", productId);
                if(cartId != null) {
                    req.addParam("cartId", cartId);
                }
                // addProduct and checkout both send the UMAUniqueID value obtained with the
                // PfCommon context.
                req.addParam("deviceId", UMAUniqueID.getUniqueId(PfCommon.getContext()));
                return req;
            }
        }).then(NetTask.getWithDefaultRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String response) {
                        AddProductResponse result = Model.modelFromJsonString(AddProductResponse.class, response);
                        // A null parse result is still set as the value, so the future can succeed
                        // while holding null.
                        future.set(result);
                        return null;
                    }

                    // When this stage reports an error, it is passed to setException so the future
                    // fails instead of staying pending.
                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        future.setException(error);
                    }
                });
        return future;
    }

    /**
     * Queries the details of the given products.
     */
    public ListenableFuture<QueryProductResponse> queryProduct(final List<String> productIds, final String language, final String currency, final String locale) {
        final SettableFuture<QueryProductResponse> future = SettableFuture.create();

        ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request req;
                if (TextUtils.isEmpty(ApiClient.config.store.queryProduct)) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                    return null;
                }
                req = new Request(ApiClient.config.store.queryProduct);

                // Each productId is added under the same productId name, in list order.
                for (String productId : productIds) {
                    req.addParam("productId", productId);
                }
                // TextUtils.isEmpty treats null and "" alike, so a blank language, currency or
                // locale is left out of the query.
                if (!TextUtils.isEmpty(language)){
                    req.addParam("language", language);
                }
                if (!TextUtils.isEmpty(currency)){
                    req.addParam("currency", currency);
                }
                if (!TextUtils.isEmpty(locale)){
                    req.addParam("locale", locale);
                }
                return req;
            }
        }).then(NetTask.getWithDefaultRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String response) {
                        // The reply is parsed as a bare list of ProductDetail, which is then
                        // wrapped in a new QueryProductResponse to fit the future's type.
                        ArrayList<QueryProductResponse.ProductDetail> infos = Model.listFromJsonString(QueryProductResponse.ProductDetail.class, response);
                        QueryProductResponse result = new QueryProductResponse();
                        result.products = infos;
                        future.set(result);
                        return null;
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        future.setException(error);
                    }
                });
        return future;
    }

    /**
     * Checks out the given cart.
     */
    public ListenableFuture<CheckoutResponse> checkout(final long cartId, final String currency, final String locale, final String sourceType, final String affiliateType) {
        final SettableFuture<CheckoutResponse> future = SettableFuture.create();

        ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request req;
                if (TextUtils.isEmpty(ApiClient.config.store.checkout)) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                    return null;
                }
                req = new Request(ApiClient.config.store.checkout);

                // cartId is always sent here, unlike addProduct where it is optional; the four
                // string options are added only when non-empty.
                req.addParam("cartId", cartId);
                req.addParam("deviceId", UMAUniqueID.getUniqueId(PfCommon.getContext()));
                if (!TextUtils.isEmpty(currency)){
                    req.addParam("currency", currency);
                }
                if (!TextUtils.isEmpty(locale)){
                    req.addParam("locale", locale);
                }
                if (!TextUtils.isEmpty(sourceType)){
                    req.addParam("sourceType", sourceType);
                }
                if (!TextUtils.isEmpty(affiliateType)){
                    req.addParam("affiliateType", affiliateType);
                }
                return req;
            }
        }).then(NetTask.getWithDefaultRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String response) {
                        CheckoutResponse result = Model.modelFromJsonString(CheckoutResponse.class, response);
                        future.set(result);
                        return null;
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        future.setException(error);
                    }
                });
        return future;
    }
}
