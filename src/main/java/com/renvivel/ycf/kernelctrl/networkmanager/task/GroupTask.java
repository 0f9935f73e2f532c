/*
 * Requests ad unit information for a set of group names and delivers a GroupListResponse to a
 * Callback. run builds the request, executes it, parses the reply, and calls onSuccess or onError,
 * which forward to the callback only when one was given. On a non-OK status from the primary URL,
 * it switches NetworkManager to the backup URL and runs again. When the current URL is already the
 * backup, the status is reported as an error.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.Arrays;

public class GroupTask extends BaseNetworkTask {


    public interface Callback extends TaskCallback<GroupListResponse, TaskError, Void> {

    }

    private final Callback callback;


    private final String[] groups;

    public GroupTask(Callback callback, String[] groups) {
        this.callback = callback;
        this.groups = groups;

    }

    public String getUrl() {
        return NetworkManager.getGroupUrl();
    }

    public NetRequest buildRequest() {
        NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);
        // Each group becomes its own "groups" parameter. A null array fails here, and run reports
        // that failure through onError.
        for (String group : groups) {
            request.addParam("groups", group);
        }
        return request;
    }

    @Override
    public void onCancelled() {
        if (callback != null) {
            callback.onCancel(null);
        }
    }

    public void onSuccess(GroupListResponse response) {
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

            GroupListResponse response = new GroupListResponse(responseStr);

            NetworkManager.ResponseStatus status = response.getStatus();
            if (status != NetworkManager.ResponseStatus.OK) {
                if (NetworkManager.isBackupUrl(getUrl())) {
                    Log.error("BC_LOG", "call mCallback.error");
                    onError(new TaskError(status, null));
                } else {
                    NetworkManager.switchToBackupUrl();
                    // The nested run repeats the whole request against the backup URL and reports
                    // its own outcome.
                    run();//probe remote url again
                }
            } else {
                onSuccess(response);
            }
        } catch (Exception e) {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
            // Any exception, including the IllegalArgumentException from an unknown status string,
            // becomes a TaskError that carries the exception and no status.
            onError(new TaskError(null, e));
        } finally {
            Log.debug("BC_LOG", "finally");
        }
    }


}
