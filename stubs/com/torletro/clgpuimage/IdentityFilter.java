// Stand-in for the GPU renderer's IdentityFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's IdentityFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class IdentityFilter extends CLBaseFilter {
    public IdentityFilter() {
    }
}
