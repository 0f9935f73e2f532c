/*
 * Holds one lens flare's settings in final fields set once by the constructor; the getters hand
 * them out unchanged, converting only strength into an opacity.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

import android.graphics.Bitmap;

import com.renvivel.ycf.kernelctrl.gpuimage.CLLensFlareFilter;

/**
 * A lens flare: its picture, how it blends, its strength (0 to 100), centre, rotation and size.
 * The same picture serves as lens and flare.
 */
public class LensFlareParam implements CopyableParam {
    private final CLLensFlareFilter.BlendMode mode;
    private final Bitmap bitmap;
    private final float strength;
    private final float x;
    private final float y;
    private final float rotation;
    private final float size;

    /**
     * No argument is checked, so a null mode or bitmap and an out-of-range strength are stored as
     * given.
     */
    public LensFlareParam(CLLensFlareFilter.BlendMode mode, Bitmap bitmap, float strength, float x, float y, float rotation, float size) {
        this.mode = mode;
        this.bitmap = bitmap;
        this.strength = strength;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.size = size;
    }

    public CLLensFlareFilter.BlendMode getMode() {
        return mode;
    }

    public Bitmap getLensBitmap() {
        return bitmap;
    }

    public Bitmap getFlareBitmap() {
        return bitmap;
    }

    /**
     * Strength is kept on a 0 to 100 scale and divided here, so a strength of 75 gives an opacity
     * of 0.75.
     */
    public float getFlareOpacity() {
        return strength / 100f;
    }

    public float getFlareX() {
        return x;
    }

    public float getFlareY() {
        return y;
    }

    public float getFlareRotation() {
        return rotation;
    }

    public float getFlareSize() {
        return size;
    }

    @Override
    public CopyableParam copy() {
        // The copy gets the same Bitmap reference, so original and copy share one bitmap; the
        // floats are copied by value.
        return new LensFlareParam(mode, bitmap, strength, x, y, rotation, size);
    }
}
