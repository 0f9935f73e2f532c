// Stand-in for the GPU renderer's CLFocusGroupFilter (the renderer is not rebuilt).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's CLFocusGroupFilter (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class CLFocusGroupFilter extends CLBaseFilter {
    public CLFocusGroupFilter() {
    }

    public void setIntensity(float value) {
        keep("intensity", value);
    }

    public void setFocusMode(CLFocusEffectFilter.FocusMode mode) {
        keep("focusMode", mode);
    }

    public void setFocusRegion(CLFocusEffectFilter.FocusRegion region) {
        keep("focusRegion", region);
    }

    public void setFocusColor(CLFocusEffectFilter.FocusShape shape) {
        keep("focusColor", shape);
    }

    public void setFocusShape(CLFocusEffectFilter.FocusColor color) {
        keep("focusShape", color);
    }

    public void setOutputSize(int width, int height) {
        keep("outputWidth", width);
        keep("outputHeight", height);
    }
}
