/*
 * Declares the two stroke kinds, add and erase, as constants.
 */
package com.torletro.youcammakeup.jniproxy;

public enum AthenaStrokeType {
    STROKE_ADD,
    STROKE_ERASE
}
