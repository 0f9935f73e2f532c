// Stand-in for the GPU renderer's GPUImageHsvExFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's GPUImageHsvExFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GPUImageHsvExFilter extends CLBaseFilter {
    public GPUImageHsvExFilter() {
    }

    public void setHue(int channel, float value) {
        keep("hue" + channel, value);
    }

    public void setSaturation(int channel, float value) {
        keep("saturation" + channel, value);
    }

    public void setLuminance(int channel, float value) {
        keep("luminance" + channel, value);
    }
}
