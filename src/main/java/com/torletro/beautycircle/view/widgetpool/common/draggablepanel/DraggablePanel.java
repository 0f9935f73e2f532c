/*
 * A FrameLayout base for hosts of a draggable view. The four setters for top-view resizing, alpha
 * effect and bottom/right margins do nothing here; a subclass overrides them to pass the values on
 * to its view.
 */
package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The host of a draggable view; subclasses forward the settings to their view.
 */
public class DraggablePanel extends FrameLayout {
    public DraggablePanel(Context context) {
        super(context);
    }

    public DraggablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggablePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Empty in this class; only an override gives it effect.
     */
    public void setTopFragmentResize(boolean resize) {
    }

    public void setEnableHorizontalAlphaEffect(boolean enable) {
    }

    public void setTopFragmentMarginBottom(int marginBottom) {
    }

    public void setTopFragmentMarginRight(int marginRight) {
    }
}
