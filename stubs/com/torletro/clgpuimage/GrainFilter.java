// Stand-in for the GPU renderer's GrainFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GrainFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GrainFilter extends CLBaseFilter {
    public GrainFilter(float strength) {
        keep("strength", strength);
    }

    public void setStrength(float value) {
        keep("strength", value);
    }
}
