// Stand-in for the GPU renderer's portrait colour filter.
package com.torletro.clgpuimage;

import android.content.res.AssetManager;

/**
 * Stand-in for the GPU renderer's portrait colour filter: it keeps its type, mode and parameters
 * and leaves the image as it is.
 */
public class CLAphroditeColorFilter extends CLBaseFilter implements IBeautyFilter2 {
    /** One element of a colour effect setting. */
    public static class Element {
        public String name;
        public float value;
    }

    public CLAphroditeColorFilter(IBeautyFilter2.FilterType type, AssetManager assets, IBeautyFilter2.EffectMode mode) {
        keep("filterType", type);
        keep("effectMode", mode);
    }

    @Override
    public void setStrength(float strength) {
        keep("strength", strength);
    }

    @Override
    public void setLevel(float level) {
        keep("level", level);
    }
}
