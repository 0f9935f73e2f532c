/*
 * Wraps one Bitmap. The constructor stores the result of BitmapUtils2.copy rather than the
 * argument, and copy() goes through that constructor, while setBitmap stores the reference as
 * given.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

import android.graphics.Bitmap;

import com.renvivel.ycf.utility.BitmapUtils2;

public class BitmapParam implements CopyableParam
{
    private Bitmap bitmap;

    public BitmapParam()
    {
    }

    public BitmapParam(Bitmap bitmap)
    {
        this.bitmap = BitmapUtils2.copy(bitmap);
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    @Override
    public CopyableParam copy()
    {
        return new BitmapParam(bitmap);
    }
}
