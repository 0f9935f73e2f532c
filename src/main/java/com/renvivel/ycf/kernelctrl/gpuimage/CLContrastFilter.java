package com.renvivel.ycf.kernelctrl.gpuimage;

import com.torletro.clgpuimage.CLBaseFilter;

/** Contrast of the camera effects. The GL work happens in the renderer; the filter holds what it draws with. */
public class CLContrastFilter extends CLBaseFilter {
    public void setContrast(float contrast) {
        keep("contrast", contrast);
    }
}
