package com.renvivel.ycf.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;

import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;

/**
 * The viewer on which the smart-focus brush is drawn over the photo.
 */
public class DrawingView extends PanZoomViewer {

    public DrawingView(Context context) {
        super(context);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
