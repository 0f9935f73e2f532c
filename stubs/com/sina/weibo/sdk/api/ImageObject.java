/* Stand-in for the Weibo SDK (not served here): the Weibo app is never installed, so sign-in fails and nothing is shared. */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
    public Bitmap bitmap;

    public void setImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
