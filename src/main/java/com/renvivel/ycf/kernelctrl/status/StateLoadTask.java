/*
 * Loads the latest state-change event from the source on a background thread and delivers it when
 * the task completes. StatusManager is notified first; then the callback gets onResult for a
 * non-null event or onError otherwise.
 */
package com.renvivel.ycf.kernelctrl.status;

import android.os.AsyncTask;

import com.renvivel.ycf.TaskCallback;

/** 非同步載入狀態 **/
public class StateLoadTask extends AsyncTask<Void, Void, Boolean>
{
    private final ImageStateSource session;
    private final TaskCallback<ImageStateChangedEvent, Void, Void> callback;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
     * after the background work returns.
     */
    private ImageStateChangedEvent result;

    public StateLoadTask(final ImageStateSource session, final TaskCallback<ImageStateChangedEvent, Void, Void> callback)
    {
        this.session = session;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        result = session.loadStateChangedEvent();
        // This return value is not used; onPostExecute decides the outcome by whether result is
        // null.
        return true;
    }

    @Override
    public void onCancelled(final Boolean greatSuccess)
    {
        if (this.callback != null)
        {
            // A cancelled task does not notify StatusManager and reports onCancel with no value.
            this.callback.onCancel(null);
        }
    }

    @Override
    public void onPostExecute(final Boolean successful)
    {
        // StatusManager is notified with or without a callback, even for a null result.
        StatusManager.getInstance().notifyImageStateChanged(result);
        if (this.callback != null)
        {
            if(result != null) {
                this.callback.onResult(result);
            } else {
                this.callback.onError(null);
            }
        }
    }
}
