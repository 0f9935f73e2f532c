// Stand-in for the GPU renderer's GlowEffectGroup (the renderer is not rebuilt).
package com.torletro.clgpuimage.effects;

import com.torletro.clgpuimage.FilterGroup;

/**
 * Stand-in for the GPU renderer's GlowEffectGroup (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class GlowEffectGroup extends FilterGroup {
    public GlowEffectGroup(float size, float spread, float opacity, float range, float noise, float[] color) {
        keep("size", size);
        keep("spread", spread);
        keep("opacity", opacity);
        keep("range", range);
        keep("noise", noise);
        keep("color", color);
    }
}
