/*
 * Lists three image formats, with ordinals running from FORMAT_UNKNOWN at 0 to FORMAT_PNG at 2.
 */
package com.torletro.youcammakeup.jniproxy;

public enum UIImageFormat {
    FORMAT_UNKNOWN,
    FORMAT_JPEG,
    FORMAT_PNG
}
