// Stand-in for the GPU renderer's GPUImageContrastFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageContrastFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageContrastFilter extends CLBaseFilter {
    public GPUImageContrastFilter() {
    }

    public void setContrast(float value) {
        keep("contrast", value);
    }
}
