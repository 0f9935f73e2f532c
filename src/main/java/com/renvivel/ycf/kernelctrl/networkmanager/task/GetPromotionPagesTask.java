/*
 * Requests promotion pages for a list of ids in the device's locale. The outcome goes to a
 * PromotionPagesCallback: the parsed GetPromotionPagesResponse, an error status or an exception.
 * run builds the request with createRequest, executes it, and chooses between deliverResult and
 * onError based on the parsed status.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.ArrayList;
import java.util.Arrays;

public class GetPromotionPagesTask extends BaseNetworkTask
{
    /**
     * May be null, in which case no ids parameter is sent.
     */
    private ArrayList<String> promotionIds;
    private final PromotionPagesCallback callback;

    public GetPromotionPagesTask(ArrayList<String> promotionIds, PromotionPagesCallback callback)
    {
        this.promotionIds = promotionIds;
        this.callback = callback;
    }

    public String getUrl()
    {
        return NetworkManager.getPromotionPagesUrl();
    }

    public NetRequest createRequest()
    {
        final NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);
        // The locale is sent as "lang" on every request, ahead of any ids.
        request.addParam("lang", DeviceInfo.getLocale());
        if (promotionIds != null) {
            for (String promotionId : promotionIds) {
                // One "ids" parameter per element, in list order. Duplicates in the list are sent
                // as duplicates.
                request.addParam("ids", promotionId);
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
            // A null body ends the run without notifying the callback.
            if (content == null) {
                return;
            }
            final GetPromotionPagesResponse response = new GetPromotionPagesResponse(content);
            NetworkManager.ResponseStatus responseStatus = response.getStatus();
            if (responseStatus != NetworkManager.ResponseStatus.OK) {
                Log.error("BC_LOG", "call mCallback.error");
                // A non-OK status is reported with that status and no exception.
                onError(new TaskError(responseStatus, null));
            } else {
                Log.debug("BC_LOG", "call mCallback.complete()");
                // The callback receives the whole response object.
                deliverResult(response);
            }
        } catch (Exception e)  {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("", e)));
            // Any exception from building, sending or parsing is reported with a null status and
            // the exception itself.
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

    private void deliverResult(final GetPromotionPagesResponse response)
    {
        if (callback != null)
            callback.onResult(response);
    }

    public interface PromotionPagesCallback extends TaskCallback<GetPromotionPagesResponse, TaskError, Void> {
    }
}
