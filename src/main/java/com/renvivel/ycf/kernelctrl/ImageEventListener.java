/*
 * Callbacks for image touch events, view taps and a pass-or-fail result.
 */
package com.renvivel.ycf.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

public interface ImageEventListener {
    public void onTouchEvent(MotionEvent event, Boolean inImage);
    public void onViewTouched(View view);
    public void onResult(Boolean isOK);
}
