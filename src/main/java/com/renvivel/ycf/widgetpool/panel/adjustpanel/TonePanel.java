package com.renvivel.ycf.widgetpool.panel.adjustpanel;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ToneParam;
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
        return DevelopSetting.GPUImageFilterParamType.CLTone;
    }

    @Override
    protected CopyableParam createParam(float factor) {
        // Exposure runs from -1 to 1; contrast, saturation and sharpness stay at their neutral 0.5.
        return new ToneParam(factor - 1f, 0.5f, 0.5f, 0.5f);
    }
}
