package com.renvivel.ycf.kernelctrl.gpuimage;

import com.torletro.clgpuimage.CLBaseFilter;

/** Exposure of the live camera picture, in stops. The GL work happens in the renderer; the filter holds what it draws with. */
public class ExposureFilter extends CLBaseFilter {
    public ExposureFilter() {
        this(0f);
    }

    public ExposureFilter(float exposure) {
        setExposure(exposure);
    }

    public void setExposure(float exposure) {
        keep("exposure", exposure);
    }
}
