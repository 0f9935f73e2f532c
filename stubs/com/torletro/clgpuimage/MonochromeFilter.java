// Stand-in for the GPU renderer's MonochromeFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's MonochromeFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class MonochromeFilter extends CLBaseFilter {
    public MonochromeFilter(float intensity, float[] filterColor) {
        keep("intensity", intensity);
        keep("filterColor", filterColor);
    }

    public void setIntensity(float value) {
        keep("intensity", value);
    }

    public void setFilterColor(float[] value) {
        keep("filterColor", value);
    }
}
