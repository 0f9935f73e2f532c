package com.renvivel.ycf.baidupush;

import android.content.Context;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.CancellableRunnable;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.pf.common.utility.Log;

/**
 * Plain stand-in for the Baidu push registration that NetworkManager queues before init: the Baidu
 * SDK can't be had, so no user or channel id is obtained and init goes on with the installation id.
 */
public final class BaiduPushTask extends CancellableRunnable {
    private static final String TAG = "BaiduPushTask";

    public BaiduPushTask(Context context, NetworkManager networkManager) {
    }

    @Override
    public void run() {
        Log.debug(TAG, "Baidu push is not available; no channel registered");
    }

    @Override
    public void onError(TaskError error) {
        Log.error(TAG, "error: " + error);
    }
}
