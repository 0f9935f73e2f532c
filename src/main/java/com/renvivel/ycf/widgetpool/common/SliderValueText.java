package com.renvivel.ycf.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The value of the effect slider, shown above it while it is dragged.
 */
public class SliderValueText extends TextView {

    private boolean doubleTapAble = true;

    public SliderValueText(Context context) {
        super(context);
    }

    public SliderValueText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDoubleTapAble(boolean doubleTapAble) {
        this.doubleTapAble = doubleTapAble;
    }
}
