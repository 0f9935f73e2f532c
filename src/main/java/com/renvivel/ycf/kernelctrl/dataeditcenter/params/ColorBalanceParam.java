/*
 * Holds six float color-balance values, each with its own getter and setter. The values are not
 * range-checked. copy() passes all six to the full constructor, so the copy holds the same
 * numbers, and later setter calls on one instance don't reach the other.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

public class ColorBalanceParam implements CopyableParam
{
    /**
     * All six start at 0.0, and the no-argument constructor leaves them there.
     */
    private float value1 = 0.0f;
    private float value2 = 0.0f;
    private float value3 = 0.0f;
    private float value4 = 0.0f;
    private float value5 = 0.0f;
    private float value6 = 0.0f;

    public ColorBalanceParam()
    {
    }

    public ColorBalanceParam(float value1, float value2, float value3, float value4, float value5, float value6)
    {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
    }

    public float getValue1()
    {
        return value1;
    }

    public void setValue1(float value1)
    {
        this.value1 = value1;
    }

    public float getValue2()
    {
        return value2;
    }

    public void setValue2(float value2)
    {
        this.value2 = value2;
    }

    public float getValue3()
    {
        return value3;
    }

    public void setValue3(float value3)
    {
        this.value3 = value3;
    }

    public float getValue4()
    {
        return value4;
    }

    public void setValue4(float value4)
    {
        this.value4 = value4;
    }

    public float getValue5()
    {
        return value5;
    }

    public void setValue5(float value5)
    {
        this.value5 = value5;
    }

    public float getValue6()
    {
        return value6;
    }

    public void setValue6(float value6)
    {
        this.value6 = value6;
    }

    @Override
    public CopyableParam copy()
    {
        return new ColorBalanceParam(value1, value2, value3, value4, value5, value6);
    }
}
