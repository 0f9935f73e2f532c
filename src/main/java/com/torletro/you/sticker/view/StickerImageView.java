/*
 * Sizes itself from its drawable so the shorter side is a fixed 110 dp and the other side keeps
 * the drawable's aspect ratio, ignoring the parent's measure spec.
 */
package com.torletro.you.sticker.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pf.common.utility.ResourceUtils;

public class StickerImageView extends ImageView {

    private final static int itemSize = ResourceUtils.dpToPx(110);

    public StickerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (null != d) {
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            if (width > 0 && height > 0) {
                // e.g. with itemSize 220 px, a 100x300 drawable measures 220x660; a square
                // drawable takes the else branch and measures itemSize by itemSize.
                if (width < height) {
                    float scale = (float) itemSize / width;
                    int newHeight = Math.round(scale * height);
                    this.setMeasuredDimension(itemSize, newHeight);
                } else {
                    float scale = (float) itemSize / height;
                    int newWidth = Math.round(scale * width);
                    this.setMeasuredDimension(newWidth, itemSize);
                }
                return;
            }
        }
        // Reached when there is no drawable or its intrinsic size is not positive, so ImageView's
        // own measuring applies.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
