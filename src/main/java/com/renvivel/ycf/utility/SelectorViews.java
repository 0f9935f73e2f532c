package com.renvivel.ycf.utility;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.google.common.base.Preconditions;

/**
 * Binds a text label and a listener onto already-inflated selector row views, looking children up
 * by fixed ids; each helper returns null when given a null view.
 */
public class SelectorViews {

    public static View bindClickable(View view, int strId, View.OnClickListener clickListener) {
        if (view == null) {
            return null;
        }
        // A null listener leaves any listener already on the view in place.
        if (clickListener != null) {
            view.setOnClickListener(clickListener);
        }
        TextView leftText = (TextView) view.findViewById(R.id.bc_selector_left_text);
        leftText.setText(strId);
        return view;
    }

    public static View bindCheckable(View view, int strId, CompoundButton.OnCheckedChangeListener onCheckedChangedListener, boolean isCheckedByDefault) {
        if (view == null) {
            return null;
        }
        // Throws NullPointerException when the view lacks the check image, rather than failing
        // later at setChecked.
        Preconditions.checkNotNull(view.findViewById(R.id.bc_selector_image));
        CompoundButton checkBox = (CompoundButton) view.findViewById(R.id.bc_selector_image);
        // The default state is applied before the new listener is attached, so that listener is
        // not called for it.
        checkBox.setChecked(isCheckedByDefault);
        TextView leftText = (TextView) view.findViewById(R.id.bc_selector_left_text);
        if (leftText != null) {
            leftText.setText(strId);
        }
        if (onCheckedChangedListener != null) {
            checkBox.setOnCheckedChangeListener(onCheckedChangedListener);
        }
        return view;
    }

    public static TextView bindGoto(View view, int strId, View.OnClickListener clickListener) {
        if (view == null) {
            return null;
        }
        if (clickListener != null) {
            view.setOnClickListener(clickListener);
        } else {
            // Without a listener the goto image is hidden, but being INVISIBLE rather than GONE it
            // still takes up its space.
            view.findViewById(R.id.bc_goto_image).setVisibility(View.INVISIBLE);
        }
        TextView leftText = (TextView) view.findViewById(R.id.bc_goto_left_text);
        leftText.setText(strId);
        // Returns the right-hand text view so the caller can fill in a value.
        return (TextView) view.findViewById(R.id.bc_goto_right_text);
    }

}
