/*
 * Holds vignette settings: an intensity defaulting to 0.375, red, green and blue defaulting to 0,
 * a feather value, and an optional color array. setRgbArray keeps the channel fields in step with
 * the array's first three entries, while the constructor takes the channels and the array
 * separately. copy() goes through the constructor, which copies a non-null array, so a copy never
 * shares it.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

public class VignetteParam implements CopyableParam
{
    private float intensity = 0.375f;
    private float red = 0.0f;
    private float green = 0.0f;
    private float blue = 0.0f;
    private float feather = 0.0f;
    private float[] rgbArray;

    public VignetteParam()
    {
    }

    public VignetteParam(float intensity, float red, float green, float blue, float feather, float[] rgbArray)
    {
        this.intensity = intensity;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.feather = feather;
        if (rgbArray != null)
        {
            this.rgbArray = new float[rgbArray.length];
            System.arraycopy(rgbArray, 0, this.rgbArray, 0, rgbArray.length);
        }
    }

    public float getIntensity()
    {
        return intensity;
    }

    public void setIntensity(float intensity)
    {
        this.intensity = intensity;
    }

    public float getRed()
    {
        return red;
    }

    public void setRed(float red)
    {
        this.red = red;
    }

    public float getGreen()
    {
        return green;
    }

    public void setGreen(float green)
    {
        this.green = green;
    }

    public float getBlue()
    {
        return blue;
    }

    public void setBlue(float blue)
    {
        this.blue = blue;
    }

    public float getFeather()
    {
        return feather;
    }

    public void setFeather(float feather)
    {
        this.feather = feather;
    }

    public float[] getRgbArray()
    {
        return rgbArray;
    }

    public void setRgbArray(float[] rgbArray)
    {
        // A null array changes nothing: the channels and the stored array stay as they were.
        if (rgbArray != null)
        {
            for (int i = 0; i < rgbArray.length; i++)
            {
                // Only indexes 0 to 2 are read. For {0.2, 0.4, 0.6, 1.0}, red, green and blue
                // become 0.2, 0.4 and 0.6, and the fourth entry is kept only in the array. A
                // one-entry array such as {0.3} sets only red.
                if (i == 0)
                {
                    red = rgbArray[i];
                } else if (i == 1)
                {
                    green = rgbArray[i];
                } else if (i == 2)
                {
                    blue = rgbArray[i];
                }
            }
            // Unlike the constructor, this stores the caller's array itself, so later writes to it
            // show through getRgbArray.
            this.rgbArray = rgbArray;
        }
    }

    @Override
    public CopyableParam copy()
    {
        return new VignetteParam(intensity, red, green, blue, feather, rgbArray);
    }
}
