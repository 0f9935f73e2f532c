/*
 * Deletes library items in the background. delete stores the context and ids in a DeleteTask,
 * shows the shared progress dialog with cancelListener as its cancel callback, and starts the
 * task. The task removes each id from DevelopCenter and from the cache store, updates the dialog's
 * progress, and dismisses the dialog when it finishes. deleteCurrentItem and clear instead remove
 * only the current image id from DevelopCenter, on the calling thread.
 */
package com.renvivel.ycf.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.libraryview.ContentGridView;
import com.pf.common.utility.Log;

public class ContentDeleter
{

    private DeleteTask deleteTask;
    /**
     * Dismisses the dialog itself because a cancelled AsyncTask gets onCancelled rather than
     * onPostExecute, so onDeleteFinished would not run. cancel(true) also interrupts the worker
     * while it sleeps.
     */
    protected DialogManager.Cancellable cancelListener = new DialogManager.Cancellable() {
        @Override
        public void cancel()
        {
            deleteTask.cancel(true);
            Globals.getInstance().getSharedHelper().dismissCurrent(context);
        }
    };
    private Context context;

    public void deleteCurrentItem()
    {
        long imageId = StatusManager.getInstance().getImageId();
        DevelopCenter.getInstance().remove(Long.valueOf(imageId));
    }

    public void clear()
    {
        deleteCurrentItem();
    }

    /**
     * Starts the DeleteTask on the ids, with the shared progress dialog whose cancel button stops it.
     */
    public void delete(Context context, long[] ids)
    {
        this.context = context;
        deleteTask = new DeleteTask();
        deleteTask.ids = ids;
        deleteTask.context = context;
        DialogManager dialogManager = Globals.getInstance().getSharedHelper();
        dialogManager.setCancelCallback(cancelListener);
        dialogManager.showProgressFragment(context, null, null);
        deleteTask.execute();
    }

    private static class DeleteTask extends AsyncTask<Void, Integer, Boolean>
    {

        private long[] ids;
        private Context context;


        @Override
        protected Boolean doInBackground( Void... params)
        {
            return deleteItems(params);
        }

        protected Boolean deleteItems( Void... params)
        {
            int total = ids.length;
            for (int i = 0; i < total; i++)
            {
                long id = ids[i];
                DevelopCenter.getInstance().remove(Long.valueOf(id));
                DatabaseProvider.getCacheStore().delete(id, ContentGridView.database);
                // Percent done after this item, truncated by the int cast: with 3 ids the dialog
                // gets 33, 66, then 100. An empty array runs no iteration and reports no progress.
                publishProgress((int) ((i + 1) / (float) total * 100));
                try
                {
                    Thread.sleep(500);
                }
                catch ( InterruptedException e)
                {
                    Log.e("BC_LOG", e.getMessage());
                    e.printStackTrace();
                }
                // Checked after each item's pause, so a cancel takes effect before the next id; an
                // interrupted sleep is only logged, and the item already removed stays removed.
                if (isCancelled())
                {
                    break;
                }
            }
            // Returns true in every case, including after a cancel.
            return true;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected void onProgressUpdate( Integer... values)
        {
            reportProgress(values);
        }


        protected void reportProgress( Integer... values)
        {
            Globals.getInstance().getSharedHelper().setDialogProgress(values[0]);
        }

        @Override
        protected void onPostExecute( Boolean value)
        {
            onDeleteFinished(value);
        }

        protected void onDeleteFinished( Boolean value)
        {

            Globals.getInstance().getSharedHelper().dismissCurrent(context);
        }

    }


}
