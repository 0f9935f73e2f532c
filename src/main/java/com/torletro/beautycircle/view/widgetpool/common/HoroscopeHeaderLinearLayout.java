package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A horoscope sign's header in the sign pager; it grows toward the centre of the pager. */
public class HoroscopeHeaderLinearLayout extends LinearLayout {
    public HoroscopeHeaderLinearLayout(Context context) {
        super(context);
    }

    public HoroscopeHeaderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Scales the header in both directions. */
    public void setScaleBoth(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }
}
