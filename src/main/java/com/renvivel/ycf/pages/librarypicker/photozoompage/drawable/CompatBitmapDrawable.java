package com.renvivel.ycf.pages.librarypicker.photozoompage.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * The drawable of a loaded bitmap on devices where FeatureSupport is not given.
 */
public class CompatBitmapDrawable extends BitmapDrawable {
    public CompatBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
