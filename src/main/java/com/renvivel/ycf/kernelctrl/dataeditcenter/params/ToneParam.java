/*
 * Holds four tone settings with getters and setters. The no-argument constructor keeps the field
 * defaults. copy() passes all four current values to the four-argument constructor and returns the
 * new instance.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

public class ToneParam implements CopyableParam
{
    /**
     * Exposure starts at 0.0 while the other three start at 0.5, so a default instance is not all
     * zeros.
     */
    private float exposure = 0.0f;
    private float contrast = 0.5f;
    private float saturation = 0.5f;
    private float sharpness = 0.5f;

    public ToneParam()
    {
    }

    public ToneParam(float exposure, float contrast, float saturation, float sharpness)
    {
        this.exposure = exposure;
        this.contrast = contrast;
        this.saturation = saturation;
        this.sharpness = sharpness;
    }

    public float getExposure()
    {
        return exposure;
    }

    public void setExposure(float exposure)
    {
        this.exposure = exposure;
    }

    public float getContrast()
    {
        return contrast;
    }

    public void setContrast(float contrast)
    {
        this.contrast = contrast;
    }

    public float getSaturation()
    {
        return saturation;
    }

    public void setSaturation(float saturation)
    {
        this.saturation = saturation;
    }

    public float getSharpness()
    {
        return sharpness;
    }

    public void setSharpness(float sharpness)
    {
        this.sharpness = sharpness;
    }

    @Override
    public CopyableParam copy()
    {
        return new ToneParam(exposure, contrast, saturation, sharpness);
    }
}
