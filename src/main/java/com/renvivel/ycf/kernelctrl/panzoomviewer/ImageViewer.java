/*
 * Shows one ViewEngine image as a bitmap in an Android View. A matrix kept in
 * imageInfo.transformState maps bitmap pixels to view pixels and places the image. loadImage
 * copies the engine's buffer into the bitmap, records its size in imageInfo, fits it with
 * fitImage, tells subclasses through onGestureLoaded, and then tells StatusManager with a new
 * buffer id. fitImage runs again on every size change, and getDisplayBounds, convert and onDraw
 * all read that same matrix, so they agree with any transform a subclass posts onto it. Touches go
 * to the ImageEventListener, and the texture callback fires whether it is set before or after the
 * surface becomes available.
 */
package com.renvivel.ycf.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvivel.ycf.kernelctrl.ImageEventListener;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.venus.VenusHelper;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shows one image of the view engine, fitted into the view; the image's place on screen is kept
 * in a matrix (image space to view space). Subclasses move that matrix (PanZoomViewer).
 */
public class ImageViewer extends View implements ViewSpaceConverter {
    /** Ids of the buffers the viewers load; the pages' readers take a curView id of 2 or more as a loaded buffer. */
    private static final AtomicLong bufferIds = new AtomicLong(1);

    public enum FeaturePoints {
        LeftEyeCenter, RightEyeCenter, NoseTop, MouthCenter
    }

    public enum FeatureSets {
        EyeSet, SkinTonerSet, ReshapeSet
    }

    /** Told that the viewer's surface is ready to draw on. */
    public interface TextureAvailableCallback {
        void onTextureAvailable();
    }

    /** Size of a drawn region in view pixels, and the image drawn there. */
    public static class ViewerBounds {
        public long imageId = -1;
        public float left;
        public float top;
        public float right;
        public float bottom;

        public float getWidth() {
            return right - left;
        }

        public float getHeight() {
            return bottom - top;
        }

        public long getImageId() {
            return imageId;
        }
    }

    public static class ViewerOptions {
        public boolean editMode;
        public boolean fitScreen = true;
    }

    /** Numbered parameters of one render request, handed between threads. */
    public static class RenderParams extends HashMap<Integer, Object> {
        /**
         * Each call creates a new instance.
         */
        public static RenderParams obtain() {
            return new RenderParams();
        }
    }

    public static class ScaleInfo {
        public float fitScale = 1f;
        public float currentScale = 1f;
    }

    public static class TransformState {
        public final Matrix matrix = new Matrix();
    }

    /** The image on screen: which image, its size, faces and how it is placed. */
    public static class Gesture {
        public interface GestureListener {
            void onGestureChanged(Gesture gesture);
        }

        public long id = -1;
        public long imageId = -1;
        public int width;
        public int height;
        public int imageWidth;
        public int imageHeight;
        public int sourceWidth;
        public int sourceHeight;
        public float rotation;
        public float aspectRatio;
        public boolean mirror;
        public UIImageOrientation orientation = UIImageOrientation.ImageRotate0;
        public List<VenusHelper.FaceData> faces;
        public List<VenusHelper.FaceData> faceList;
        public int faceIndex = -2;
        public VenusHelper.FaceData selectedFace;
        public Object displayState;
        public final ScaleInfo scaleInfo = new ScaleInfo();
        public final TransformState transformState = new TransformState();
    }

    /** The faces of the shown image and the one being edited. */
    public static class FaceInfo {
        public List<VenusHelper.FaceData> faces;
        public List<VenusHelper.FaceData> faceList;
        public int currentIndex = -1;
        public int currentFaceIndex = -1;
    }

