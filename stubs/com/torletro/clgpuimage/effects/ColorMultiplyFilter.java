// Stand-in for the GPU renderer's ColorMultiplyFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage.effects;

import com.torletro.clgpuimage.MaskFilter;

/**
 * Stand-in for the GPU renderer's ColorMultiplyFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class ColorMultiplyFilter extends MaskFilter {
    public ColorMultiplyFilter() {
    }
}
