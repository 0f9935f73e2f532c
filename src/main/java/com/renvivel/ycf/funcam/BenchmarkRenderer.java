/*
 * Counts how many frames a GL surface can draw when rendering continuously. attach sets the view
 * to continuous mode, and start resets the count. Until start is called, onDrawFrame draws
 * nothing; after that, each frame clears the viewport and adds one to the atomic counter, which
 * getFrameCount can read from any thread.
 */
package com.renvivel.ycf.funcam;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The benchmark's GL load: once started, draws frames of the given size as fast as the surface
 * takes them and counts them.
 */
final class BenchmarkRenderer implements GLSurfaceView.Renderer {

    private final AtomicInteger frameCount = new AtomicInteger();
    private volatile boolean started;
    /**
     * The size starts at 1 so that starting before setSize gives a 1x1 viewport rather than an
     * empty one.
     */
    private volatile int width = 1;
    private volatile int height = 1;
    private GLSurfaceView surfaceView;

    void attach(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Counts from zero again. */
    void start() {
        frameCount.set(0);
        started = true;
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    int getFrameCount() {
        return frameCount.get();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int surfaceWidth, int surfaceHeight) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!started) {
            return;
        }
        GLES20.glViewport(0, 0, width, height);
        // The red channel is 1 on odd counts and 0 on even ones, so successive frames alternate
        // between red and black.
        GLES20.glClearColor(frameCount.get() % 2, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        frameCount.incrementAndGet();
    }
}
