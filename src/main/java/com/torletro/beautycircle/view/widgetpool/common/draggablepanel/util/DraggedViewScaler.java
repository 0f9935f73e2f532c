package com.torletro.beautycircle.view.widgetpool.common.draggablepanel.util;

import android.view.View;

/**
 * Scales and fades the dragged view of a draggable panel.
 */
public final class DraggedViewScaler {
    private DraggedViewScaler() {
    }

    /** Sets the view's alpha, kept within 0..1. */
    public static void apply(View view, float alpha) {
        view.setAlpha(Math.max(0f, Math.min(1f, alpha)));
    }

    /** Scales the view about its bottom-right corner: 1 is full size, 1/factor the smallest. */
    public static void scale(View view, float scale) {
        view.setPivotX(view.getWidth());
        view.setPivotY(view.getHeight());
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
