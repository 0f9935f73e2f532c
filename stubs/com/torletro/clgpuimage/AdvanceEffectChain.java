package com.torletro.clgpuimage;

import android.graphics.Bitmap;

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
}
