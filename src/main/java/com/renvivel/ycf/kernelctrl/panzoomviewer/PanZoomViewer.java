package com.renvivel.ycf.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.renvivel.ycf.kernelctrl.BirdView;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;

import java.util.UUID;

/**
 * An ImageViewer the user zooms with two fingers and moves with one. The image never gets
 * smaller than fitting the view, nor larger than MAX_ZOOM times its own size; while zoomed, the
 * bird view shows where in the photo the view is.
 */
public class PanZoomViewer extends ImageViewer implements SessionListener {
    public static UUID instanceId = UUID.randomUUID();
    private static final float MAX_ZOOM = 4f;

    public enum ZoomMode {
        FitScreen, ZoomIn
    }

    public enum ScaleMode {
        pinch, doubleTap
    }

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;
    private BirdView birdView;
    private ImageView customCursorView;
    private long stateTimestamp;

    public PanZoomViewer(Context context) {
        this(context, null);
    }

    public PanZoomViewer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanZoomViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = imageInfo.scaleInfo.currentScale * detector.getScaleFactor();
                scaleTo(ScaleMode.pinch, detector.getFocusX(), detector.getFocusY(), target, null);
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panBy(-distanceX, -distanceY);
                return true;
            }
        });
    }

    public void setBirdView(BirdView birdView) {
        this.birdView = birdView;
    }

    public void setCustomCursorView(ImageView view) {
        this.customCursorView = view;
    }

    /** Zooms to the given scale (image pixels to view pixels) around the view point (x, y). */
    public void scaleTo(ScaleMode mode, float x, float y, float scale, Object unused) {
        if (bitmap == null) {
            return;
        }
        float fit = imageInfo.scaleInfo.fitScale;
        float target = Math.max(fit, Math.min(scale, Math.max(fit, MAX_ZOOM)));
        float factor = target / imageInfo.scaleInfo.currentScale;
        imageInfo.transformState.matrix.postScale(factor, factor, x, y);
        imageInfo.scaleInfo.currentScale = target;
        keepInView();
        onTransformChanged();
    }

    /** Moves the image by (dx, dy) view pixels, as far as it still covers the view. */
    public void panBy(float dx, float dy) {
        if (bitmap == null) {
            return;
        }
        imageInfo.transformState.matrix.postTranslate(dx, dy);
        keepInView();
        onTransformChanged();
    }

    /** Along each axis, an image smaller than the view is centred; a larger one leaves no gap. */
    private void keepInView() {
        ViewerBounds bounds = getDisplayBounds();
        float dx = 0;
        float dy = 0;
        if (bounds.getWidth() <= getWidth()) {
            dx = (getWidth() - bounds.getWidth()) / 2f - bounds.left;
        } else if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < getWidth()) {
            dx = getWidth() - bounds.right;
        }
        if (bounds.getHeight() <= getHeight()) {
            dy = (getHeight() - bounds.getHeight()) / 2f - bounds.top;
        } else if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < getHeight()) {
            dy = getHeight() - bounds.bottom;
        }
        imageInfo.transformState.matrix.postTranslate(dx, dy);
    }

    public boolean isZoomed() {
        return imageInfo.scaleInfo.currentScale > imageInfo.scaleInfo.fitScale * 1.0001f;
    }

    public ZoomMode getZoomMode() {
        return isZoomed() ? ZoomMode.ZoomIn : ZoomMode.FitScreen;
    }

    /** Redraws, and shows the bird view on the part of the photo in view while zoomed. */
    protected void onTransformChanged() {
        stateTimestamp = System.currentTimeMillis();
        invalidate();
        if (birdView == null) {
            return;
        }
        if (!isZoomed()) {
            birdView.hide();
            return;
        }
        // The bird view takes its focus point in the photo zoomed by its zoom (it divides by it).
        float zoom = imageInfo.scaleInfo.currentScale / imageInfo.scaleInfo.fitScale;
        ViewSpaceOffset center = convert(getWidth() / 2f, getHeight() / 2f, false);
        int cx = Math.round(center.pointX * bitmap.getWidth() * zoom);
        int cy = Math.round(center.pointY * bitmap.getHeight() * zoom);
        ImageLoader.LoadedImage loaded = new ImageLoader.LoadedImage();
        loaded.bitmap = bitmap;
        loaded.name = ImageLoader.BufferName.curView;
        ViewerBounds clipped = new ViewerBounds();
        clipped.right = birdView.getWidth();
        clipped.bottom = birdView.getHeight();
        birdView.show(BirdView.BirdViewMode.featurePoint, getWidth() / 2, getHeight() / 2, getWidth(), getHeight());
        birdView.drawFrame(BirdView.BirdViewMode.featurePoint, birdView.getWidth(), birdView.getHeight(), cx, cy, loaded,
                zoom, clipped, null, null);
    }

    public void resetTransform() {
        fitImage();
        onTransformChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            panDetector.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && birdView != null) {
            birdView.hide();
        }
        return super.onTouchEvent(event);
    }

    /** The image, its size on screen and its place (image to view matrix). */
    public PreviewState getPreviewState() {
        PreviewState state = new PreviewState();
        state.timestamp = stateTimestamp;
        state.sourceWidth = imageInfo.sourceWidth;
        state.sourceHeight = imageInfo.sourceHeight;
        state.orientation = imageInfo.orientation;
        state.previewWidth = previewWidth;
        state.previewHeight = previewHeight;
        state.transform = new Matrix(imageInfo.transformState.matrix);
        state.displayBounds = getDisplayBounds();
        state.width = getWidth();
        state.height = getHeight();
        state.zoomX = state.zoomY = imageInfo.scaleInfo.currentScale;
        return state;
    }

    @Override
    public void onSessionChanged(UUID sessionId) {
        invalidate();
    }

    @Override
    public void onReset() {
        resetTransform();
    }

    @Override
    public void release() {
        super.release();
        birdView = null;
        customCursorView = null;
    }
}
