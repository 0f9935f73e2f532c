/*
 * A LinearLayout whose vertical offset is given as a fraction of its own height and applied
 * through translationY. When the view has no height yet, the offset waits until the first draw.
 */
package com.renvivel.ycf.widgetpool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class SlideLinearLayout extends LinearLayout {

    private float yFraction = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public SlideLinearLayout(final Context context) {
        super(context);
    }

    public SlideLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setYFraction(final float fraction) {
        this.yFraction = fraction;
        // A height of 0 means layout hasn't run yet, so the translation would be 0; a one-shot
        // pre-draw listener reapplies the stored fraction instead.
        if (getHeight() == 0) {
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        // Uses the field rather than the original argument, so the last fraction
                        // set before the draw wins.
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            // For example, height 400 and fraction -0.25 give translationY -100.
            setTranslationY((getHeight() * fraction));
        }

    }

    public float getYFraction() {
        return this.yFraction;
    }
}
