/*
 * Asks the server to delete a set of templates by id with one POST and checks the status it
 * returns. run builds the request from the ids given at construction, sends it through the
 * inherited execute and parses the reply as a BaseResponse; a non-OK status or any exception is
 * passed to onError.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.Arrays;
import java.util.Collection;

public class DeleteTemplatesTask extends BaseNetworkTask {
    private final Collection<Long> ids;

    public DeleteTemplatesTask(Collection<Long> ids) {
        this.ids = ids;
    }

    public String getUrl() {
        return NetworkManager.getDeleteTemplatesUrl();
    }

    /**
     * Ids are sent comma-joined under "tIds", so ids {3, 7} become "3,7", and an empty collection
     * sends an empty string.
     */
    public NetRequest buildRequest() {
        NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);

        String tids = IdListUtils.joinIds(ids);
        request.addParam("tIds", tids);

        return request;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void run() {
        Log.debug("BC_LOG", "run");
        NetRequest request = null;

        try {
            request = buildRequest();

            String json = execute(request);

            BaseResponse response = new BaseResponse(json);
            NetworkManager.ResponseStatus status = response.getStatus();
            if (status != NetworkManager.ResponseStatus.OK) {
                Log.error("BC_LOG", "error");
                onError(new TaskError(status, null));

            } else {
                Log.debug("BC_LOG", "complete");
                notifyComplete(response);
            }

        } catch (Exception e) {
            // Joining a one-element list yields the exception's toString text, or "null" for a
            // null entry.
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
            onError(new TaskError(null, e));
        }
    }

    private void notifyComplete(Object response) {
    }

}
