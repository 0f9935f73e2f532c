/*
 * Requests the frame tree for one category and reports the result to an optional callback: the
 * tree parsed by GetFrameTreeResponse, an error status or an exception. run follows a fixed
 * sequence: build the request, execute it, parse the body, then deliver the tree or report an
 * error.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.Arrays;

public class GetFrameTreeTask extends BaseNetworkTask
{
    /**
     * Sent as the categoryId parameter, and also passed to GetFrameTreeResponse together with the
     * body.
     */
    private final long categoryId;
    private final TaskCallback<Object, TaskError, Void> callback;

    public GetFrameTreeTask(long categoryId, TaskCallback<Object, TaskError, Void> callback)
    {
        this.categoryId = categoryId;
        this.callback = callback;
    }

    public String getUrl()
    {
        return NetworkManager.getFrameTreeUrl();
    }

    public NetRequest createRequest()
    {
        final NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);
        // String.valueOf(8.0F) gives "8.0". This matches the "frames" version that
        // GetTemplatesTask also declares.
        request.addParam("contentVer", String.valueOf(8.0F));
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
            // A null body ends the run without any callback.
            if (content == null) {
                return;
            }
            final GetFrameTreeResponse response = new GetFrameTreeResponse(content, categoryId);
            NetworkManager.ResponseStatus responseStatus = response.getStatus();
            if (responseStatus != NetworkManager.ResponseStatus.OK) {
                Log.error("BC_LOG","call mCallback.error");
                onError(new TaskError(responseStatus, null));
            } else {
                Log.debug("BC_LOG","call mCallback.complete()");
                // Only the tree object reaches the callback, typed as Object, so the receiver must
                // cast it.
                deliverResult(response.getFrameTree());
            }
        } catch (Exception e) {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
            // Any exception from building, sending or parsing is reported with a null status.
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

    private void deliverResult(Object frameTree)
    {
        if (callback != null)
            callback.onResult(frameTree);
    }
}
