/*
 * Lists nine orientations, with ordinals running in declared order from ImageUnknownOrientation at
 * 0 to ImageRotate270 at 8.
 */
package com.torletro.youcammakeup.jniproxy;

public enum UIImageOrientation {
    ImageUnknownOrientation,
    ImageRotate0,
    ImageFlipHorizontal,
    ImageRotate180,
    ImageFlipVertical,
    ImageRotate90AndFlipHorizontal,
    ImageRotate90,
    ImageRotate270AndFlipHorizontal,
    ImageRotate270
}
