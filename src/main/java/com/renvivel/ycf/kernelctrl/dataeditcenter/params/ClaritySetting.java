/*
 * Holds one clarity value, set by setIntensity and read by getClarity.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** Local contrast (clarity), 0 for none. */
public class ClaritySetting implements CopyableParam {
    private float clarity = 0f;

    public ClaritySetting() {
    }

    public float getClarity() {
        return clarity;
    }

    public void setIntensity(float value) {
        this.clarity = value;
    }

    @Override
    public CopyableParam copy() {
        // A separate instance, so a copied setting's clarity changes alone.
        ClaritySetting copy = new ClaritySetting();
        copy.clarity = clarity;
        return copy;
    }
}
