// Stand-in for the GPU renderer's GL renderer (not rebuilt).
package com.torletro.clgpuimage;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU renderer's GL renderer (not rebuilt): it keeps its filter, bitmap and
 * rotation, and "draws" a frame by telling its listeners; its result is a copy of the bitmap. On a
 * GL surface it is the surface's renderer, so work queued on the surface runs on the surface's thread.
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer {
    public static final float[] VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    public interface DrawListener {
        void onBeforeDraw();

        void onAfterDraw();
    }

    public interface FilterListener {
        void onFilterChanged(CLBaseFilter filter);
    }

    public interface FpsListener {
        void onFpsUpdated(float fps);
    }

    public interface ValueCallback<T> {
        void onValue(T value);
    }

    /** A camera frame handed to a frame sink. */
    public static final class Frame {
        public final byte[] data;
        public final int width;
        public final int height;
        public final long timestamp;

        private Frame(Builder b) {
            this.data = b.data;
            this.width = b.width;
            this.height = b.height;
            this.timestamp = b.timestamp;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private byte[] data;
            private int width;
            private int height;
            private long timestamp;

            public Builder data(byte[] data) {
                this.data = data;
                return this;
            }

            public Builder width(int width) {
                this.width = width;
                return this;
            }

            public Builder height(int height) {
                this.height = height;
                return this;
            }

            public Builder timestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Frame build() {
                return new Frame(this);
            }
        }
    }

    private CLBaseFilter filter;
    private Bitmap bitmap;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private DrawListener drawListener;
    private FilterListener filterListener;

    public GPUImageRenderer(CLBaseFilter filter) {
        this.filter = filter;
    }

    public void setFilter(CLBaseFilter filter) {
        this.filter = filter;
        if (filterListener != null) filterListener.onFilterChanged(filter);
    }

    public CLBaseFilter getFilter() {
        return filter;
    }

    public void setBitmap(Bitmap bitmap, boolean recycle) {
        this.bitmap = bitmap;
    }

    public void setRotationAndFlip(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    public synchronized void setDrawListener(DrawListener listener) {
        this.drawListener = listener;
    }

    public void setFilterListener(FilterListener listener) {
        this.filterListener = listener;
    }

    /** No GL context here. */
    public EGLContext getEglContext() {
        return EGL10.EGL_NO_CONTEXT;
    }

    /** Draws one frame: tells the draw listener and returns the filtered copy of the bitmap; a listener set from another thread meanwhile waits for the frame's end. */
    public synchronized Bitmap drawFrame() {
        final DrawListener listener = drawListener;
        if (listener != null) listener.onBeforeDraw();
        final Bitmap result = bitmap == null ? null : (filter != null ? filter.apply(bitmap) : bitmap.copy(Bitmap.Config.ARGB_8888, true));
        if (listener != null) listener.onAfterDraw();
        return result;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawFrame();
    }

    public void runQueuedTasks() {
    }

    public void deleteResultTexture() {
    }

    public void releaseSurfaceTexture() {
    }
}
