package com.renvivel.ycf.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.pf.common.utility.Log;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceGroup;
import com.torletro.youcammakeup.jniproxy.CropParam;
import com.torletro.youcammakeup.jniproxy.FaceEye;
import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.NativeRect;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the best-face and red-eye edits on the face of the photo shown in the edit viewer. The
 * edit reads editBuffer (the current pixels) and writes outBuffer; the result is kept until it is
 * applied as a new state of the image, or cleared.
 */
public class DianaHelper {
    private static final String TAG = "DianaHelper";
    private static final DianaHelper INSTANCE = new DianaHelper();

    public enum DianaTask {
        SKIN_TONE, SKIN_TONE_BLEND, BLUSH, EYE_ENLARGE, EYE_BAG_REMOVAL
    }

    public interface Callback {
        void onSuccess();

        void onFailure();

        void onCancel();
    }

    public static class RgbColor {
        public final int red;
        public final int green;
        public final int blue;

        public RgbColor(int red, int green, int blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public int getRed() {
            return red;
        }

        public int getGreen() {
            return green;
        }

        public int getBlue() {
            return blue;
        }
    }

    /** What an edit did: the face it worked on and whether it changed anything. */
    public static class Result {
        public final boolean changed;

        public Result(boolean changed) {
            this.changed = changed;
        }
    }

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected View viewer;
    protected long imageId = -1;
    protected ImageBuffer editBuffer;
    protected ImageBuffer outBuffer;
    protected VenusHelper.FaceData faceData;
    protected RgbColor color = new RgbColor(255, 255, 255);
    protected RgbColor viewerColor = new RgbColor(255, 255, 255);
    private boolean redEyeRemoval;
    private Callback pendingCallback;

    public static DianaHelper getInstance() {
        return INSTANCE;
    }

    public void attachView(View view) {
        this.viewer = view;
    }

    public void attachViewer(View view) {
        attachView(view);
    }

    public void setView(View view) {
        attachView(view);
    }

    public void initialize() {
        prepare();
    }

    public void initViewer() {
        prepare();
    }

    /** Takes the image id and current face from the attached viewer. */
    protected void prepare() {
        if (viewer instanceof ImageViewer) {
            ImageViewer imageViewer = (ImageViewer) viewer;
            imageId = imageViewer.imageInfo.imageId;
            // faceInfo serves the faces and index that StatusManager keeps in imageInfo.
            imageViewer.faceInfo.faces = imageViewer.faceInfo.faceList = imageViewer.imageInfo.faces;
            imageViewer.faceInfo.currentIndex = imageViewer.faceInfo.currentFaceIndex = imageViewer.imageInfo.faceIndex;
            if (faceData == null && imageViewer.imageInfo.faces != null && imageViewer.imageInfo.faceIndex >= 0
                    && imageViewer.imageInfo.faceIndex < imageViewer.imageInfo.faces.size()) {
                faceData = imageViewer.imageInfo.faces.get(imageViewer.imageInfo.faceIndex);
            }
        }
    }

    public void setSourceBuffer(ImageBuffer buffer) {
        editBuffer = buffer;
    }

    public void setColor(int red, int green, int blue) {
        color = new RgbColor(red, green, blue);
    }

    public void setViewerColor(int red, int green, int blue) {
        viewerColor = new RgbColor(red, green, blue);
    }

    /** Turns red-eye removal on (an edit of the current pixels) or off (the pixels as they were). */
    public void setRedEyeRemoval(boolean on, Callback callback) {
        redEyeRemoval = on;
        pendingCallback = callback;
        if (on) {
            runRedEyeRemoval();
        } else {
            prepare();
            editBuffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
            outBuffer = editBuffer;
            callback.onSuccess();
        }
    }

