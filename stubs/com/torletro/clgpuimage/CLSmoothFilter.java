// Stand-in for the GPU renderer's skin smoothing filter.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's skin smoothing filter: it keeps its parameters and leaves the
 * image as it is.
 */
public class CLSmoothFilter extends CLBaseFilter implements IBeautyFilter2 {
    public CLSmoothFilter(IBeautyFilter2.FilterType type) {
        keep("filterType", type);
    }

    public void setIntensity(float intensity) {
        keep("intensity", intensity);
    }

    @Override
    public void setStrength(float strength) {
        keep("strength", strength);
    }

    @Override
    public void setLevel(float level) {
        keep("level", level);
    }
}
