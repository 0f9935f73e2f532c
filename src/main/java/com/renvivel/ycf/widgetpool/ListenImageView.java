/*
 * An ImageView that tells one optional listener after its background is set from a resource or
 * drawable, or its image from a bitmap, and drops its image drawable when detached from the
 * window.
 */
package com.renvivel.ycf.widgetpool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ListenImageView extends ImageView {

    public interface ImageChangeListener {
        public void onImageChanged(ImageView imageView);
    }

    /**
     * Null means no notification; when set, it is called after the superclass has applied the
     * change.
     */
    private ImageChangeListener imageChangeListener;

    public ListenImageView(Context context) {
        super(context);
    }

    public ListenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageChangeListener(ImageChangeListener imageChangeListener) {
        this.imageChangeListener = imageChangeListener;
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        if (imageChangeListener != null) imageChangeListener.onImageChanged(this);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (imageChangeListener != null) imageChangeListener.onImageChanged(this);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        if (imageChangeListener != null) imageChangeListener.onImageChanged(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the drawable on detach releases the view's reference to its image; the listener
        // is not told, because setImageDrawable is not overridden.
        setImageDrawable(null);
    }
}
