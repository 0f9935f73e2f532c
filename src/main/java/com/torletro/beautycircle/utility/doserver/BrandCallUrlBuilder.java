/*
 * Builds a consultation deep-link NetRequest for a beauty advisor and hands it back through a
 * SettableFuture that completes once two chained server lookups finish. The request starts with
 * the advisor id and optional name and avatar. The isBA lookup adds BrandId and BAIsActive. The
 * brand lookup then adds FeePerMin. A failed isBA step fails the future, while a failed brand step
 * still delivers the request with BAIsActive set to false.
 */
package com.torletro.beautycircle.utility.doserver;

import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.model.UserInfo;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.PromisedTask;

import java.io.IOException;

public final class BrandCallUrlBuilder {
    /**
     * A null UserInfo yields an already-failed future carrying an IOException instead of throwing.
     */
    public static ListenableFuture<NetRequest> requestBrandCallForUser(UserInfo info) {
        if (info != null) {
            return requestBrandCallForBa(info.id, info.displayName, info.avatarUrl);
        }
        return Futures.immediateFailedFuture(new IOException("user info is null"));
    }

    /**
     * Callbacks on other threads mutate the shared request before completing the future, so
     * callers should read it only after the future resolves.
     */
    public static ListenableFuture<NetRequest> requestBrandCallForBa(final long baUserId, final String name, final Uri avatar) {
        final SettableFuture<NetRequest> future = SettableFuture.create();
        final NetRequest request = new NetRequest("ymk://action_consult/brand_call_from_bc_ba?");
        request.addParam("BAId", baUserId);
        if (!TextUtils.isEmpty(name)) {
            request.addParam("BAName", name);
        }
        if (avatar != null) {
            request.addParam("BAAvatar", avatar);
        }

        // The first step's result supplies the brand id and the active flag, and its return value
        // feeds the callback below.
        DoNetworkBA.isBA(baUserId).then(new PromisedTask<DoNetworkBA.Result<DoNetworkBA.IsBAResult>, Object, DoNetworkBrand.Result<DoNetworkBrand.BrandResult>>() {
            @Override
            protected DoNetworkBrand.Result<DoNetworkBrand.BrandResult> run(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                if (result != null && result.getResult() != null) {
                    request.addParam("BrandId", result.getResult().getBrandId());
                    request.addParam("BAIsActive", result.getResult().isActive());
                    try {
                        // get() blocks this callback until the brand lookup finishes, and the
                        // brand result becomes the input of the next stage.
                        return DoNetworkBrand.getBrand(result.getResult().getBrandId()).get();
                    } catch (Throwable e) {
                        // The brand lookup failed, so the request is delivered anyway without
                        // FeePerMin, with BAIsActive replaced by false.
                        request.removeParam("BAIsActive");
                        request.addParam("BAIsActive", false);
                        future.set(request);
                    }
                } else {
                    // A missing BA record is routed through onError, which fails the returned
                    // future.
                    onError(new TaskError().setMessage("User is not a BA!"));
                }
                return null;
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                super.onError(error);
                // Only this first stage turns an error into a failed future.
                future.setException(error);
            }
        }).then(new PromisedTask.PromisedTaskCallback() {
            @Override
            protected void onDone(Object result) {
                //noinspection unchecked
                handleBrandResult((DoNetworkBrand.Result<DoNetworkBrand.BrandResult>) result);
            }

            // With a brand, the per-minute fee is added; without one, BAIsActive is forced to
            // false. In both cases the future completes successfully.
            protected void handleBrandResult(final DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                if (result != null && result.getResult() != null) {
                    request.addParam("FeePerMin", result.getResult().getFee());
                    future.set(request);
                } else {
                    request.removeParam("BAIsActive");
                    request.addParam("BAIsActive", false);
                    future.set(request);
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                // Errors in this stage are only logged, and the request still succeeds with
                // BAIsActive set to false.
                Log.verbose("DoNetworkUtility", "", error);
                request.removeParam("BAIsActive");
                request.addParam("BAIsActive", false);
                future.set(request);
            }
        });
        return future;
    }
}
