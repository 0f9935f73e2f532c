// Stand-in for the GPU renderer's bokeh kernel filter.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's bokeh kernel filter: it keeps its mode and strength.
 */
public class CLBokehFilter extends CLBaseFilter {
    public enum KernelMode {
        INVALID,
        TINY,
        SMALL,
        NORMAL
    }

    private CLBokehEffectFilter.BokehMode bokehMode;
    private float strength;

    public CLBokehFilter(CLBokehEffectFilter.QualityLevel qualityLevel) {
        keep("qualityLevel", qualityLevel);
    }

    public KernelMode GetMaxKernelMode() {
        return KernelMode.NORMAL;
    }

    public CLBokehEffectFilter.BokehMode GetBokehMode() {
        return bokehMode;
    }

    public void SetBokehMode(CLBokehEffectFilter.BokehMode mode) {
        bokehMode = mode;
    }

    public float GetStrength() {
        return strength;
    }

    public void SetStrength(float strength) {
        this.strength = strength;
    }
}
