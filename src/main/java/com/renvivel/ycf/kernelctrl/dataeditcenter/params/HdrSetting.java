/*
 * Holds six HDR values, read-only from outside: getters return them, and only copy writes the
 * fields, those of the new instance it builds.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** The six HDR strengths of a preset, 0 for none. */
public class HdrSetting implements CopyableParam {
    private float value1 = 0f;
    private float value2 = 0f;
    private float value3 = 0f;
    private float value4 = 0f;
    private float value5 = 0f;
    private float value6 = 0f;

    public HdrSetting() {
    }

    public float getValue1() {
        return value1;
    }

    public float getValue2() {
        return value2;
    }

    public float getValue3() {
        return value3;
    }

    public float getValue4() {
        return value4;
    }

    public float getValue5() {
        return value5;
    }

    public float getValue6() {
        return value6;
    }

    @Override
    public CopyableParam copy() {
        // Each of the six fields is carried over so the copy is independent; a field added to this
        // class must be added here too.
        HdrSetting copy = new HdrSetting();
        copy.value1 = value1;
        copy.value2 = value2;
        copy.value3 = value3;
        copy.value4 = value4;
        copy.value5 = value5;
        copy.value6 = value6;
        return copy;
    }
}
