/*
 * Specializes VenusHelper for the large-photo path. startFaceScale checks its inputs, keeps the
 * viewer, and builds a copy of the current face data. The copy's features and rectangle are
 * rescaled from the preview buffer to the full-size buffer stored for the current image.
 * runInBackground runs processImage(true) on the executor through BackgroundTask, and both logging
 * overrides write the same debug line.
 */
package com.renvivel.ycf.kernelctrl;

import com.google.common.base.Joiner;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.venus.VenusHelper;
import com.pf.common.utility.Log;

import java.util.Arrays;

public class LargePhotoVenusHelper extends VenusHelper {

    @Override
    protected void warnBufferReplace(ImageBuffer newcomer) {
        // The empty separator joins the tag and the message with no space between them.
        Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("LargePhotoVenusHelper",
                "LargePhotoVenusHelper shouldn't replace viewengine buffer!! Abort this function.")));
    }
    @Override
    public void logAbort() {
        Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("LargePhotoVenusHelper",
                "LargePhotoVenusHelper shouldn't replace viewengine buffer!! Abort this function.")));
    }


    @Override
    public void startFaceScale(final ImageBuffer _previewing, final ImageViewer _ImageViewer, final EffectCallback<Boolean> activityCallback) {
        // A null preview, or one without an image, is rejected before any face data is read.
        if (_previewing == null || _previewing.getImage() == null) {
            throw new IllegalArgumentException("Ivalid srcImage");
        }

        if (_ImageViewer == null) {
            throw new IllegalArgumentException("Invalid viewer");
        }
        this.imageViewer = _ImageViewer;

        // Reads the face at the viewer's current index. A missing entry, rect or feature set is
        // rejected just below.
        final com.renvivel.ycf.venus.VenusHelper.FaceData faceData = _ImageViewer.faceInfo.faceList.get(_ImageViewer.faceInfo.currentFaceIndex);
        if (faceData == null || faceData.faceRect == null || faceData.faceFeatures == null) {
            throw new IllegalArgumentException("Invalid face data");
        }

        final long imageId = StatusManager.getInstance().getImageId();
        // Expects a stored state for the current image id, holding the full image.
        final ImageState state = StatusManager.getInstance().getImageStateInfo(imageId);
        // Get full size image
        final ImageBuffer _full = state.getBuffer();

        // The features are taken from the viewer's current face and the rect from this copy, and
        // both are mapped by the preview-to-full ratios.
        final com.renvivel.ycf.venus.VenusHelper.FaceData alignedFaceData = new com.renvivel.ycf.venus.VenusHelper.FaceData(faceData);
        alignedFaceData.faceFeatures = FaceDataScaler.scaleFaceData(_ImageViewer, _previewing, _full);
        alignedFaceData.faceRect = FaceDataScaler.scaleRect(alignedFaceData.faceRect, _previewing, _full);

        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void runInBackground(EffectCallback<Boolean> activityCallback) {
        // The task runs asynchronously, but imageViewer and pendingData are cleared on the calling
        // thread right after submission, not when the task finishes.
        BackgroundTask task = new BackgroundTask(activityCallback);
        task.executeOnExecutor(executor);
        imageViewer = null;
        pendingData = null;
    }

    public ImageBuffer getBuffer() {
        return imageBuffer;
    }

    protected class BackgroundTask extends CallbackTask {

        public BackgroundTask(EffectCallback<Boolean> callback) {
            super(callback);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The Boolean from processImage becomes the task's result.
            return LargePhotoVenusHelper.this.processImage(true);
        }
    }


}
