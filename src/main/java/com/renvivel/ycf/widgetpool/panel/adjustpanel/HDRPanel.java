package com.renvivel.ycf.widgetpool.panel.adjustpanel;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.HighlightShadowSetting;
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
        return DevelopSetting.GPUImageFilterParamType.HighlightShadow;
    }

    @Override
    protected CopyableParam createParam(float factor) {
        // Above the middle the shadows rise from 0 and the highlights fall from 1; below it nothing changes.
        float delta = Math.max(0f, factor - 1f);
        HighlightShadowSetting setting = new HighlightShadowSetting();
        setting.setShadow(delta);
        setting.setHighlight(1f - delta / 2f);
        return setting;
    }
}
