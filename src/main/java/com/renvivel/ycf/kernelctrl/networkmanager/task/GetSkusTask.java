/*
 * Fetches SKU details for a set of types, either from the local SKU store or from the server. run
 * chooses the path. With a store present and neither ignoreCache nor forceRefresh set, it answers
 * from stored entries without sending a request. Otherwise it sends the joined types through
 * execute, parses the body into a GetSkusResponse, writes each returned SKU into the store and
 * passes the response to the callback. Failures and non-OK statuses go to onError, and
 * cancellation goes to onCancel with a null argument.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.database.more.timestamp.SkuDao;
import com.renvivel.ycf.database.more.timestamp.SkuDetail;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class GetSkusTask extends BaseNetworkTask {

    private final Collection<String> types;
    private final boolean ignoreCache;
    private final boolean forceRefresh;
    private final Callback callback;

    public interface Callback extends TaskCallback<GetSkusResponse, TaskError, Void> {
    }

    public GetSkusTask(final Collection<String> types,
                             final boolean ignoreCache, final boolean forceRefresh, final Callback callback) {
        // Copies the given types so that later changes to the caller's collection do not alter the
        // request; a null collection throws here.
        this.types = new ArrayList<>(types.size());
        for (final String type : types) {
            this.types.add(type);
        }

        this.ignoreCache = ignoreCache;
        this.forceRefresh = forceRefresh;
        this.callback = callback;
    }

    public String getServerUrl() {
        return NetworkManager.getSkuUrl();
    }

    public NetRequest buildRequest() {
        final NetRequest request = new NetRequest(getServerUrl());
        NetworkManager.addCommonParams(request);
        request.addParam("makeupVer", "1.0");
        // Types are sent as one comma-separated value; for example, the types A and B become
        // "A,B".
        request.addParam("type", joinTypes(types));
        return request;
    }

    @Override
    public void onCancelled() {
        if (callback != null) {
            callback.onCancel(null);
        }
    }

    @Override
    public void run() {
        final SkuDao dao = MoreDatabaseProvider.getSkuDao();
        // The cache path needs all three conditions, so when the store is unavailable even a plain
        // request goes to the server.
        if (dao != null && !ignoreCache && !forceRefresh) {
            final long now = System.currentTimeMillis();
            final List<SkuDetail> skus = new ArrayList<>();
            for (final String type : types) {
                // Each type is looked up with the current time in milliseconds. Null results are
                // skipped, so an uncached type adds nothing and the response may be empty.
                final Collection<SkuDetail> sku = dao.getSkus(type, now);
                if (sku != null) skus.addAll(sku);
            }
            final GetSkusResponse response = new GetSkusResponse();
            response.setSkus(skus);
            callback.onResult(response);
        } else {
            try {
                final String body = execute(buildRequest());
                // A null body ends the task without any callback from this method.
                if (body == null) {
                    return;
                }
                final GetSkusResponse response = new GetSkusResponse(body);
                final NetworkManager.ResponseStatus status = response.getStatus();
                if (status != NetworkManager.ResponseStatus.OK) {
                    Log.e("BC_LOG", "call mCallback.error");
                    onError(new TaskError(status, null));
                } else {
                    if (dao != null) {
                        for (final SkuDetail sku : response.getSkus()) {
                            // When the previous entry returned here is non-null, it is compared
                            // with the new SKU by last-modified time. A differing time, or
                            // forceRefresh, removes the key and stores the new SKU again, and the
                            // old entry is put into the response under the new SKU's id.
                            final SkuDetail old = dao.put(sku.getType(), sku.getGuid(), sku);

                            if (old != null) {
                                if (old.getLastModified() != sku.getLastModified() || forceRefresh) {
                                    dao.delete(sku.getType(), sku.getGuid());
                                    dao.put(sku.getType(), sku.getGuid(), sku);
                                    response.putSku(sku.getId(), old);
                                }
                            }
                        }
                    }
                    Log.trace("BC_LOG", "call mCallback.complete()");
                    notifySuccess(response);
                }
            } catch (final Exception e) {
                // Any exception thrown while requesting, parsing or storing is logged and reported
                // with a null status and the exception.
                Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
                onError(new TaskError(null, e));
            } finally {
                Log.trace("BC_LOG", "finally");
            }
        }
    }

    @Override
    public void onError(final TaskError error) {
        callback.onError(error);
    }

    private void notifySuccess(final GetSkusResponse response) {
        if (callback != null) {
            callback.onResult(response);
        }
    }

    private String joinTypes(final Collection<String> types) {
        // An empty collection yields an empty string. Otherwise the first element is written
        // before the loop, so commas fall only between elements.
        if (types.size() <= 0) return "";

        final StringBuilder sb = new StringBuilder();
        final Iterator<String> ite = types.iterator();
        sb.append(ite.next());
        while (ite.hasNext()) {
            sb.append(",");
            sb.append(ite.next());
        }
        return sb.toString();
    }
}
