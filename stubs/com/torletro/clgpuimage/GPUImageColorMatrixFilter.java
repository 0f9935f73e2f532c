// Stand-in for the GPU renderer's GPUImageColorMatrixFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageColorMatrixFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageColorMatrixFilter extends CLBaseFilter {
    public GPUImageColorMatrixFilter() {
    }

    public GPUImageColorMatrixFilter(float[] colorMatrix, float intensity) {
        keep("colorMatrix", colorMatrix);
        keep("intensity", intensity);
    }

    public void setColorMatrix(float[] value) {
        keep("colorMatrix", value);
    }

    public void setIntensity(float value) {
        keep("intensity", value);
    }
}
