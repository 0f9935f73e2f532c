/*
 * Holds one contrast factor, set by setIntensity and read by getContrast.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** Contrast factor; 1 leaves the image as it is. */
public class ContrastSetting implements CopyableParam {
    private float contrast = 1f;

    public ContrastSetting() {
    }

    public float getContrast() {
        return contrast;
    }

    public void setIntensity(float value) {
        this.contrast = value;
    }

    @Override
    public CopyableParam copy() {
        // A separate instance, so DevelopSetting.copy's result changes alone.
        ContrastSetting copy = new ContrastSetting();
        copy.contrast = contrast;
        return copy;
    }
}
