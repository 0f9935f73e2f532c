/*
 * Holds a single mutable saturation factor, set by the constructor or setIntensity and duplicated
 * by copy.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** Saturation factor; 1 leaves the colours as they are, 0 makes grey. */
public class SaturationParam implements CopyableParam {
    private float saturation = 1f;

    public SaturationParam() {
    }

    public SaturationParam(float saturation) {
        this.saturation = saturation;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setIntensity(float value) {
        this.saturation = value;
    }

    @Override
    public CopyableParam copy() {
        // The copy starts at the default 1 and is then overwritten, so it always equals the
        // source.
        SaturationParam copy = new SaturationParam();
        copy.saturation = saturation;
        return copy;
    }
}
