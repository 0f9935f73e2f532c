package com.renvivel.ycf.kernelctrl.gpuimage;

import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;

/**
 * One float parameter of a live filter (the camera exposure). changed marks a value the filter
 * has not taken yet; compareMode shows the image without it.
 */
public class FloatSetting implements CopyableParam {
    private float value;
    public boolean changed;
    public boolean compareMode;

    public FloatSetting() {
    }

    public FloatSetting(float value) {
        this.value = value;
    }

    public float getValue() {
        return compareMode ? 0f : value;
    }

    @Override
    public CopyableParam copy() {
        FloatSetting copy = new FloatSetting(value);
        copy.changed = changed;
        copy.compareMode = compareMode;
        return copy;
    }
}
