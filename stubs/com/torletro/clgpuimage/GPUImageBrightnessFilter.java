// Stand-in for the GPU renderer's GPUImageBrightnessFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageBrightnessFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageBrightnessFilter extends CLBaseFilter {
    public GPUImageBrightnessFilter() {
    }

    public void setBrightness(float value) {
        keep("brightness", value);
    }
}
