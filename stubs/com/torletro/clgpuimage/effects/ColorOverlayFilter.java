// Stand-in for the GPU renderer's ColorOverlayFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage.effects;

import com.torletro.clgpuimage.CLBaseFilter;

/**
 * Stand-in for the GPU renderer's ColorOverlayFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class ColorOverlayFilter extends CLBaseFilter {
    public ColorOverlayFilter(float strength, float[] color) {
        keep("strength", strength);
        keep("color", color);
    }
}
