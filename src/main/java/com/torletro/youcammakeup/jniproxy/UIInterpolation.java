/*
 * Lists two interpolation modes: NEAREST has ordinal 0 and BILINEAR has ordinal 1.
 */
package com.torletro.youcammakeup.jniproxy;

public enum UIInterpolation {
    NEAREST,
    BILINEAR
}
