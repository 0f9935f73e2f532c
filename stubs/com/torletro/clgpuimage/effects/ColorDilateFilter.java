// Stand-in for the GPU renderer's ColorDilateFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage.effects;

import com.torletro.clgpuimage.CLBaseFilter;

/**
 * Stand-in for the GPU renderer's ColorDilateFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class ColorDilateFilter extends CLBaseFilter {
    public ColorDilateFilter(float amount, float offsetX, float offsetY, float[] color) {
        keep("amount", amount);
        keep("offsetX", offsetX);
        keep("offsetY", offsetY);
        keep("color", color);
    }
}
