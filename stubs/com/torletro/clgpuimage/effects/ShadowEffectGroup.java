// Stand-in for the GPU renderer's ShadowEffectGroup (the renderer is not rebuilt).
package com.torletro.clgpuimage.effects;

import com.torletro.clgpuimage.FilterGroup;

/**
 * Stand-in for the GPU renderer's ShadowEffectGroup (the renderer is not rebuilt): it keeps the parameters its
 * callers set and leaves the image as it is.
 */
public class ShadowEffectGroup extends FilterGroup {
    public ShadowEffectGroup(float size, float offsetX, float offsetY, float spread, float opacity, float angle, float[] color) {
        keep("size", size);
        keep("offsetX", offsetX);
        keep("offsetY", offsetY);
        keep("spread", spread);
        keep("opacity", opacity);
        keep("angle", angle);
        keep("color", color);
    }
}
