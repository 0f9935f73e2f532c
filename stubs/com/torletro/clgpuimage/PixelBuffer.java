// Stand-in for the GPU renderer's EGL pixel buffer (off-screen surface).
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stand-in for the GPU renderer's EGL pixel buffer (off-screen surface): render() draws one frame
 * through its renderer and getBitmap() gives that frame at the buffer's size.
 */
public class PixelBuffer {
    private final int width;
    private final int height;
    private GPUImageRenderer renderer;
    private Bitmap frame;

    public PixelBuffer(int width, int height, EGLContext sharedContext) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(GPUImageRenderer renderer) {
        this.renderer = renderer;
    }

    public void render() {
        frame = renderer != null ? renderer.drawFrame() : null;
    }

    public Bitmap getBitmap() {
        if (frame == null) render();
        if (frame == null) return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return frame.getWidth() == width && frame.getHeight() == height ? frame : Bitmap.createScaledBitmap(frame, width, height, true);
    }

    public void destroy() {
        frame = null;
        renderer = null;
    }
}