    public final Gesture imageInfo = new Gesture();
    public final FaceInfo faceInfo = new FaceInfo();
    /**
     * This is the same object as imageInfo, so a change made through either field is seen through
     * both.
     */
    protected final Gesture currentGesture = imageInfo;
    protected int previewWidth;
    protected int previewHeight;
    protected Bitmap bitmap;
    protected ImageEventListener eventListener;
    protected ViewerOptions options = new ViewerOptions();
    protected FeatureSets featureSet;
    protected boolean featureEditEnabled;
    protected boolean featurePtVisible;
    private TextureAvailableCallback textureCallback;
    private boolean textureAvailable;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ImageViewer(Context context) {
        super(context);
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize(Object arg0, Object arg1, ImageEventListener listener, ViewerOptions options) {
        this.eventListener = listener;
        // A null options keeps the current ViewerOptions. On a new viewer that means edit mode off
        // and fitScreen on.
        if (options != null) {
            this.options = options;
        }
        fitImage();
    }

    public void setup(Object arg0, Object arg1, ImageEventListener listener, ViewerOptions options) {
        initialize(arg0, arg1, listener, options);
    }

    /** Shows the engine's current pixels of the image. */
    public void loadImage(long imageId, Object arg1, Object arg2) {
        ImageBuffer buffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
        // The ids are stored before the null check, so a failed load still leaves imageInfo on the
        // requested image, and a later loadBuffer for curView tries it again.
        imageInfo.imageId = imageId;
        imageInfo.id = imageId;
        if (buffer == null) {
            // The matrix and the sizes stay as they were. With no bitmap, onDraw draws nothing.
            bitmap = null;
            return;
        }
        bitmap = buffer.toBitmap();
        // The buffer is released once it has been converted, and from here on only the bitmap is
        // used.
        buffer.release();
        imageInfo.width = imageInfo.imageWidth = imageInfo.sourceWidth = bitmap.getWidth();
        imageInfo.height = imageInfo.imageHeight = imageInfo.sourceHeight = bitmap.getHeight();
        // The zero-height guard gives 0 instead of a division by zero. A 4000x3000 bitmap gives
        // 1.333.
        imageInfo.aspectRatio = bitmap.getHeight() == 0 ? 0 : (float) bitmap.getWidth() / bitmap.getHeight();
        fitImage();
        onGestureLoaded(imageInfo, null, null);
        // Each load takes the next id, so the first load in the process reports 2.
        StatusManager.getInstance().notifyBufferChanged(ImageLoader.BufferName.curView, bufferIds.incrementAndGet());
    }

    /** Told once an image is loaded and placed; subclasses hook their own views here. */
    protected void onGestureLoaded(Gesture gesture, ImageLoader.Options options, com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting setting) {
    }

    public void loadBuffer(ImageLoader.BufferName name, ImageLoader.LoadParams params) {
        // Only curView is reloaded, and only once an image id has been set. Any other buffer name
        // does nothing, and params is not read.
        if (name == ImageLoader.BufferName.curView && imageInfo.imageId != -1) {
            loadImage(imageInfo.imageId, null, null);
        }
    }

    public void reloadBuffer(ImageLoader.BufferName name, ImageLoader.LoadParams params) {
        loadBuffer(name, params);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Gesture getCurImageInfo() {
        return imageInfo;
    }

    public ImageLoader.LoadRequest getCurEngineROIInfo() {
        // The returned request has a null roi.
        return new ImageLoader.LoadRequest();
    }

    public Matrix getTransform() {
        // This returns the live matrix and not a copy, so a caller who changes it moves the image
        // on the next draw.
        return imageInfo.transformState.matrix;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Places the whole image in the middle of the view, as large as fits. */
    protected void fitImage() {
        Matrix matrix = imageInfo.transformState.matrix;
        matrix.reset();
        // The reset comes before this check, so with no bitmap or a zero-sized view the matrix is
        // left as identity while fitScale keeps its old value.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 1080x1920 view and a 4000x3000 bitmap give min(0.27, 0.64) = 0.27. The image
        // is drawn 1080x810 and shifted down by (1920 - 810) / 2 = 555.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        imageInfo.scaleInfo.fitScale = scale;
        imageInfo.scaleInfo.currentScale = scale;
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        // Continuing the example, the preview is 1080x810.
        previewWidth = Math.round(bitmap.getWidth() * scale);
        previewHeight = Math.round(bitmap.getHeight() * scale);
        invalidate();
    }

    public void resetZoom() {
        fitImage();
    }

    public void refreshView() {
        loadBuffer(ImageLoader.BufferName.curView, null);
    }

    /** Where the image lies on screen. */
    public ViewerBounds getDisplayBounds() {
        // With no bitmap the empty rect maps onto the matrix's translation, which gives zero-size
        // bounds.
        RectF rect = new RectF(0, 0, bitmap == null ? 0 : bitmap.getWidth(), bitmap == null ? 0 : bitmap.getHeight());
        imageInfo.transformState.matrix.mapRect(rect);
        ViewerBounds bounds = new ViewerBounds();
        bounds.imageId = imageInfo.imageId;
        bounds.left = rect.left;
        bounds.top = rect.top;
        bounds.right = rect.right;
        bounds.bottom = rect.bottom;
        return bounds;
    }

    /** A view point as a fraction (0..1) of the image's width and height. */
    @Override
    public ViewSpaceOffset convert(float x, float y, boolean freeTransformMode) {
        ViewSpaceOffset offset = new ViewSpaceOffset();
        Matrix inverse = new Matrix();
        // When there is no bitmap, or the matrix cannot be inverted (for example after a zero
        // scale), the default offset is returned.
        if (bitmap == null || !imageInfo.transformState.matrix.invert(inverse)) {
            return offset;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        // With the fitted matrix above, view point (540, 960) maps back to image point (2000,
        // 1500), which gives 0.5 and 0.5.
        offset.pointX = point[0] / bitmap.getWidth();
        offset.pointY = point[1] / bitmap.getHeight();
        return offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas throws when asked to draw a recycled bitmap, so one is skipped.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, imageInfo.transformState.matrix, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (eventListener != null) {
            eventListener.onViewTouched(this);
            eventListener.onTouchEvent(event, false);
        }
        // Returning true for every event keeps the rest of each touch sequence coming to this
        // view.
        return true;
    }

    public void setFeatureSet(FeatureSets set) {
        this.featureSet = set;
    }

    public void setFeatureEditEnabled(boolean enabled) {
        this.featureEditEnabled = enabled;
    }

    public void setFeaturePtVisibility(boolean visible) {
        this.featurePtVisible = visible;
    }

    public void setFeaturePtVisibilityAndUpdate(boolean visible) {
        setFeaturePtVisibility(visible);
        // The onDraw of this class does not read the flag, so here the redraw only repaints the
        // bitmap.
        invalidate();
    }

    public void setViewerTextureAvailableCallback(TextureAvailableCallback callback) {
        this.textureCallback = callback;
        // Firing here straight away makes the order of this call and onSurfaceAvailable not
        // matter.
        if (callback != null && textureAvailable) {
            callback.onTextureAvailable();
        }
    }

    public boolean isTextureAvailable() {
        return textureAvailable;
    }

    public void onSurfaceAvailable() {
        // Nothing in this class sets the flag back to false, release included.
        textureAvailable = true;
        if (textureCallback != null) {
            textureCallback.onTextureAvailable();
        }
    }

    public void release() {
        // Only the references are dropped. imageInfo keeps its image id, so a later loadBuffer for
        // curView can load the image again.
        bitmap = null;
        eventListener = null;
        textureCallback = null;
    }
}
