/*
 * Holds one brightness value, written through setIntensity and read through getBrightness.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** Brightness change, -1 to 1; 0 leaves the image as it is. */
public class BrightnessSetting implements CopyableParam {
    private float brightness = 0f;

    public BrightnessSetting() {
    }

    public float getBrightness() {
        return brightness;
    }

    public void setIntensity(float value) {
        this.brightness = value;
    }

    @Override
    public CopyableParam copy() {
        // A new instance with the same value, so DevelopSetting.copy can change it without
        // touching this one.
        BrightnessSetting copy = new BrightnessSetting();
        copy.brightness = brightness;
        return copy;
    }
}
