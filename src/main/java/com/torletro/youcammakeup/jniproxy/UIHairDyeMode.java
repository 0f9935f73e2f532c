/*
 * Holds a single hair-dye mode, HAIR_DYE_GENERIC_MODE, whose ordinal is 0.
 */
package com.torletro.youcammakeup.jniproxy;

public enum UIHairDyeMode {
    HAIR_DYE_GENERIC_MODE
}
