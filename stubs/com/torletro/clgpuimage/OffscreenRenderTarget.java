// Stand-in for the GPU renderer's off-screen target.
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stand-in for the GPU renderer's off-screen target: like PixelBuffer, reading it draws one frame.
 */
public class OffscreenRenderTarget {
    private final PixelBuffer buffer;

    public OffscreenRenderTarget(int width, int height, EGLContext sharedContext) {
        buffer = new PixelBuffer(width, height, sharedContext);
    }

    public void setRenderer(GPUImageRenderer renderer) {
        buffer.setRenderer(renderer);
    }

    public Bitmap readBitmap() {
        buffer.render();
        return buffer.getBitmap();
    }

    public void release() {
        buffer.destroy();
    }
}
