/*
 * Lists two eyebrow modes, with EYEBROW_ORIGINAL_MODE at ordinal 0 and EYEBROW_ART_DESIGN_MODE at
 * ordinal 1.
 */
package com.torletro.youcammakeup.jniproxy;

public enum UIEyebrowMode {
    EYEBROW_ORIGINAL_MODE,
    EYEBROW_ART_DESIGN_MODE
}
