// Stand-in for the GPU renderer's ColorBlendFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage.effects;

import com.torletro.clgpuimage.CLBaseFilter;

/**
 * Stand-in for the GPU renderer's ColorBlendFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class ColorBlendFilter extends CLBaseFilter {
    public ColorBlendFilter(float strength, float[] color) {
        keep("strength", strength);
        keep("color", color);
    }
}
