// Stand-in for the GPU renderer's blend filter.
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPU renderer's blend filter: it keeps its mask, mode, strength and rotation and
 * leaves the image as it is.
 */
public class CLBlendModesFilter extends CLBaseFilter {
    public enum BlendMode {
        MULTIPLY,
        SCREEN,
        OVERLAY,
        HARDLIGHT
    }

    public CLBlendModesFilter(Bitmap mask, BlendMode mode) {
        keep("mask", mask);
        keep("blendMode", mode);
    }

    public void setMask(Bitmap mask) {
        keep("mask", mask);
    }

    public void setStrength(float strength) {
        keep("strength", strength);
    }
}
