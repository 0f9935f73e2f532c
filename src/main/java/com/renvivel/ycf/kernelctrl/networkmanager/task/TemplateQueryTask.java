/*
 * Fetches one page of template ids from the server for a template query, and reuses a cached page
 * when it is under 300 seconds old. The constructor turns the caller's zero-based start into the
 * one-based "sindex" and caps the page size. run checks the shared cache in Globals. On a miss it
 * sends the request from buildRequestParams through execute. It reports each outcome to the
 * optional QueryCallback and writes successful fresh responses back into the cache.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import android.util.Pair;

import com.google.common.base.Joiner;
import com.torletro.roma.loader.TemplateLoader;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.Arrays;

public class TemplateQueryTask extends BaseNetworkTask {
    private final NetworkManager networkManager;
    private final TemplateQuery queryParams;
    private final int startIndex;
    private final int count;
    private final QueryCallback callback;

    public TemplateQueryTask(NetworkManager networkManager, TemplateQuery queryParams, int start, int count, QueryCallback callback) {
        this.networkManager = networkManager;
        this.queryParams = queryParams;
        // The server index is one-based while callers pass a zero-based start. For example, start
        // 0 is sent as sindex 1, and run subtracts 1 again to build cache keys.
        this.startIndex = start + 1;
        // Page size is capped at 30, so a request for 50 sends count=30. Zero or negative counts
        // pass through unchanged.
        this.count = count > 30 ? 30 : count;
        this.callback = callback;
    }

    public String getUrl() {
        return NetworkManager.getTemplateIdsUrl();
    }

    /**
     * queryParams must supply non-null order and category types, and for collages non-null collage
     * and layout types, because name() is called on each of them.
     */
    public NetRequest buildRequestParams() {
        NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);

        Long memberId = networkManager.getMemberId();
        OrderType sortOrder = queryParams.getOrderType();
        CategoryType category = queryParams.getCategoryType();
        request.addParam("mid", String.valueOf(memberId));
        request.addParam("sindex", String.valueOf(startIndex));
        request.addParam("count", String.valueOf(count));
        request.addParam("ordertype", sortOrder.name());
        request.addParam("categorytype", category.name());

        if (category == CategoryType.COLLAGES) {
            CollageType ct = queryParams.getCollageType();
            CollageLayoutType lt = queryParams.getLayoutType();
            request.addParam("collagetype", ct.name());
            // A NONE layout is passed as a null value instead of the enum name.
            request.addParam("collagelayout", lt != CollageLayoutType.NONE ? lt.name() : null);
        }
        request.addParam("appversion", DeviceInfo.getVersion());

        // Each category advertises its own content format version, and unlisted categories send an
        // empty string. For example, String.valueOf(6.0f) produces "6.0".
        String contentVer = "";
        if (category == CategoryType.EFFECTS) {
            contentVer = String.valueOf(6.0f);
        } else if (category == CategoryType.FRAMES) {
            contentVer = String.valueOf(8.0f);
        } else if (category == CategoryType.COLLAGES) {
            contentVer = String.valueOf(6.0f);
        } else if (category == CategoryType.IMAGECHEFS) {
            contentVer = String.valueOf(TemplateLoader.getFormatVersion());
        } else if (category == CategoryType.BUBBLETEXT) {
            contentVer = String.valueOf(1.0f);
        } else if (category == CategoryType.CUTOUTARTISTIC || category == CategoryType.CUTOUTFUN) {
            contentVer = String.valueOf(1.0f);
        }
        request.addParam("contentVer", contentVer);

        return request;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void run() {
        Log.debug("BC_LOG", "run");

        NetworkManager.ResponseStatus status;
        // Epoch seconds, the same unit as the timestamps stored by updateCacheEntry below.
        long now = System.currentTimeMillis() / 1000;
        Pair<Long, TemplateIdListResponse> cacheEntryPair =
                Globals.getInstance().getCacheEntryPair(queryParams, startIndex - 1, count);

        // Cached results are reused for 300 seconds
        if (cacheEntryPair != null && now - cacheEntryPair.first < 300L) {
            // A fresh entry whose response is null falls through to a network request without
            // resetting the cache.
            if (cacheEntryPair.second != null) {
                Log.debug("BC_LOG", "query template id in refreshInterval, use cache");
                onSuccess(cacheEntryPair.second);
                return;
            }
        } else if (startIndex == 1) {
            // When the entry is stale or absent and this is the first page, the cache entry for
            // this query is reset before refetching.
            Globals.getInstance().resetCacheEntry(queryParams);
        }

        try {
            String body = execute(buildRequestParams());
            // A null body ends the task without calling either callback.
            if (body == null) {
                return;
            }
            TemplateIdListResponse templateListResponse = new TemplateIdListResponse(body);

            status = templateListResponse.getStatus();

            if (status != NetworkManager.ResponseStatus.OK) {
                Log.error("BC_LOG", "call mCallback.error");
                onError(new TaskError(status, null));
            } else {
                Log.debug("BC_LOG", "call mCallback.complete()");
                onSuccess(templateListResponse);

                // The cache is updated only after the callback returns. If the callback throws,
                // the update is skipped and the catch below reports onError as well.
                long nowSystemTimeInSecond = System.currentTimeMillis() / 1000;

                Globals.getInstance().updateCacheEntry(nowSystemTimeInSecond, queryParams, startIndex - 1, templateListResponse);
            }
        } catch (final Exception e) {
            // Logs the exception's string form, or "null" if it is absent.
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
            onError(new TaskError(null, e));
            return;
        } finally {
            Log.debug("BC_LOG", "finally");
        }
    }

    @Override
    public void onError(final TaskError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void onSuccess(TemplateIdListResponse response) {
        if (callback != null) {
            callback.onResult(response);
        }
    }

    /**
     * The callback receives the response on success and a TaskError on failure; its third type
     * argument is Void.
     */
    public interface QueryCallback extends TaskCallback<TemplateIdListResponse, TaskError, Void> {}
}
