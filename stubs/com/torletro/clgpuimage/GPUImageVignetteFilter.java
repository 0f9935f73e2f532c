// Stand-in for the GPU renderer's GPUImageVignetteFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

import android.graphics.PointF;

/**
 * Stand-in for the GPU renderer's GPUImageVignetteFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageVignetteFilter extends CLBaseFilter {
    public GPUImageVignetteFilter() {
    }

    public void setCenter(PointF value) {
        keep("center", value);
    }

    public void setRgbArray(float[] value) {
        keep("rgbArray", value);
    }

    public void setIntensity(float value) {
        keep("intensity", value);
    }

    public void setFeather(float value) {
        keep("feather", value);
    }
}
