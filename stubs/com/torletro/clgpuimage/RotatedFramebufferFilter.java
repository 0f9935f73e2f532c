// Stand-in for the GPU renderer's rotated framebuffer filter and the frames it captures.
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPU renderer's rotated framebuffer filter and the frames it captures.
 */
public class RotatedFramebufferFilter extends CLBaseFilter {
    /** A captured frame: its ARGB pixels, row by row. */
    public static class CapturedFrame {
        public final int[] pixels;
        public final int width;
        public final int height;

        public CapturedFrame(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        }
    }
}