    /** Loads the current pixels off the UI thread, then runs the edit (finishEdit). */
    public void runRedEyeRemoval() {
        prepare();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                editBuffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
                if (editBuffer != null) {
                    outBuffer = new ImageBuffer();
                    outBuffer.copyFrom(editBuffer);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                finishEdit();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Edits outBuffer on the face and reports through the pending callback. */
    protected void finishEdit() {
        if (editBuffer == null || outBuffer == null) {
            fail(false, "no image " + imageId);
            return;
        }
        try {
            createFaceBuffer();
        } catch (RuntimeException e) {
            // A failed edit has no result.
            outBuffer = null;
            fail(false, e.getMessage());
            return;
        }
        boolean changed = false;
        if (redEyeRemoval) {
            for (Rect eye : eyeAreas()) {
                changed |= removeRedEye(outBuffer, eye);
            }
        }
        applyFaceData(faceData, new Result(changed));
        onBufferReady(imageId, outBuffer);
        if (pendingCallback != null) {
            pendingCallback.onSuccess();
        }
    }

    /** The face's feature points in editBuffer's pixels. */
    protected FaceFeatures createFaceBuffer() {
        return faceData == null ? null : faceData.faceFeatures;
    }

    protected void applyFaceData(VenusHelper.FaceData faceData, Result dianaResult) {
    }

    protected void onBufferReady(long imageId, ImageBuffer newImageBuffer) {
    }

    protected void fail(boolean cancelled, String message) {
        Log.error(TAG, "[fail] " + message);
        if (pendingCallback != null) {
            if (cancelled) {
                pendingCallback.onCancel();
            } else {
                pendingCallback.onFailure();
            }
        }
    }

    /** The face box in buffer pixels; the whole image when no face is known. */
    private Rect faceBounds() {
        FaceRect rect = faceData == null ? null : faceData.faceRect;
        if (rect == null) {
            return new Rect(0, 0, (int) outBuffer.getWidth(), (int) outBuffer.getHeight());
        }
        return new Rect(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
    }

    /**
     * Around each eye of the face: the eye's box grown by half on every side. Without feature
     * points, the upper half of the face.
     */
    private List<Rect> eyeAreas() {
        List<Rect> areas = new ArrayList<Rect>();
        FaceFeatures features = faceData == null ? null : faceData.faceFeatures;
        if (features == null || features.getLeftEye() == null || features.getRightEye() == null) {
            Rect face = faceBounds();
            areas.add(new Rect(face.left, face.top, face.right, face.top + face.height() / 2 + 1));
            return areas;
        }
        for (FaceEye eye : new FaceEye[]{features.getLeftEye(), features.getRightEye()}) {
            float halfWidth = (eye.getRight().getX() - eye.getLeft().getX()) * 0.75f;
            float halfHeight = Math.max(halfWidth / 2, (eye.getBottom().getY() - eye.getTop().getY()) * 0.75f);
            float cx = eye.getCenter().getX();
            float cy = eye.getCenter().getY();
            areas.add(new Rect(Math.round(cx - halfWidth), Math.round(cy - halfHeight), Math.round(cx + halfWidth), Math.round(cy + halfHeight)));
        }
        return areas;
    }

    /**
     * Turns the strongly red pixels of the area (a red pupil) into a neutral dark tone. Returns
     * whether any pixel changed.
     */
    static boolean removeRedEye(ImageBuffer buffer, Rect area) {
        Bitmap bitmap = buffer.toBitmap();
        if (bitmap == null) {
            return false;
        }
        Bitmap edited = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int bottom = Math.min(edited.getHeight(), area.bottom);
        int right = Math.min(edited.getWidth(), area.right);
        boolean changed = false;
        for (int y = Math.max(0, area.top); y < bottom; y++) {
            for (int x = Math.max(0, area.left); x < right; x++) {
                int c = edited.getPixel(x, y);
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                if (r > 100 && r > 2 * Math.max(g, b)) {
                    int v = (g + b) / 2;
                    edited.setPixel(x, y, Color.argb(Color.alpha(c), v, g, b));
                    changed = true;
                }
            }
        }
        if (changed) {
            buffer.setBitmap(edited);
        }
        return changed;
    }

    /**
     * Runs a best-face edit at the given level (0 to 100) on the face: skin tone and blush blend
     * the chosen colour into the face. Eye enlarging and eye bag removal change the face's
     * shape in the native engine, which is not part of this program, so they leave the pixels.
     */
    public void applyTask(float level, Callback callback, DianaTask task) {
        prepare();
        if (editBuffer == null) {
            editBuffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
        }
        if (editBuffer == null) {
            callback.onFailure();
            return;
        }
        outBuffer = new ImageBuffer();
        outBuffer.copyFrom(editBuffer);
        if (task == DianaTask.SKIN_TONE || task == DianaTask.SKIN_TONE_BLEND || task == DianaTask.BLUSH) {
            float amount = Math.max(0f, Math.min(1f, level / 100f)) * (task == DianaTask.BLUSH ? 0.3f : 0.5f);
            blend(outBuffer, faceBounds(), color, amount);
        }
        callback.onSuccess();
    }

    private static void blend(ImageBuffer buffer, Rect area, RgbColor color, float amount) {
        Bitmap edited = buffer.toBitmap().copy(Bitmap.Config.ARGB_8888, true);
        for (int y = Math.max(0, area.top); y < Math.min(edited.getHeight(), area.bottom); y++) {
            for (int x = Math.max(0, area.left); x < Math.min(edited.getWidth(), area.right); x++) {
                int c = edited.getPixel(x, y);
                edited.setPixel(x, y, Color.argb(Color.alpha(c),
                        Math.round(Color.red(c) * (1 - amount) + color.red * amount),
                        Math.round(Color.green(c) * (1 - amount) + color.green * amount),
                        Math.round(Color.blue(c) * (1 - amount) + color.blue * amount)));
            }
        }
        buffer.setBitmap(edited);
    }

    public void applyRedEye(boolean on, Callback callback) {
        setRedEyeRemoval(on, callback);
    }

    /**
     * The region of the buffer that the crop keeps. The crop's edges are given for an image of
     * its own image size, so they are scaled to the buffer's size.
     */
    public ImageBuffer cropImage(ImageBuffer source, CropParam crop) {
        float sx = crop.getImageWidth() > 0 ? (float) source.getWidth() / crop.getImageWidth() : 1f;
        float sy = crop.getImageHeight() > 0 ? (float) source.getHeight() / crop.getImageHeight() : 1f;
        NativeRect region = new NativeRect(Math.round(crop.getLeft() * sx), Math.round(crop.getTop() * sy),
                Math.round((crop.getRight() - crop.getLeft()) * sx), Math.round((crop.getBottom() - crop.getTop()) * sy));
        ImageBuffer result = new ImageBuffer();
        return result.createBufferFromRegion(source, region) ? result : null;
    }

    /** Redraws the attached viewer with the current result. */
    public void refresh() {
        if (viewer != null) {
            viewer.postInvalidate();
        }
    }

    public void refreshPreview() {
        refresh();
    }

    /** Makes sure the viewer shows the edited pixels (the GL surface of the native engine is not used). */
    public void realizeSurface() {
        refresh();
    }

    public void reset() {
        clear();
    }

    public void resetToOriginal() {
        restore();
    }

    public ImageBuffer getResult() {
        return outBuffer;
    }

    public ImageBuffer getResultBuffer() {
        return outBuffer;
    }

    /** Stores the edit result as the image's newest state. */
    public void apply(ImageState state, StatusManager.Panel panel, Object params, CompletionCallback callback) {
        if (outBuffer == null) {
            callback.onFailure();
            return;
        }
        ImageState newState = ImageState.builder(state).setPanel(panel).build();
        newState.bestFaceEffects = params instanceof BestFaceGroup ? ((BestFaceGroup) params).getItems() : null;
        StatusManager.applyImageStateWithCallback(newState, outBuffer, callback);
    }

    public void applyToImage(ImageState state, StatusManager.Panel panel, Object params, CompletionCallback callback) {
        apply(state, panel, params, callback);
    }

    /** Drops the edit result; the viewer shows the pixels as they were. */
    public void restore() {
        outBuffer = editBuffer;
    }

    public void clear() {
        outBuffer = null;
        editBuffer = null;
        faceData = null;
    }

    public void cancel(Callback callback) {
        clear();
        callback.onCancel();
    }

    public void release() {
        clear();
        viewer = null;
        pendingCallback = null;
    }
}
