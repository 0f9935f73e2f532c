// Stand-in for the GPU renderer's SepiaFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's SepiaFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class SepiaFilter extends CLBaseFilter {
    public SepiaFilter(float intensity) {
        keep("intensity", intensity);
    }

    public void setIntensity(float value) {
        keep("intensity", value);
    }
}
