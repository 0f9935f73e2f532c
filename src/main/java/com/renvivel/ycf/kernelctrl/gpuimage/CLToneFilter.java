package com.renvivel.ycf.kernelctrl.gpuimage;

import com.torletro.clgpuimage.CLBaseFilter;

/** Exposure, contrast, saturation and sharpness of the camera effects in one pass. The GL work happens in the renderer; the filter holds what it draws with. */
public class CLToneFilter extends CLBaseFilter {
    public void setExposure(float exposure) {
        keep("exposure", exposure);
    }

    public void setContrast(float contrast) {
        keep("contrast", contrast);
    }

    public void setSaturation(float saturation) {
        keep("saturation", saturation);
    }

    public void setSharpness(float sharpness) {
        keep("sharpness", sharpness);
    }
}
