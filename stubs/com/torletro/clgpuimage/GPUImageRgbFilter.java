// Stand-in for the GPU renderer's GPUImageRgbFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageRgbFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageRgbFilter extends CLBaseFilter {
    public GPUImageRgbFilter() {
    }

    public void setRedGain(float value) {
        keep("redGain", value);
    }

    public void setGreenGain(float value) {
        keep("greenGain", value);
    }

    public void setBlueGain(float value) {
        keep("blueGain", value);
    }
}
