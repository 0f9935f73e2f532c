// Stand-in for the GPU renderer's WarpFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage.effects;

import com.torletro.clgpuimage.CLBaseFilter;

/**
 * Stand-in for the GPU renderer's WarpFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class WarpFilter extends CLBaseFilter {
    public WarpFilter() {
    }

    public void setMatrixValues(float[] value) {
        keep("matrixValues", value);
    }
}
