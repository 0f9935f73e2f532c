/*
 * Holds a colour matrix, starting as identity, and its strength.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** A 4x4 colour matrix and how strongly it applies (0 to 1). */
public class ColorMatrixSetting implements CopyableParam {
    private float[] matrix = new float[]{1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};
    private float intensity = 1f;

    public ColorMatrixSetting() {
    }

    /**
     * Returns the live array, so writes through it change this setting.
     */
    public float[] getMatrix() {
        return matrix;
    }

    public float getIntensity() {
        return intensity;
    }

    @Override
    public CopyableParam copy() {
        ColorMatrixSetting copy = new ColorMatrixSetting();
        // Cloned so the copy does not share the array with this one.
        copy.matrix = matrix.clone();
        copy.intensity = intensity;
        return copy;
    }
}
