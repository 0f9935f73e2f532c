/*
 * Shows toasts built from an inflated layout resource, optionally filling one of its TextViews
 * from a string resource, with either caller-given gravity and offsets or a fixed bottom-right
 * placement.
 */
package com.torletro.beautycircle.utility;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;
import com.pf.common.utility.ResourceUtils;

public class ToastUtils {
    public static void showToast(int view) {
        // Gravity -1 selects the default bottom-right placement.
        showCustomToast(view, 0, 0, -1,0,0,Toast.LENGTH_SHORT);
    }

    public static void showToast(int view, int text, int value) {
        showCustomToast(view, text, value, Gravity.CENTER, 0, 0, Toast.LENGTH_LONG);
    }

    public static void showCustomToast(int resId, int text, int value, int gravity, int x, int y, int length) {
        Context context = PfCommon.getContext();
        View view = LayoutInflater.from(context).inflate(resId, null);
        // The text step is skipped only when both text and value are 0; otherwise text is the
        // TextView id in the layout and value is a string resource id.
        if(!(text == 0 && value == 0)) {
            TextView message = (TextView)view.findViewById(text);
            message.setText(PfCommon.getContext().getString(value));
        }

        Toast toast = new Toast(context);
        if(gravity != -1) {
            toast.setGravity(gravity, x, y);
        } else {
            // Offsets come from dimension resources: t5dp from the right edge and t59dp from the
            // bottom.
            int toastBottom = ResourceUtils.getDimensionPixelSize(R.dimen.t59dp);
            int toastRight = ResourceUtils.getDimensionPixelSize(R.dimen.t5dp);
            toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, toastRight, toastBottom);
        }
        toast.setDuration(length);
        toast.setView(view);
        toast.show();
    }
}
