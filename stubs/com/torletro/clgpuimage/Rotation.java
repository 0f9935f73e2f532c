// Stand-in for the GPU renderer's image rotation.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's image rotation.
 */
public enum Rotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270;

    /** The rotation in degrees. */
    public int asInt() {
        return ordinal() * 90;
    }
}
