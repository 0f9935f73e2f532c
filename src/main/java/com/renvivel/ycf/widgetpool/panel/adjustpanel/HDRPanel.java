package com.renvivel.ycf.widgetpool.panel.adjustpanel;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ShadowHighlightParam;
import com.renvivel.ycf.kernelctrl.status.StatusManager;

/**
 * Adjust panel for HDR, with the same 0..200 slider as saturation; 100 is neutral. Moving the
 * slider up lifts the shadows and pulls down the highlights.
 */
public class HDRPanel extends SaturationPanel {

    @Override
    protected int getTitleId() {
        return R.string.common_HDR;
    }

    @Override
    protected StatusManager.Panel getPanel() {
        return StatusManager.Panel.PANEL_HDR;
    }

    @Override
    protected DevelopSetting.GPUImageFilterParamType getParamType() {
        return DevelopSetting.GPUImageFilterParamType.Hdr;
    }

    @Override
    protected CopyableParam createParam(float factor) {
        float delta = (factor - 1f) / 2f;
        return new ShadowHighlightParam(1f, 0.5f + delta, 0.5f - delta, 0.5f, 0.5f, 0.5f, 0.5f);
    }
}
