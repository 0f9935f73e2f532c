/*
 * Keeps a checked flag, mirrors it into the view's activated state so activated-state drawables
 * show it, and tells a listener only when the value really changes.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/** A layout that can be checked, such as a list row or a tag; it shows checked as activated. */
public class CheckableLayout extends LinearLayout implements Checkable {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean checked);
    }

    private boolean checked;
    private OnCheckedChangeListener listener;

    public CheckableLayout(Context context) {
        super(context);
    }

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again does nothing: no activated change and no callback.
        if (this.checked != checked) {
            this.checked = checked;
            setActivated(checked);
            if (listener != null) {
                // Called after the flag and activated state are updated, so the listener reads the
                // new isChecked.
                listener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked, so a toggle also updates activated and notifies the listener.
        setChecked(!checked);
    }
}
