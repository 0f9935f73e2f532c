// Stand-in for the GPU renderer's GPUImageHsvFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPU renderer's GPUImageHsvFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageHsvFilter extends CLBaseFilter {
    public GPUImageHsvFilter() {
    }

    public void setHsvValues(Bitmap value) {
        keep("hsvValues", value);
    }
}
