/*
 * A SeekBar that keeps the last thumb drawable given to setThumb and returns it through
 * getSeekBarThumb.
 */
package com.renvivel.ycf.widgetpool.textbubble.submenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class OpacitySeekBar extends SeekBar {

    /**
     * Has no initializer, so a thumb set while the superclass constructor runs is kept.
     */
    Drawable thumb;
    public OpacitySeekBar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }

    public Drawable getSeekBarThumb() {
        return thumb;
    }

}
