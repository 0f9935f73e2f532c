/*
 * A row view whose checked state lives in the base CheckableLayout; it adds a narrower listener
 * type, and setCheckListener hands that listener to the inherited setOnCheckedChangeListener.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;

/** A checkable list row. */
public class CheckableLinearLayout extends CheckableLayout {
    public interface CheckListener extends OnCheckedChangeListener {
    }

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckListener(CheckListener listener) {
        setOnCheckedChangeListener(listener);
    }
}
