// Stand-in for the GPU renderer's GPUImageSaturationFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageSaturationFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageSaturationFilter extends CLBaseFilter {
    public GPUImageSaturationFilter() {
    }

    public void setSaturation(float value) {
        keep("saturation", value);
    }
}
