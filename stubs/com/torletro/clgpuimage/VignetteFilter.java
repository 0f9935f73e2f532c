// Stand-in for the GPU renderer's VignetteFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

import android.graphics.PointF;

/**
 * Stand-in for the GPU renderer's VignetteFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class VignetteFilter extends CLBaseFilter {
    public VignetteFilter(PointF center, float[] color, float start, float end, float intensity) {
        keep("center", center);
        keep("color", color);
        keep("start", start);
        keep("end", end);
        keep("intensity", intensity);
    }
}
