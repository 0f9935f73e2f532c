/*
 * Network task that turns push notifications on or off for this device and reports the outcome to
 * an optional callback. run checks connectivity first. It then either switches Baidu push locally
 * and builds an OK result itself, or sends the request built by buildParams and parses the status
 * from the reply. Non-OK statuses and any exception go to onError, success goes to onResult with
 * null, and cancellation goes to onCancel.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.model.Model;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.baidupush.BaiduPush;
import com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.Arrays;
import java.util.Locale;

public class UpdatePushSwitch extends BaseNetworkTask {
    public static class Result extends Model {
        public String status;
    }

    public static class Response {
        public Result result;

        public Response(String jsonText) {
            result = Model.modelFromJsonString(Result.class, jsonText);
        }

        public Response(Result result) {
            this.result = result;
        }

        /**
         * A null model or status gives ERROR. Otherwise the name is upper-cased with Locale.US and
         * looked up, so an unknown name throws and ends up in run's catch block.
         */
        public NetworkManager.ResponseStatus getStatus() {
            String statusName = (result != null ? result.status : null);
            return statusName == null ? NetworkManager.ResponseStatus.ERROR :
                    NetworkManager.ResponseStatus.valueOf(statusName.toUpperCase(Locale.US));
        }
    }

    public UpdatePushSwitch(boolean on, Callback callback) {
        this.callback = callback;
        this.on = on;
    }

    private final Callback callback;

    private final boolean on;

    public String getRequestUrl() {
        return NetworkManager.getUpdatePushSwitchUrl();
    }

    public NetRequest buildParams() {
        NetRequest params = new NetRequest(getRequestUrl());
        NetworkManager.addCommonParams(params);
        params.addParam("phoneId", DeviceInfo.getChannelId(Globals.getInstance().getApplicationContext(), NetworkManager.getInstance()));
        // The server receives the literal strings "True" or "False".
        params.addParam("on", on ? "True" : "False");
        return params;
    }

    @Override
    public void onCancelled() {
        // Every notification in this class first checks for a null callback.
        if (callback != null)
            callback.onCancel(null);
    }

    public void notifySuccess(Void v) {
        if (callback != null)
            callback.onResult(v);
    }

    @Override
    public void run() {
        Log.debug("BC_LOG", "run");
        try {
            NetworkManager.getInstance();
            if (!NetworkManager.isNetworkAvailable()) {
                onError(new TaskError(NetworkManager.ResponseStatus.NETWORK_NO_CONNECTION, null));
                return;
            }

            String responseText;
            Response response;

            // With Baidu push enabled, no request is sent; the synthetic Result carries
            // OK.toString() as its status, so it passes through the same getStatus check as a
            // server reply.
            if (Globals.baiduPushEnabled) {
                BaiduPush.setPushSwitch(on);
                Result result = new Result();
                result.status = NetworkManager.ResponseStatus.OK.toString();
                response = new Response(result);
            } else {
                responseText = execute(buildParams());
                // A null reply ends the task without calling either onError or onResult.
                if (responseText == null) {
                    return;
                }
                response = new Response(responseText);
            }

            NetworkManager.ResponseStatus status = response.getStatus();

            if (status != NetworkManager.ResponseStatus.OK)
                onError(new TaskError(status, null));
            else
                notifySuccess(null);
        } catch (Exception error) {
            // The exception is passed on with a null status.
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(error)));
            onError(new TaskError(null, error));
        } finally {
            Log.debug("BC_LOG", "finally");
        }
    }

    @Override
    public void onError(TaskError error) {
        if (callback != null)
            callback.onError(error);
    }

    public interface Callback extends TaskCallback<Void, TaskError, Void> {}
}
