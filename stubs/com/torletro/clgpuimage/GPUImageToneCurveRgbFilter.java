// Stand-in for the GPU renderer's GPUImageToneCurveRgbFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageToneCurveRgbFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageToneCurveRgbFilter extends CLBaseFilter {
    public GPUImageToneCurveRgbFilter() {
    }

    public void setCurveValues(float[] value) {
        keep("curveValues", value);
    }
}
