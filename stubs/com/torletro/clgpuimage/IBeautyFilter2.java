// Stand-in for the GPU renderer's beauty filter interface.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's beauty filter interface.
 */
public interface IBeautyFilter2 {
    enum FilterType {
        DISABLE_SMOOTH,
        ENABLE_SMOOTH,
        LIVE_SMOOTH
    }

    enum EffectMode {
        PORTRAIT_AESTHETIC,
        PORTRAIT_BLACK_WHITE,
        PORTRAIT_CANDY,
        PORTRAIT_COOL,
        PORTRAIT_ELEGANT,
        PORTRAIT_FOREST,
        PORTRAIT_FRESH,
        PORTRAIT_GENTLE,
        PORTRAIT_LIGHT,
        PORTRAIT_RED,
        PORTRAIT_RETRO,
        PORTRAIT_SOFTLIGHT,
        PORTRAIT_VINTAGE,
        PORTRAIT_WARM
    }

    void setStrength(float strength);

    void setLevel(float level);
}
