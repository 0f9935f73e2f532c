// Stand-in for the GPU renderer's off-screen image processor (the renderer is not rebuilt).
package com.torletro.clgpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the GPU renderer's off-screen image processor (the renderer is not rebuilt): it
 * keeps the filter, rotation and image it is given, and "applying" the filter gives back a copy
 * of the input bitmap.
 */
public class GPUImage {
    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP,
        CENTER_INSIDE_CAMERA_YUV_BUFFER
    }

    private CLBaseFilter filter = new CLBaseFilter();
    private final GPUImageRenderer renderer = new GPUImageRenderer(filter);
    private Bitmap image;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private Object renderLock;

    public GPUImage(Context context) {
    }

    /** Draws on the surface through this image's renderer, a frame when asked. */
    public void setGLSurfaceView(GLSurfaceView view) {
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setFilter(CLBaseFilter filter) {
        this.filter = filter;
        renderer.setFilter(filter);
    }

    public CLBaseFilter getFilter() {
        return filter;
    }

    public void setScaleType(ScaleType scaleType) {
    }

    /**
     * Hands a camera frame on: the stand-in draws it unchanged, so the frame goes to the callback
     * as it is.
     */
    public void setFrame(GPUImageRenderer.Frame frame, GPUImageRenderer.ValueCallback<? super GPUImageRenderer.Frame> callback) {
        if (callback != null) callback.onValue(frame);
    }

    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
    }

    public void setRenderLock(Object lock) {
        this.renderLock = lock;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        setRotationAndFlip(rotation, flipHorizontal, flipVertical);
    }

    public void setRotationAndFlip(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(image);
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return applyFilter(bitmap, filter);
    }

    public Bitmap applyFilter(Bitmap bitmap) {
        return applyFilter(bitmap, filter);
    }

    /** A copy of the bitmap (null for null): the stand-in draws no filter. */
    public static Bitmap applyFilter(Bitmap bitmap, CLBaseFilter filter) {
        if (bitmap == null) return null;
        return filter != null ? filter.apply(bitmap) : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
