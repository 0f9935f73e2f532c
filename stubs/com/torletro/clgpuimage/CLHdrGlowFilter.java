// Stand-in for the GPU renderer's CLHdrGlowFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's CLHdrGlowFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class CLHdrGlowFilter extends CLBaseFilter {
    public CLHdrGlowFilter() {
    }

    public void setLevel(float value) {
        keep("level", value);
    }

    public void setOffset(float value) {
        keep("offset", value);
    }

    public void setRadius(float value) {
        keep("radius", value);
    }
}
