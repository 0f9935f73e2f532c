/*
 * Holds the three auto tone values, fixed once built: the constructor sets them, and only copy
 * writes the fields, those of the new instance. All default to 0.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** Auto tone: glow offset, level and radius. */
public class AutoToneParam implements CopyableParam {
    private float offset = 0f;
    private float level = 0f;
    private float radius = 0f;

    public AutoToneParam() {
    }

    public AutoToneParam(float offset, float level, float radius) {
        this.offset = offset;
        this.level = level;
        this.radius = radius;
    }

    public float getOffset() {
        return offset;
    }

    public float getLevel() {
        return level;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public CopyableParam copy() {
        // A field-by-field copy, so DevelopSetting.copy gets an independent instance.
        AutoToneParam copy = new AutoToneParam();
        copy.offset = offset;
        copy.level = level;
        copy.radius = radius;
        return copy;
    }
}
