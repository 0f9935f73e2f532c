// Stand-in for the GPU renderer's GPUImageWhiteBalanceFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageWhiteBalanceFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageWhiteBalanceFilter extends CLBaseFilter {
    public GPUImageWhiteBalanceFilter() {
    }

    public void setTemperature(float value) {
        keep("temperature", value);
    }

    public void setTint(float value) {
        keep("tint", value);
    }
}
