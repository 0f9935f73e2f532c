// Stand-in for the GPU renderer's DefaultFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's DefaultFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class DefaultFilter extends CLBaseFilter {
    public DefaultFilter() {
    }
}
