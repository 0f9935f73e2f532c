// Stand-in for the GPU renderer's GPUImageExposureFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageExposureFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageExposureFilter extends CLBaseFilter {
    public GPUImageExposureFilter() {
    }

    public void setExposure(float value) {
        keep("exposure", value);
    }
}
