/*
 * Holds four tone values, read through getters and carried over by copy.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** Tone of the camera filters: exposure, contrast, saturation and sharpness, 0 for unchanged. */
public class CLToneSetting implements CopyableParam {
    private float exposure = 0f;
    private float contrast = 0f;
    private float saturation = 0f;
    private float sharpness = 0f;

    public CLToneSetting() {
    }

    public float getExposure() {
        return exposure;
    }

    public float getContrast() {
        return contrast;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getSharpness() {
        return sharpness;
    }

    @Override
    public CopyableParam copy() {
        // Copies each of the four fields into a fresh instance, so DevelopSetting.copy yields a
        // setting whose tone can change on its own.
        CLToneSetting copy = new CLToneSetting();
        copy.exposure = exposure;
        copy.contrast = contrast;
        copy.saturation = saturation;
        copy.sharpness = sharpness;
        return copy;
    }
}
