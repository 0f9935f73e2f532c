/*
 * A RelativeLayout that stores a vertical slide amount as a fraction of its height and turns it
 * into translationY. When it has not been laid out yet, it waits for the next pre-draw pass.
 */
package com.renvivel.ycf.widgetpool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class SlideRelativeLayout extends RelativeLayout {

    private float yFraction = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public SlideRelativeLayout(final Context context) {
        super(context);
    }

    public SlideRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setYFraction(final float fraction) {
        this.yFraction = fraction;
        // Before layout getHeight() returns 0, so instead of translating by 0 one pre-draw
        // listener is registered to retry once the height is known.
        if (getHeight() == 0) {
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first so the retry runs once; returning true lets the frame
                        // draw.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            // Fraction 1.0 moves the layout down by its full height, e.g. 300 px for a 300 px
            // view.
            setTranslationY((getHeight() * fraction));
        }

    }

    public float getYFraction() {
        return this.yFraction;
    }
}
