/*
 * Maps an image orientation to the one produced by a quarter turn clockwise or by a left-to-right
 * mirror, using fixed tables over eight orientation values. Any other value maps to
 * ImageUnknownOrientation.
 */
package com.renvivel.ycf.utility;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

public class ImageOrientationUtils {

    public static UIImageOrientation rotateClockwise(UIImageOrientation value) {
        // The four plain rotations form one cycle and the four mirrored values another
        // (FlipHorizontal, 270AndFlip, FlipVertical, 90AndFlip), so four calls return the input. A
        // null argument throws NullPointerException from the enum switch.
        switch (value) {
            case ImageRotate0:
                return UIImageOrientation.ImageRotate90;
            case ImageRotate90:
                return UIImageOrientation.ImageRotate180;
            case ImageRotate180:
                return UIImageOrientation.ImageRotate270;
            case ImageRotate270:
                return UIImageOrientation.ImageRotate0;
            case ImageFlipHorizontal:
                return UIImageOrientation.ImageRotate270AndFlipHorizontal;
            case ImageRotate90AndFlipHorizontal:
                return UIImageOrientation.ImageFlipHorizontal;
            case ImageFlipVertical:
                return UIImageOrientation.ImageRotate90AndFlipHorizontal;
            case ImageRotate270AndFlipHorizontal:
                return UIImageOrientation.ImageFlipVertical;
        }
        return UIImageOrientation.ImageUnknownOrientation;
    }

    public static UIImageOrientation flipHorizontally(UIImageOrientation value) {
        // Pairs each rotation with its mirrored form: 0 with FlipHorizontal, 180 with
        // FlipVertical, and 90 and 270 with their AndFlipHorizontal values. Calling it twice
        // therefore returns the input.
        switch (value) {
            case ImageRotate0:
                return UIImageOrientation.ImageFlipHorizontal;
            case ImageRotate90:
                return UIImageOrientation.ImageRotate90AndFlipHorizontal;
            case ImageRotate180:
                return UIImageOrientation.ImageFlipVertical;
            case ImageRotate270:
                return UIImageOrientation.ImageRotate270AndFlipHorizontal;
            case ImageFlipHorizontal:
                return UIImageOrientation.ImageRotate0;
            case ImageRotate90AndFlipHorizontal:
                return UIImageOrientation.ImageRotate90;
            case ImageFlipVertical:
                return UIImageOrientation.ImageRotate180;
            case ImageRotate270AndFlipHorizontal:
                return UIImageOrientation.ImageRotate270;
        }
        return UIImageOrientation.ImageUnknownOrientation;
    }

}
