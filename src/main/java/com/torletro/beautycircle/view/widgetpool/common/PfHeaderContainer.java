/*
 * Nested scroll view that, after normal measuring, sizes itself to its first child's measured
 * width and height whenever the height spec is not UNSPECIFIED.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

public class PfHeaderContainer extends NestedScrollView {

    public PfHeaderContainer(Context context) {
        super(context);
    }

    public PfHeaderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PfHeaderContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int nHeightMode = MeasureSpec.getMode (heightMeasureSpec);
        // Example: under AT_MOST 800 with a child measured 1200 tall, it reports 1200, and its own
        // padding is not added; UNSPECIFIED or no child keeps the base size.
        if(nHeightMode != MeasureSpec.UNSPECIFIED && getChildCount() > 0) {
            View child = getChildAt(0);
            setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
