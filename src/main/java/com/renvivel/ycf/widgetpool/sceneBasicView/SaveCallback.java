/*
 * Receives the outcome of applying a rendered scene as an image state and turns it into a result
 * code for the ApplyTask that started it. That task then releases the buffer and reports to its
 * caller.
 */
package com.renvivel.ycf.widgetpool.sceneBasicView;

import android.app.Fragment;

import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.widgetpool.singleview.SingleViewFragment;
import com.pf.common.utility.Log;

class SaveCallback implements CompletionCallback
{
    final ApplyTask applyTask;
    final long imageId;
    final ImageBuffer buffer;

    SaveCallback(ApplyTask applyTask, long imageId, ImageBuffer buffer) {
        super();
        this.applyTask = applyTask;
        this.imageId = imageId;
        this.buffer = buffer;
    }

    @Override
    public void onSuccess()
    {
        // On success the image's develop session is cleared and the undo/redo state is logged
        // before the view is touched.
        DevelopCenter.getInstance().clearSession(imageId);
        StatusManager.getInstance().logUndoRedoState();

        EditViewActivity editViewActivity = Globals.getInstance().getEditActivity();
        if (editViewActivity != null)
        {
            Fragment fragment = editViewActivity.getCurrentFragment();
            // Zoom is reset only when the edit activity exists and is showing a SingleViewFragment
            // that has a viewer.
            if (fragment instanceof SingleViewFragment)
            {
                ImageViewer imageViewer = ((SingleViewFragment) fragment).getImageViewer();
                if (imageViewer != null)
                {
                    imageViewer.resetZoom();
                }
            }
        }
        // Code 0 is the only code that makes the caller's callback receive true.
        applyTask.finishWithResult(buffer, 0);
    }

    @Override
    public void onFailure()
    {
        Log.e("SceneBasicView", "doApplyTask: saveImageState: error");
        // Codes 1 here and 2 in onCancel both make finishWithResult report false, after the event
        // is logged.
        applyTask.finishWithResult(buffer, 1);
    }

    @Override
    public void onCancel()
    {
        Log.e("SceneBasicView", "doApplyTask: saveImageState: cancel");
        applyTask.finishWithResult(buffer, 2);
    }
}
