/*
 * Red-eye removal step built on DianaHelper: it prepares the edit, then takes the session image as
 * the edit buffer and copies it into a new output buffer on a background thread. It finishes the
 * edit on the main thread afterwards. createFaceBuffer supplies the current face, scaled between
 * the view engine buffer and the edit buffer.
 */
package com.renvivel.ycf.kernelctrl;

import android.os.AsyncTask;

import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.google.common.base.Joiner;
import com.renvivel.ycf.database.ImageDatabase;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.SessionState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.venus.VenusHelper;
import com.pf.common.utility.Log;

import java.util.Arrays;
import java.util.List;

public class RedEyeRemovalHelper extends DianaHelper {
    private static final Joiner JOINER = Joiner.on("").useForNull("null");

    @Override
    public void runRedEyeRemoval() {
        prepare();
        try {
            // An invalid id stops the step before any background work; the thrown exception is
            // caught below and reported through fail.
            if (!ImageDatabase.ImageIdValidator.isValid(imageId)) {
                Log.e("BC_LOG", JOINER.join(Arrays.asList("[Diana]", "getImageBufferWrapper: Invalid image ID.")));
                throw new RuntimeException("Unexpected situation: Invalid Image ID");
            }

            final SessionState session = ((EditSession) StatusManager.getInstance().getImageState(imageId)).getSessionState();

            // editBuffer keeps the session's own buffer while outBuffer is a new buffer filled
            // from it; finishEdit runs only after both are set, since onPostExecute follows
            // doInBackground on the main thread.
            final class EditBufferTask
                    extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... voids) {
                    ImageBuffer imageData = session.getImageWrapper();
                    editBuffer = imageData;
                    outBuffer = new ImageBuffer();
                    outBuffer.name = "Diana_Red_Eye_Removal_Out";
                    outBuffer.copyFrom(imageData);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    onLoadFinished(result);
                }

                protected void onLoadFinished(Void results) {
                    finishEdit();
                }
            }
            new EditBufferTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // Only failures during setup reach here; an exception thrown inside doInBackground
            // happens later on another thread and is not caught by this block.
            Log.debug("BC_LOG", JOINER.join(Arrays.asList("[Diana]", "getEditBuffer fail ")));
            fail(false, "GetEditBuffer Fail");
        }
    }

    @Override
    protected void applyFaceData(VenusHelper.FaceData faceData, DianaHelper.Result dianaResult) {

    }

    @Override
    protected FaceFeatures createFaceBuffer() {
        // The log names this case as no current face index, and the step throws instead of
        // choosing a face.
        if (((ImageViewer) viewer).faceInfo.currentIndex == -1) {
            Log.e("BC_LOG", JOINER.join(Arrays.asList("[Diana]", "No current face index.")));
            throw new RuntimeException("Unexpected situation: current index is null");
        }
        // Face data is copied from the viewer's face list at the current index only when none is
        // held yet; later calls reuse that copy.
        if (faceData == null) {
            List<VenusHelper.FaceData> datas = null;
            if(((ImageViewer) viewer).faceInfo != null) {
                datas = ((ImageViewer) viewer).faceInfo.faces;
            }
            if (datas != null) {
                faceData = new VenusHelper.FaceData(datas.get(((ImageViewer) viewer).faceInfo.currentIndex));
            }
        }
        ImageBuffer shrink = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
        // Features are scaled between the scale-1.0 view engine buffer and editBuffer, then stored
        // on the face data when there is one.
        FaceFeatures features = FaceDataScaler.scaleFaceData((ImageViewer) viewer, shrink, editBuffer);
        if (faceData != null) {
            faceData.faceFeatures = features;
        }
        return features;
    }

    @Override
    protected void onBufferReady(final long imageId, final ImageBuffer newImageBuffer) {
    }
}
