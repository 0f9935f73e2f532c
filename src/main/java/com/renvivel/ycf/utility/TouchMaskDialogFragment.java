/*
 * Shows a dialog whose window is a touch mask reaching from the top of the screen down to an
 * anchor view, and dismisses itself when the mask is tapped. Each time the mask layout changes
 * size, the listener reads the anchor's screen position and sets the window height to its y
 * coordinate, with top gravity. setAnchorView must be called before a size change for that change
 * to reposition the window, since a null anchor skips the update.
 */
package com.renvivel.ycf.utility;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.R;
import com.renvivel.ycf.widgetpool.common.OnSizeChangedFrameLayout;

public class TouchMaskDialogFragment extends ConfigurableDialogFragment
{
    private OnSizeChangedFrameLayout touchMask;
    private View anchorView;
    private OnSizeChangedFrameLayout.OnSizeChangedListener sizeChangedListener = new OnSizeChangedFrameLayout.OnSizeChangedListener() {
        // Reused across size changes; getLocationOnScreen writes x into index 0 and y into index
        // 1.
        private int[] location = new int[2];

        @Override
        public void onSizeChange( int w,  int h,  int oldw,  int oldh)
        {
            if (anchorView != null)
            {
                updateWindowPosition();
            }
        }

        private void updateWindowPosition()
        {
            anchorView.getLocationOnScreen(location);
            Dialog dialog = getDialog();
            if (dialog != null)
            {
                Window window = dialog.getWindow();
                LayoutParams attributes = window.getAttributes();
                // With the anchor at screen y 1200, the window becomes 1200 pixels tall from the
                // top, ending where the anchor begins.
                attributes.height = location[1];
                attributes.gravity = Gravity.TOP;
                window.setAttributes(attributes);
            }
        }
    };

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState)
    {
        touchMask = (OnSizeChangedFrameLayout) inflater.inflate(R.layout.delete_mode_touch_mask, container);
        return touchMask;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The touch mask dialog window does not take input focus
        getDialog().getWindow().addFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has set touchMask.
        touchMask.setOnSizeChangedListener(sizeChangedListener);

        touchMask.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
                dismiss();
            }
        });

        // Disable the dialog window animation
        getDialog().getWindow().setWindowAnimations(0);
    }

    public void setAnchorView( View view)
    {
        anchorView = view;
    }
}
