// Stand-in for the GPU renderer's SaturationFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's SaturationFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class SaturationFilter extends CLBaseFilter {
    public SaturationFilter(float saturation) {
        keep("saturation", saturation);
    }

    public void setSaturation(float value) {
        keep("saturation", value);
    }
}
