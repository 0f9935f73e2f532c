/*
 * Runs session.undo on the background thread, then on the UI thread passes the resulting event to
 * StatusManager before the callback learns the outcome. A null event, meaning nothing was undone,
 * still goes to StatusManager and reaches the callback as onError. A cancelled task only calls
 * onCancel.
 */
package com.renvivel.ycf.kernelctrl.status;

import android.os.AsyncTask;

import com.renvivel.ycf.TaskCallback;

/** Steps an image one entry back in its history off the UI thread, then tells StatusManager. */
public class UndoTask extends AsyncTask<Void, Void, ImageStateChangedEvent>
{
    private final ImageStateSource session;
    private final TaskCallback<ImageStateChangedEvent, Void, Void> callback;

    public UndoTask(final ImageStateSource session, final TaskCallback<ImageStateChangedEvent, Void, Void> callback)
    {
        this.session = session;
        this.callback = callback;
    }

    @Override
    protected ImageStateChangedEvent doInBackground(Void... params)
    {
        // Runs off the UI thread, so waiting on the session's lock and reading the entry back from
        // its file don't block the UI.
        return session.undo();
    }

    @Override
    public void onCancelled(final ImageStateChangedEvent result)
    {
        if (this.callback != null)
        {
            this.callback.onCancel(null);
        }
    }

    @Override
    public void onPostExecute(final ImageStateChangedEvent result)
    {
        // Called whether or not result is null.
        StatusManager.getInstance().notifyImageStateChanged(result);
        if (this.callback != null)
        {
            if (result != null)
            {
                this.callback.onResult(result);
            }
            else
            {
                this.callback.onError(null);
            }
        }
    }
}
