/*
 * A GridLayout whose measured size is fixed at 602 by 577 dp, converted to pixels with the display
 * density whatever the parent's measure specs ask for, and which exposes its sizing and text
 * constants through getters.
 */
package com.renvivel.ycf.widgetpool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

public class LauncherGridLayout extends GridLayout {
    private final int datumWidth = 1366;
    private final int originalWidth = 602; // dp, scaled by density in onMeasure
    private final int originalHeight = 577; // dp, scaled by density in onMeasure
    private final float marginLeftRatio = 0.4107F;
    private final float textSize = 48;

    public LauncherGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LauncherGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final float scale = getResources().getDisplayMetrics().density;
        // super.onMeasure still measures the children before the size is replaced. At density 2.0
        // this gives 1204 by 1154 px; at 1.5, 577 × 1.5 = 865.5 is truncated to 865.
        setMeasuredDimension((int) (originalWidth * scale), (int) (originalHeight * scale));
    }

    public int getDatumWidth() {
        return datumWidth;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public float getMarginLeftRatio() {
        return marginLeftRatio;
    }

    public float getTextSize() {
        return textSize;
    }
}
