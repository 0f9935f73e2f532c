// Stand-in for the GPU renderer's DilateFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage.effects;

import com.torletro.clgpuimage.CLBaseFilter;

/**
 * Stand-in for the GPU renderer's DilateFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class DilateFilter extends CLBaseFilter {
    public DilateFilter(int amount) {
        keep("amount", amount);
    }
}
