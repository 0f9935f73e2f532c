// Stand-in for the GPU renderer's CLHdrEdgeFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's CLHdrEdgeFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class CLHdrEdgeFilter extends CLBaseFilter {
    public CLHdrEdgeFilter() {
    }

    public void setLevel(float value) {
        keep("level", value);
    }

    public void setEdgeLevel(float value) {
        keep("edgeLevel", value);
    }

    public void setEdgeOffset(float value) {
        keep("edgeOffset", value);
    }

    public void setEdgeRadius(float value) {
        keep("edgeRadius", value);
    }
}
