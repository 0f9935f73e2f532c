// Part stand-in for the native face engine: its face edits record a name and leave the pixels as they are (see the class comment).
package com.renvivel.ycf.venus;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.pf.common.utility.Log;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.torletro.youcammakeup.core.MakeupEngine;
import com.torletro.youperfect.jniproxy.EffectParams;
import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.FeatureMask;
import com.torletro.youcammakeup.jniproxy.FeatureQuad;
import com.torletro.youcammakeup.jniproxy.FeatureScale;
import com.torletro.youcammakeup.jniproxy.FeatureTexture;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the faces on a photo, with their feature points, through the makeup engine, and drives
 * the face edits of the beautify panels on the photo being edited (with undo and redo), storing
 * the result as a new state of the image. Detection runs off the UI thread; callbacks come on the
 * UI thread.
 * <p>
 * Stand-in for the native face engine (not rebuilt) in these parts: each face edit (skin, eyes,
 * reshape, makeup, the feature and mask setters) only records its name for undo and redo and
 * leaves the pixels as they are, and requestEffectParams answers the engine's default
 * parameters. Face detection, the undo/redo bookkeeping and the states it stores are real.
 */
public class VenusHelper {
    private static final String TAG = "VenusHelper";
    private static final int MAX_FACES = 10;

    public static final VenusHelper INSTANCE = new VenusHelper();

    private final MakeupEngine engine = new MakeupEngine();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();
    protected ImageViewer imageViewer;
    protected Object pendingData;
    protected ImageBuffer imageBuffer;

    public static VenusHelper getInstance() {
        return INSTANCE;
    }

    /** What to look for: up to maxFaces faces. */
    public static class DetectSetting {
        public int maxFaces = MAX_FACES;
    }

    public interface FaceCallback {
        void onFacesDetected(List<FaceData> faces);

        void onFailure();
    }

    /** Told by StatusManager when a face scan of the edited photo ends. */
    public interface FaceDetectListener {
        void onFacesDetected(List<FaceData> faces);

        void onDetectFailed();
    }

    public interface EffectCallback<T> {
        void onComplete(T result);

        void onError(Exception e);

        void onCancel();
    }

    /** The left and right eyebrow points of a face. */
    public static class Eyebrows {
        private final FeatureQuad left;
        private final FeatureQuad right;

        public Eyebrows(FeatureQuad left, FeatureQuad right) {
            this.left = left;
            this.right = right;
        }

        public FeatureQuad getLeft() {
            return left;
        }

        public FeatureQuad getRight() {
            return right;
        }
    }

    /** A copy of the points, or null. */
    public static FeatureQuad toFeatureQuad(FeatureQuad points) {
        return points == null ? null : new FeatureQuad(points);
    }

    /** One face: its box, its feature points and its eyebrows. */
    public static class FaceData {
        public FaceRect faceRect;
        public FaceFeatures faceFeatures;
        public Eyebrows eyebrows;

        public FaceData(FaceRect faceRect, FaceFeatures faceFeatures) {
            this.faceRect = faceRect;
            this.faceFeatures = faceFeatures;
        }

        public FaceData(FaceData other) {
            this.faceRect = other.faceRect == null ? null : new FaceRect(other.faceRect);
            this.faceFeatures = other.faceFeatures == null ? null : new FaceFeatures(other.faceFeatures);
            this.eyebrows = other.eyebrows;
        }

        public FaceFeatures getFeatures() {
            return faceFeatures;
        }

        /** The face's measures as the eye-contact effect reads them. */
        public FaceInfo getFaceInfo() {
            return new FaceInfo();
        }

        public class FaceInfo {
            public EyeInfo getEyeInfo() {
                return new EyeInfo();
            }
        }

        public class EyeInfo {
            /** Half the left eye's opening (top to bottom point), in image pixels; 0 without eye points. */
            public int getIrisRadius() {
                com.torletro.youcammakeup.jniproxy.FaceEye eye = faceFeatures == null ? null : faceFeatures.getLeftEye();
                if (eye == null || eye.getTop() == null || eye.getBottom() == null) {
                    return 0;
                }
                return Math.round(Math.abs(eye.getBottom().getY() - eye.getTop().getY()) / 2);
            }
        }

