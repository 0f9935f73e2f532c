/*
 * Holds a mutable temperature and tint pair, set together by the constructor or one at a time by
 * the setters, with no range checks, and duplicated by copy.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** White balance: colour temperature in kelvin (5000 unchanged) and green-magenta tint (0 unchanged). */
public class WhiteBalanceParam implements CopyableParam {
    private float temperature = 5000f;
    private float tint = 0f;

    public WhiteBalanceParam() {
    }

    public WhiteBalanceParam(float temperature, float tint) {
        this.temperature = temperature;
        this.tint = tint;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getTint() {
        return tint;
    }

    public void setTemperature(float value) {
        this.temperature = value;
    }

    public void setTint(float value) {
        this.tint = value;
    }

    @Override
    public CopyableParam copy() {
        // The no-argument constructor supplies the defaults, which are then overwritten, so the
        // copy matches both fields of the source.
        WhiteBalanceParam copy = new WhiteBalanceParam();
        copy.temperature = temperature;
        copy.tint = tint;
        return copy;
    }
}
