/*
 * Runs a CancellableRunnable on an AsyncTask background thread and reports how it ended through a
 * TaskCallback. doInBackground catches any Exception the task throws and returns it. onPostExecute
 * then sends a null result to onResult and a non-null one to onError. If the AsyncTask is
 * cancelled, onCancelled cancels the runnable and reports onCancel instead.
 */
package com.renvivel.ycf.kernelctrl.networkmanager;

import android.os.AsyncTask;

import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.networkmanager.task.CancellableRunnable;
import com.pf.common.utility.Log;

public class AsyncTaskRunner extends AsyncTask<Void, Integer, Exception> {
  private final CancellableRunnable task;
  private final Callback callback;

  public AsyncTaskRunner(CancellableRunnable task, Callback callback) {
    this.task = task;
    this.callback = callback;
  }

  @Override
  protected Exception doInBackground(Void... params) {
    return runTask(params);
  }

  @Override
  protected void onPostExecute(Exception result) {
    notifyResult(result);
  }

  /**
   * Swallows the exception after logging it, so failures reach the UI thread only as the return
   * value, never as a throw off the worker thread.
   */
  protected Exception runTask(Void... params) {
    Exception fileException = null;
    try {
      task.run();
    } catch (Exception e) {
      fileException = e;
      Log.error("BC_LOG", "Exception: " +e);
    }

    return fileException;
  }

  /**
   * The callback is optional; with a null callback the outcome is dropped silently.
   */
  protected void notifyResult(Exception result) {
    if(result == null) {
      if( callback != null ) {
        callback.onResult(null);
      }
    } else {
      if( callback != null ) {
        callback.onError(result);
      }
    }
  }

  public interface Callback extends TaskCallback<Void, Exception, Void> {}

  /**
   * AsyncTask calls this instead of onPostExecute once cancel() has been requested, so a cancelled
   * run reports onCancel and never onResult or onError.
   */
  @Override
  protected void onCancelled() {
    if (task != null) {
      task.cancel();
    }
    if (callback != null) {
      callback.onCancel(null);
    }
  }
}
