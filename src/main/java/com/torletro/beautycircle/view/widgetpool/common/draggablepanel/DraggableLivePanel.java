/*
 * Hosts a DraggableLiveView child and passes the panel's settings, gesture detector and scale
 * queries on to it. After inflation, onFinishInflate may first inflate the layout given to
 * setLayoutId. It then finds the live view among the children and hands it the stored detector.
 * The forwarding methods rely on that live view. The base panel handles touches only while the
 * live view is missing or not expanded.
 */
package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draggable panel that forwards its settings to a {@link DraggableLiveView}.
 */
public class DraggableLivePanel extends DraggablePanel {
    /**
     * Set in onFinishInflate and used without a null check by the forwarding getters and setters,
     * so those must be called after inflation.
     */
    private DraggableLiveView liveView;
    /**
     * Kept so that a detector set before inflation still reaches the live view once it is found.
     */
    private GestureDetector gestureDetector;
    private int layoutId;

    public DraggableLivePanel(Context context) {
        super(context);
    }

    public DraggableLivePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableLivePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The live view is the panel's child, inflated from the layout set with setLayoutId.
        if (layoutId != 0 && getChildCount() == 0) {
            inflate(getContext(), layoutId, this);
        }
        // When several children are DraggableLiveView instances, the last one found is kept.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof DraggableLiveView) {
                liveView = (DraggableLiveView) getChildAt(i);
                // The detector is still null here if setGestureDetector has not been called yet;
                // setGestureDetector forwards it later.
                liveView.setGestureDetector(gestureDetector);
            }
        }
    }

    public void setLayoutId(int id) {
        layoutId = id;
    }

    @Override
    public void setTopFragmentResize(boolean resize) {
        liveView.setTopViewResize(resize);
    }

    @Override
    public void setEnableHorizontalAlphaEffect(boolean enable) {
        liveView.setHorizontalAlphaEffectEnabled(enable);
    }

    /**
     * Calls work before or after inflation: the detector is stored and passed on at once only when
     * the live view is already known.
     */
    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;

        if (liveView != null) {
            liveView.setGestureDetector(gestureDetector);
        }
    }

    public float getXScaleRatio() {
        return liveView.getXScaleRatio();
    }

    public float getYScaleRatio() {
        return liveView.getYScaleRatio();
    }

    public void setEnableScalingAnimation(boolean enable) {
        liveView.setScalingAnimationEnable(enable);
    }

    @Override
    public void setTopFragmentMarginBottom(int marginBottom) {
        liveView.setTopViewMarginBottom(marginBottom);
    }

    @Override
    public void setTopFragmentMarginRight(int marginRight) {
        liveView.setTopViewMarginRight(marginRight);
    }

    /**
     * While the live view is expanded the panel returns false without running base handling, so
     * the event is not consumed here and is left to the live view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (liveView == null || !liveView.isExpanded()) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public View getDraggedView() {
        return liveView.getDraggedView();
    }
}
