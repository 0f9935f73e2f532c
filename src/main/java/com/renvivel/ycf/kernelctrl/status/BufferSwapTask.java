/*
 * Saves one image state and its buffer off the main thread by handing both to the source's
 * saveState. The boolean that saveState returns picks onSuccess or onFailure on the callback once
 * the task finishes, and a cancelled task reports onCancel instead.
 */
package com.renvivel.ycf.kernelctrl.status;

import android.os.AsyncTask;

import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;

public class BufferSwapTask extends AsyncTask<Void, Void, Boolean>
{
    private final ImageStateSource session;
    private final ImageState state;
    private final ImageBuffer wrapper;
    private final CompletionCallback callback;

    public BufferSwapTask(final ImageStateSource session, final ImageState state, final ImageBuffer wrapper, final CompletionCallback callback)
    {
        this.session = session;
        this.state = state;
        this.wrapper = wrapper;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        return this.session.saveState(this.state, this.wrapper);
    }

    @Override
    public void onCancelled(final Boolean greatSuccess)
    {
        // With no callback the save still runs; only the report is skipped.
        if (this.callback != null)
        {
            this.callback.onCancel();
        }
    }

    @Override
    public void onPostExecute(final Boolean successful)
    {
        if (this.callback != null)
        {
            // The Boolean from doInBackground is unboxed here.
            if (successful)
            {
                this.callback.onSuccess();
            }
            else
            {
                this.callback.onFailure();
            }
        }
    }
}
