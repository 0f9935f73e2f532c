// Stand-in for the GPU renderer's GPUImageHighlightShadowFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageHighlightShadowFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageHighlightShadowFilter extends CLBaseFilter {
    public GPUImageHighlightShadowFilter() {
    }

    public void setShadows(float value) {
        keep("shadows", value);
    }

    public void setHighlightLevel(float value) {
        keep("highlightLevel", value);
    }

    public void setShadowLevel(float value) {
        keep("shadowLevel", value);
    }
}
