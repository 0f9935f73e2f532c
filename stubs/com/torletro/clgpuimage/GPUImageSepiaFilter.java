// Stand-in for the GPU renderer's GPUImageSepiaFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageSepiaFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageSepiaFilter extends CLBaseFilter {
    public GPUImageSepiaFilter() {
    }

    public void setIntensity(float value) {
        keep("intensity", value);
    }
}
