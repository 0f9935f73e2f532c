/*
 * Fetches ad unit data for a list of ad unit IDs and hands the parsed ItemListResponse to a
 * Callback. run builds the request with buildRequest, executes it, and parses the text into an
 * ItemListResponse. It then routes the outcome to onSuccess or onError, which forward to the
 * callback only when one is set. A non-OK status on the primary URL makes NetworkManager switch to
 * its backup URL and run again. The task is single use: at the end of run the callback is dropped
 * and the ID list is emptied.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.Arrays;
import java.util.List;

public class AdUnitTask extends BaseNetworkTask {


    public interface Callback extends TaskCallback<ItemListResponse, TaskError, Void> {

    }

    /**
     * Not final because run sets it to null in its finally block, after which every callback
     * method does nothing.
     */
    private Callback callback;


    /**
     * Holds the caller's list itself rather than a copy, so the clear at the end of run also
     * empties the caller's list.
     */
    private final List<String> adUnitIds;

    public AdUnitTask(Callback callback, List<String> adUnitIds) {
        this.callback = callback;
        this.adUnitIds = adUnitIds;

    }

    public String getUrl() {
        return NetworkManager.getAdUnitUrl();
    }

    public NetRequest buildRequest() {
        NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);

        // Each ID becomes its own "adUnitIDs" parameter, and an empty list sends none.
        for (String adUnitId : adUnitIds) {
            request.addParam("adUnitIDs", adUnitId);
        }

        return request;
    }

    @Override
    public void onCancelled() {
        if (callback != null) {
            callback.onCancel(null);
        }
    }

    public void onSuccess(ItemListResponse response) {
        if (callback != null) {
            callback.onResult(response);
        }
    }

    @Override
    public void onError(TaskError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    @Override
    public void run() {
        Log.debug("BC_LOG", "run");
        String responseStr;

        try {
            NetRequest request = buildRequest();

            responseStr = execute(request);
            // A null response ends run without calling the callback.
            if (responseStr == null) {
                return;
            }

            ItemListResponse response = new ItemListResponse(responseStr);

            NetworkManager.ResponseStatus status = response.getStatus();
            if (status != NetworkManager.ResponseStatus.OK) {
                // Only on the backup URL is the bad status reported; otherwise the task tries once
                // more against the backup.
                if (NetworkManager.isBackupUrl(getUrl())) {
                    Log.error("BC_LOG", "call mCallback.error");
                    onError(new TaskError(status, null));
                } else {
                    NetworkManager.switchToBackupUrl();
                    run();//probe remote url again
                }
            } else {
                onSuccess(response);
            }
        } catch (Exception e) {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
            onError(new TaskError(null, e));
        } finally {
            Log.debug("BC_LOG", "finally");
            callback = null;
            adUnitIds.clear();
        }
    }


}
