// Stand-in for the GPU renderer's advanced effect chain and its blend layer descriptions.
package com.torletro.clgpuimage;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * Stand-in for the GPU renderer's advanced effect chain and its blend layer descriptions.
 */
public class AdvanceEffectChain extends FilterChain {
    /** One image layer blended into the chain. */
    public static class BlendLayerInfo {
        public Bitmap bitmap;
        public CLBlendModesFilter.BlendMode mode;
        public float strength;
    }

    /** The mask (frame) image of the chain. */
    public static class MaskInfo {
        public Bitmap bitmap;
    }

    public AdvanceEffectChain(int effectType, int smoothType, String colorTablePath, BlendLayerInfo[] preBlends, boolean hasOutOfFaceBlur,
                              int outOfFaceBlur, BlendLayerInfo[] blends, BlendLayerInfo[] postBlends, MaskInfo frame) {
        keep("effectType", effectType);
        keep("smoothType", smoothType);
        keep("colorTablePath", colorTablePath);
        keep("preBlends", preBlends);
        keep("outOfFaceBlur", hasOutOfFaceBlur ? outOfFaceBlur : null);
        keep("blends", blends);
        keep("postBlends", postBlends);
        keep("frame", frame);
    }

    public void setRegions(List<RectF> regions) {
        keep("regions", regions);
    }

    public void setRotation(float rotation) {
        keep("rotation", rotation);
    }

    public void setEnabledFlag(boolean enabled) {
        keep("enabled", enabled);
    }
}