        int area() {
            return faceRect == null ? 0 : (faceRect.getRight() - faceRect.getLeft()) * (faceRect.getBottom() - faceRect.getTop());
        }
    }

    /** The face to edit first: the largest one, or -1 for none. */
    public static int selectFaceIndex(List<FaceData> faces) {
        int best = -1;
        for (int i = 0; faces != null && i < faces.size(); i++) {
            if (best < 0 || faces.get(i).area() > faces.get(best).area()) {
                best = i;
            }
        }
        return best;
    }

    /** Finds the faces on the buffer off the UI thread and reports on the UI thread. */
    public void detectFaces(final ImageBuffer buffer, final DetectSetting setting, final FaceCallback callback) {
        if (buffer == null || buffer.getData() == null) {
            callback.onFailure();
            return;
        }
        final Bitmap bitmap = buffer.toBitmap();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<FaceData> faces = findFaces(bitmap, setting == null ? MAX_FACES : setting.maxFaces);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFacesDetected(faces);
                    }
                });
            }
        });
    }

    /** The face boxes on the bitmap, in its pixels. */
    public List<FaceRect> detectFaces(Bitmap bitmap, UIImageOrientation orientation) {
        synchronized (engine) {
            return engine.detectFaces(bitmap, orientation);
        }
    }

    /** The faces on the bitmap with their feature points and eyebrows, at most maxFaces of them. */
    private List<FaceData> findFaces(Bitmap bitmap, int maxFaces) {
        List<FaceData> faces = new ArrayList<FaceData>();
        for (FaceRect rect : detectFaces(bitmap, UIImageOrientation.ImageRotate0)) {
            if (faces.size() >= maxFaces) {
                break;
            }
            FaceFeatures features = new FaceFeatures();
            synchronized (engine) {
                if (!engine.getFaceFeatures(rect, features)) {
                    Log.warn(TAG, "[findFaces] no features for a face");
                    continue;
                }
            }
            FaceData face = new FaceData(rect, features);
            face.eyebrows = new Eyebrows(features.getLeftBrow(), features.getRightBrow());
            faces.add(face);
        }
        return faces;
    }

    public void setViewer(ImageViewer viewer) {
        this.imageViewer = viewer;
    }

    /** The buffer the edits run on; subclasses that must not swap it only warn. */
    public void setSourceBuffer(ImageBuffer buffer) {
        if (imageBuffer != null && imageBuffer != buffer) {
            warnBufferReplace(buffer);
            return;
        }
        imageBuffer = buffer;
    }

    protected void warnBufferReplace(ImageBuffer newcomer) {
        if (imageBuffer != null) {
            imageBuffer.release();
        }
        imageBuffer = newcomer;
    }

    public void logAbort() {
        Log.debug(TAG, "abort");
    }

    /** Keeps the preview buffer and the viewer's current face for the edit that follows. */
    public void startFaceScale(ImageBuffer previewing, ImageViewer viewer, EffectCallback<Boolean> callback) {
        this.imageViewer = viewer;
        setSourceBuffer(previewing);
        if (callback != null) {
            callback.onComplete(true);
        }
    }

    public void runInBackground(EffectCallback<Boolean> callback) {
        new CallbackTask(callback) {
            @Override
            protected Boolean doInBackground(Void... params) {
                return processImage(false);
            }
        }.executeOnExecutor(executor);
        pendingData = null;
    }

    /** Runs the pending edit on the buffer; true when there was a buffer to work on. */
    protected Boolean processImage(boolean large) {
        return imageBuffer != null && imageBuffer.getData() != null;
    }

    public boolean isReady() {
        return imageBuffer != null;
    }

    public void reset() {
        imageViewer = null;
        pendingData = null;
        if (imageBuffer != null) {
            imageBuffer.release();
            imageBuffer = null;
        }
    }

    /** One effect applied to a photo, with the parameters it was applied with. */
    public static class EffectItem {
        public EffectParams params;
    }

    /**
     * The effect parameters the engine starts from for the image. The native engine that would
     * fit them to the photo is not part of this program, so these are its defaults.
     */
    public void requestEffectParams(long imageId, EffectCallback<EffectParams> callback) {
        complete(callback, new EffectParams());
    }

    /**
     * Copies of the faces of a width x height photo, with their rects turned with the photo by
     * rotation degrees (a multiple of 90, clockwise); the feature points are copied as they are.
     */
    public static List<FaceData> buildFaceData(int width, int height, List<FaceData> faces, float rotation) {
        List<FaceData> result = new ArrayList<FaceData>();
        int turns = ((Math.round(rotation / 90f) % 4) + 4) % 4;
        for (FaceData face : faces) {
            FaceData copy = new FaceData(face);
            int h = height;
            for (int i = 0; copy.faceRect != null && i < turns; i++) {
                FaceRect r = copy.faceRect;
                int left = r.getLeft(), top = r.getTop(), right = r.getRight(), bottom = r.getBottom();
                r.setLeft(h - bottom);
                r.setTop(left);
                r.setRight(h - top);
                r.setBottom(right);
                h = (h == height) ? width : height;
            }
            result.add(copy);
        }
        return result;
    }

    /** The first face found, or null. */
    public static FaceRect getFirstFace(List<FaceRect> faces) {
        return faces == null || faces.isEmpty() ? null : faces.get(0);
    }

    // ---- face edits ----
    // The retouching itself (smoothing, reshaping, makeup) is done by the native engine, which is
    // not part of this program: an edit is recorded in the history and its result keeps the
    // source pixels.

    public final Object wigOffsetTableLock = new Object();
    private final List<String> edits = new ArrayList<String>();
    private int editIndex;
    private ImageBuffer resultBuffer;
    private int imageWidth;
    private int imageHeight;

    private <T> void complete(final EffectCallback<T> callback, final T result) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }

    /**
     * Starts editing the faces of the buffer; settings is the viewer or the face settings. The
     * engine keeps its own copy of the pixels, as the caller may release the buffer at once.
     */
    public synchronized void initBeautify(ImageBuffer buffer, Object settings, EffectCallback<Boolean> callback) {
        if (settings instanceof ImageViewer) {
            imageViewer = (ImageViewer) settings;
        }
        ImageBuffer previous = imageBuffer;
        imageBuffer = buffer == null ? null : new ImageBuffer();
        if (buffer != null) {
            imageBuffer.copyFrom(buffer);
        }
        if (previous != null && previous != buffer) {
            previous.release();
        }
        reloadSource();
        edits.clear();
        editIndex = 0;
        complete(callback, buffer != null);
    }

    /** Makes the result the source pixels again, releasing the previous result. */
    public synchronized void reloadSource() {
        if (resultBuffer != null) {
            resultBuffer.release();
        }
        if (imageBuffer == null) {
            resultBuffer = null;
            return;
        }
        resultBuffer = new ImageBuffer();
        resultBuffer.copyFrom(imageBuffer);
    }

    public synchronized ImageBuffer getResultBuffer() {
        return resultBuffer;
    }

    private synchronized void edit(String name, EffectCallback<Boolean> callback) {
        while (edits.size() > editIndex) {
            edits.remove(edits.size() - 1);
        }
        edits.add(name);
        editIndex = edits.size();
        complete(callback, resultBuffer != null);
    }

    public void applySkinSmoother(int level, EffectCallback<Boolean> callback) {
        edit("skinSmoother:" + level, callback);
    }

    public void applySkinToner(int level, EffectCallback<Boolean> callback) {
        edit("skinToner:" + level, callback);
    }

    public void applyOilRemoval(int level, EffectCallback<Boolean> callback) {
        edit("oilRemoval:" + level, callback);
    }

    public void applySparkleEye(int level, EffectCallback<Boolean> callback) {
        edit("sparkleEye:" + level, callback);
    }

    public void applySmile(int level, EffectCallback<Boolean> callback) {
        edit("smile:" + level, callback);
    }

    public void applyFaceReshape(int level, EffectCallback<Boolean> callback) {
        edit("faceReshape:" + level, callback);
    }

    public void applyContourNose(int level, EffectCallback<Boolean> callback) {
        edit("contourNose:" + level, callback);
    }

    public void applyContourFace(int level, boolean manual, EffectCallback<Boolean> callback) {
        edit("contourFace:" + level + ":" + manual, callback);
    }

    public void applyPimpleRemoval(EffectCallback<Boolean> callback) {
        edit("pimpleRemoval", callback);
    }

    public void applyEyelid(Bitmap eyelid, Object mask, EffectCallback<Boolean> callback, int level) {
        edit("eyelid:" + level, callback);
    }

    public void prepareReshape(EffectCallback<Boolean> callback) {
        complete(callback, resultBuffer != null);
    }

    public void reshape(Object stroke, EffectCallback<Boolean> callback) {
        edit("reshape", callback);
    }

    public synchronized boolean canUndo() {
        return editIndex > 0;
    }

    public synchronized boolean canRedo() {
        return editIndex < edits.size();
    }

    public synchronized int getEditCount() {
        return editIndex;
    }

    public synchronized void undo(boolean refresh, EffectCallback<Boolean> callback) {
        boolean done = canUndo();
        if (done) {
            editIndex--;
        }
        complete(callback, done);
    }

    public synchronized void redo(boolean refresh, EffectCallback<Boolean> callback) {
        boolean done = canRedo();
        if (done) {
            editIndex++;
        }
        complete(callback, done);
    }

    /** Keeps the edits made so far as the new starting point. */
    public synchronized void commit() {
        edits.clear();
        editIndex = 0;
    }

    public synchronized void revertAll() {
        editIndex = 0;
        reloadSource();
    }

    public void resetToOriginal() {
        revertAll();
    }

    public synchronized void resetState() {
        edits.clear();
        editIndex = 0;
    }

    public void applyToOriginal(EffectCallback<Boolean> callback) {
        complete(callback, resultBuffer != null);
    }

    /** Stores the edit result as the image's newest state, for the given panel. */
    public void applyToImage(ImageState state, StatusManager.Panel panel, Object params, CompletionCallback callback) {
        ImageBuffer result = getResultBuffer();
        if (result == null || state == null) {
            callback.onFailure();
            return;
        }
        StatusManager.applyImageStateWithCallback(ImageState.builder(state).setPanel(panel).markDirty().build(), result, callback);
    }

    public void saveEffect(ImageState state, StatusManager.Panel panel, Object params, CompletionCallback callback) {
        applyToImage(state, panel, params, callback);
    }

    public void endBeautify() {
        resetState();
    }

    public synchronized void clear() {
        resetState();
        resultBuffer = null;
    }

    public void release(EffectCallback<Boolean> callback) {
        clear();
        reset();
        complete(callback, true);
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    /** Redraws the viewer with the current result. */
    public void refresh(boolean redraw, boolean reload, Object unused) {
        if (reload) {
            reloadSource();
        }
        if (redraw && imageViewer != null) {
            imageViewer.postInvalidate();
        }
    }

    public void realizeSurface() {
        refresh(true, false, null);
    }

    public void loadFeature(String key) {
        edit("feature:" + key, null);
    }

    public void setMask(FeatureMask mask) {
        edit("mask", null);
    }

    public void setScale(FeatureScale scale) {
        edit("scale", null);
    }

    public void setTexture(FeatureTexture texture) {
        edit("texture", null);
    }

    public void applyEyebrow(Object params, FaceRect face, FaceFeatures features) {
        edit("eyebrow", null);
    }

    public void applyEyeShadow(Object params, FaceRect face, FaceFeatures features) {
        edit("eyeShadow", null);
    }

    public void applyEyeLiner(Object params, FaceRect face, FaceFeatures features) {
        edit("eyeLiner", null);
    }

    public void applyLipstickAndBlush(Object lipstick, Object blush, FaceRect face, FaceFeatures features) {
        edit("lipstickAndBlush", null);
    }

    public void clearEyebrow() {
        edit("clearEyebrow", null);
    }

    public void clearEyeShadow() {
        edit("clearEyeShadow", null);
    }

    public void clearEyeLiner() {
        edit("clearEyeLiner", null);
    }

    public void clearLipstick() {
        edit("clearLipstick", null);
    }

    public void clearBlush() {
        edit("clearBlush", null);
    }

    /** Runs doInBackground on the executor and hands its result to the callback on the UI thread. */
    protected abstract class CallbackTask extends AsyncTask<Void, Void, Boolean> {
        private final EffectCallback<Boolean> callback;

        protected CallbackTask(EffectCallback<Boolean> callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.onComplete(result);
            }
        }

        @Override
        protected void onCancelled() {
            if (callback != null) {
                callback.onCancel();
            }
        }
    }
}
