/*
 * Callback that receives download progress updates, as FileDownloadTask relays them from its
 * downloader.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

public interface ProgressListener
{
    public void onProgress(double progress);
}
