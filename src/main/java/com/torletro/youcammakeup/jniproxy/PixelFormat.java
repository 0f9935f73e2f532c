/*
 * Lists two pixel formats: FormatUnknown has ordinal 0 and Format32bppBGRA has ordinal 1.
 */
package com.torletro.youcammakeup.jniproxy;

public enum PixelFormat {
    FormatUnknown,
    Format32bppBGRA
}
