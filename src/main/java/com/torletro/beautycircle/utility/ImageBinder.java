/*
 * Image binding with no effect: bindImage leaves the view untouched.
 */
package com.torletro.beautycircle.utility;

import android.widget.ImageView;

public class ImageBinder {
    public static void bindImage(Long resourceId, ImageView imageView) {
    }
}
