/*
 * Keeps one mutable sepia intensity, starting at 1, which setIntensity replaces without any range
 * check and copy duplicates into a fresh setting.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** Sepia strength, 0 to 1. */
public class SepiaSetting implements CopyableParam {
    private float intensity = 1f;

    public SepiaSetting() {
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float value) {
        this.intensity = value;
    }

    @Override
    public CopyableParam copy() {
        SepiaSetting copy = new SepiaSetting();
        copy.intensity = intensity;
        return copy;
    }
}
