/*
 * Requests the collage tree for one category and reports the result to an optional callback: the
 * parsed tree, an error status or an exception. Parsing goes through GetCollageTreeResponse, which
 * also stores frame references. run drives the flow: createRequest, execute, parse, then either
 * deliverResult or onError.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.Arrays;

public class GetCollageTreeTask extends BaseNetworkTask
{
    /**
     * Sent as the categoryId parameter, and also passed to the response as the versionId for the
     * frame references it stores.
     */
    private final long categoryId;
    private final TaskCallback<Object, TaskError, Void> callback;

    public GetCollageTreeTask(long categoryId, TaskCallback<Object, TaskError, Void> callback)
    {
        this.categoryId = categoryId;
        this.callback = callback;
    }

    public String getUrl()
    {
        return NetworkManager.getCollageTreeUrl();
    }

    public NetRequest createRequest()
    {
        final NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);
        // String.valueOf(6.0F) yields "6.0", the collage content version this request declares.
        request.addParam("contentVer", String.valueOf(6.0F));
        request.addParam("categoryId", String.valueOf(categoryId));
        return request;
    }

    @Override
    public void onCancelled()
    {
        if (callback != null) {
            callback.onCancel(null);
        }
    }

    @Override
    public void run()
    {
        Log.debug("BC_LOG","run");
        try {
            final NetRequest request = createRequest();
            String content = execute(request);
            // A null body ends the run, and this method then calls no callback.
            if (content == null) {
                return;
            }
            final GetCollageTreeResponse response = new GetCollageTreeResponse(content, categoryId);
            NetworkManager.ResponseStatus responseStatus = response.getStatus();
            // A non-OK status is reported with that status and no exception.
            if (responseStatus != NetworkManager.ResponseStatus.OK) {
                Log.error("BC_LOG","call mCallback.error");
                onError(new TaskError(responseStatus, null));
            } else {
                Log.debug("BC_LOG","call mCallback.complete()");
                deliverResult(response.getCollageTree());
            }
        } catch (Exception e) {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
            onError(new TaskError(null,e));
        } finally {
            Log.debug("BC_LOG","finally");
        }
    }

    @Override
    public void onError(TaskError err)
    {
        if (callback != null) {
            callback.onError(err);
        }
    }

    private void deliverResult(final GetCollageTreeResponse.CollageTree tree)
    {
        if (callback != null)
            callback.onResult(tree);
    }
}
