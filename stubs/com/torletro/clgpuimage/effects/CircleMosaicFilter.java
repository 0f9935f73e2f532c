// Stand-in for the GPU renderer's CircleMosaicFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage.effects;

import com.torletro.clgpuimage.CLBaseFilter;

/**
 * Stand-in for the GPU renderer's CircleMosaicFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class CircleMosaicFilter extends CLBaseFilter {
    public CircleMosaicFilter() {
    }

    public void setBlockSize(float value) {
        keep("blockSize", value);
    }

    public void setIntensity(float value) {
        keep("intensity", value);
    }

    public void setFilterColor(float[] value) {
        keep("filterColor", value);
    }
}
