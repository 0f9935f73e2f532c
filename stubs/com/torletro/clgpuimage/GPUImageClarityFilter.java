// Stand-in for the GPU renderer's GPUImageClarityFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageClarityFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageClarityFilter extends CLBaseFilter {
    public GPUImageClarityFilter() {
    }

    public void setClarity(float value) {
        keep("clarity", value);
    }
}
