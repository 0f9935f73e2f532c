/*
 * Holds a float array of level values. The array constructor copies its argument element by
 * element and throws NullPointerException on null. That is why copy() falls back to the empty
 * constructor when values is null. setValues and getValues hand over the array itself.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

public class LevelValuesParam implements CopyableParam
{
    private float[] values;

    public LevelValuesParam()
    {
    }

    public LevelValuesParam(float[] values)
    {
        this.values = new float[values.length];
        System.arraycopy(values, 0, this.values, 0, values.length);
    }



    public float[] getValues()
    {
        return values;
    }

    public void setValues(float[] values)
    {
        this.values = values;
    }

    @Override
    public CopyableParam copy()
    {
        return this.values == null ? new LevelValuesParam() : new LevelValuesParam(this.values);
    }
}
