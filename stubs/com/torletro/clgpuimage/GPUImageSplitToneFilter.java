// Stand-in for the GPU renderer's GPUImageSplitToneFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageSplitToneFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageSplitToneFilter extends CLBaseFilter {
    public GPUImageSplitToneFilter() {
    }

    public void setBalance(float value) {
        keep("balance", value);
    }

    public void setHighlightTint(float[] value) {
        keep("highlightTint", value);
    }

    public void setShadowTint(float[] value) {
        keep("shadowTint", value);
    }
}
