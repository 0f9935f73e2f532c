package com.renvivel.ycf.kernelctrl.gpuimage;

import com.torletro.clgpuimage.CLBaseFilter;

/** Highlights and shadows of the camera effects. The GL work happens in the renderer; the filter holds what it draws with. */
public class CLHighlightShadowFilter extends CLBaseFilter {
    public void setHighlights(float highlights) {
        keep("highlights", highlights);
    }

    public void setShadows(float shadows) {
        keep("shadows", shadows);
    }
}
