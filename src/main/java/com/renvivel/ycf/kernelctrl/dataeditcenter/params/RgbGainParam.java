/*
 * Holds three per-channel gain factors, with a getter and setter per channel. copy() builds a new
 * instance from the three values, so setter calls on the copy don't affect the original.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

public class RgbGainParam implements CopyableParam
{
    /**
     * All three start at 1.0, and the no-argument constructor leaves them there.
     */
    private float redGain = 1.0f;
    private float greenGain = 1.0f;
    private float blueGain = 1.0f;

    public RgbGainParam()
    {
    }

    public RgbGainParam(float redGain, float greenGain, float blueGain)
    {
        this.redGain = redGain;
        this.greenGain = greenGain;
        this.blueGain = blueGain;
    }

    public float getRedGain()
    {
        return redGain;
    }

    public void setRedGain(float redGain)
    {
        this.redGain = redGain;
    }

    public float getGreenGain()
    {
        return greenGain;
    }

    public void setGreenGain(float greenGain)
    {
        this.greenGain = greenGain;
    }

    public float getBlueGain()
    {
        return blueGain;
    }

    public void setBlueGain(float blueGain)
    {
        this.blueGain = blueGain;
    }

    @Override
    public CopyableParam copy()
    {
        return new RgbGainParam(redGain, greenGain, blueGain);
    }
}
