// Stand-in for the GPU renderer's rotated framebuffer filter and the frames it captures.
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPU renderer's rotated framebuffer filter and the frames it captures.
 */
public class RotatedFramebufferFilter extends CLBaseFilter {
    /** A captured frame: its pixels as a bitmap. */
    public static class CapturedFrame {
        public final Bitmap bitmap;

        public CapturedFrame(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
