/*
 * Maps the shared 0..200 slider of SaturationPanel onto exposure; the title, panel and filter type
 * choose this panel's slot, and createParam turns the slider factor into the exposure value.
 */
package com.renvivel.ycf.widgetpool.panel.adjustpanel;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ExposureParam;
import com.renvivel.ycf.kernelctrl.status.StatusManager;

/**
 * Adjust panel for the tone (exposure), with the same 0..200 slider as saturation; 100 is neutral.
 */
public class TonePanel extends SaturationPanel {

    @Override
    protected int getTitleId() {
        return R.string.common_Tone;
    }

    @Override
    protected StatusManager.Panel getPanel() {
        return StatusManager.Panel.PANEL_TONE;
    }

    @Override
    protected DevelopSetting.GPUImageFilterParamType getParamType() {
        return DevelopSetting.GPUImageFilterParamType.Exposure;
    }

    /**
     * A factor of 1 gives exposure 0; a factor of 1.5 gives 0.5.
     */
    @Override
    protected CopyableParam createParam(float factor) {
        // Exposure runs from -1 to 1.
        return new ExposureParam(factor - 1f);
    }
}
