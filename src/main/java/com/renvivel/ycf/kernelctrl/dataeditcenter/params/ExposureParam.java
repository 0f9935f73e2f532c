/*
 * Holds one exposure value, given to the constructor or set by setIntensity.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** Exposure change in stops; 0 leaves the image as it is. */
public class ExposureParam implements CopyableParam {
    private float exposure = 0f;

    /**
     * Leaves exposure at 0; copy uses it and then fills the value in.
     */
    public ExposureParam() {
    }

    public ExposureParam(float exposure) {
        this.exposure = exposure;
    }

    public float getExposure() {
        return exposure;
    }

    public void setIntensity(float value) {
        this.exposure = value;
    }

    @Override
    public CopyableParam copy() {
        ExposureParam copy = new ExposureParam();
        copy.exposure = exposure;
        return copy;
    }
}
