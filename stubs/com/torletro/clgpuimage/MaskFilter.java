// Stand-in for the GPU renderer's MaskFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPU renderer's MaskFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class MaskFilter extends CLBaseFilter {
    public MaskFilter() {
    }

    public void setMask(Bitmap value) {
        keep("mask", value);
    }
}
