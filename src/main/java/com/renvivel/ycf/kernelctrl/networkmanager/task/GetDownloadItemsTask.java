/*
 * Requests download items for a set of names and hands the outcome to a DownloadItemsCallback: the
 * parsed GetDownloadItemsResponse, an error status or an exception. run builds the request,
 * executes it, parses the body, then chooses between deliverResult and onError. clearCallback
 * detaches the listener so that later outcomes are dropped.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.Arrays;

public class GetDownloadItemsTask extends BaseNetworkTask
{
    private final String[] names;
    /**
     * Not final, so clearCallback can drop it. Each delivery method checks it for null first.
     */
    private DownloadItemsCallback callback;

    public GetDownloadItemsTask(String[] names, DownloadItemsCallback callback)
    {
        this.names = names;
        this.callback = callback;
    }

    public String getUrl()
    {
        return NetworkManager.getDownloadItemsUrl();
    }

    public NetRequest createRequest()
    {
        final NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);
        // Each name is added as its own "names" parameter, so {"a", "b"} sends "names" twice. A
        // null array sends no names parameter at all.
        if (names != null) {
            for (String name : names) {
                request.addParam("names", name);
            }
        }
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
        try {
            final NetRequest request = createRequest();
            String content = execute(request);
            // A null body ends the run, and this method then notifies no one.
            if (content == null) {
                return;
            }
            final GetDownloadItemsResponse response = new GetDownloadItemsResponse(content);
            NetworkManager.ResponseStatus responseStatus = response.getStatus();
            if (responseStatus != NetworkManager.ResponseStatus.OK) {
                Log.error("BC_LOG","call mCallback.error");
                onError(new TaskError(responseStatus, null));
            } else {
                Log.debug("BC_LOG","call mCallback.complete()");
                // The callback receives the whole response, not a parsed sub-object as the tree
                // tasks deliver.
                deliverResult(response);
            }
        } catch (Exception e)  {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
            onError(new TaskError(null,e));
        } finally {
            Log.debug("BC_LOG","finally");
        }
    }

    @Override
    public void onError(TaskError err)
    {
        if (callback != null)
            callback.onError(err);
    }

    /**
     * Each delivery method reads the field at the moment it runs, so any outcome that arrives
     * after this call goes to no listener.
     */
    public void clearCallback()
    {
        this.callback = null;
    }

    private void deliverResult(final GetDownloadItemsResponse response)
    {
        if (callback != null)
            callback.onResult(response);
    }

    public interface DownloadItemsCallback extends TaskCallback<GetDownloadItemsResponse, TaskError, Void> {
    }
}
