package com.renvivel.ycf.widgetpool.panel.blurpanel;

import com.torletro.clgpuimage.CLBokehEffectFilter;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BokehParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.panel.adjustpanel.SaturationPanel;

/**
 * Blur panel: a round bokeh over the whole photo, its radius set by the slider. The slider's
 * middle (100) is no blur; the upper half blurs more and more, the lower half does nothing.
 */
public class BlurPanel extends SaturationPanel {

    @Override
    protected int getTitleId() {
        return R.string.common_Blur;
    }

    @Override
    protected StatusManager.Panel getPanel() {
        return StatusManager.Panel.PANEL_BLUR;
    }

    @Override
    protected DevelopSetting.GPUImageFilterParamType getParamType() {
        return DevelopSetting.GPUImageFilterParamType.Bokeh;
    }

    @Override
    protected CopyableParam createParam(float factor) {
        return new BokehParam(Math.max(0f, factor - 1f), CLBokehEffectFilter.BokehMode.CIRCLE);
    }
}
