/*
 * Carries the settings for a blend step: the orientation of the blended bitmap (a rotation and two
 * flips), a strength, the bitmap held in the mask field, and the blend mode. The full constructor
 * sets every field and overrides the field defaults. The short constructor fills in NORMAL
 * rotation, no flips and a null mask. setMask and setOverlayImage write the same field.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

import android.graphics.Bitmap;

import com.torletro.clgpuimage.CLBlendModesFilter;
import com.torletro.clgpuimage.Rotation;

public class BlendParam implements CopyableParam
{
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    /**
     * The 100 default never survives, because both constructors assign strength.
     */
    private float strength = 100f;
    private Bitmap mask;
    private CLBlendModesFilter.BlendMode blendMode;

    public BlendParam(Rotation rotation, boolean flipHorizontal, boolean flipVertical, float strength, Bitmap mask, CLBlendModesFilter.BlendMode blendMode)
    {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        this.strength = strength;
        this.mask = mask;
        this.blendMode = blendMode;
    }

    public BlendParam(float strength, CLBlendModesFilter.BlendMode blendMode)
    {
        this(Rotation.NORMAL, false, false, strength, null, blendMode);
    }

    public float getStrength()
    {
        return strength;
    }

    public Rotation getRotation()
    {
        return rotation;
    }

    public boolean isFlipHorizontal()
    {
        return flipHorizontal;
    }

    public boolean isFlipVertical()
    {
        return flipVertical;
    }

    public Bitmap getMask()
    {
        return mask;
    }

    public void setMask(Bitmap mask)
    {
        this.mask = mask;
    }

    /** The overlay image is the bitmap blended in: the mask. */
    public Bitmap getOverlayImage() { return mask; }
    public void setOverlayImage(Bitmap image) { this.mask = image; }

    public CLBlendModesFilter.BlendMode getBlendMode()
    {
        return blendMode;
    }

    @Override
    public CopyableParam copy()
    {
        // The copy gets the same mask Bitmap object, not a new bitmap, so pixel changes made
        // through either instance show in both.
        return new BlendParam(rotation, flipHorizontal, flipVertical, strength, mask, blendMode);
    }
}
