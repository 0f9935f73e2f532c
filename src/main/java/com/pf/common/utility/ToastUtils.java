/*
 * Shows short messages as Android toasts from any thread by posting each display to the main
 * thread through PfCommon. Plain text toasts and custom toasts (centered text or an inflated
 * layout) are kept in two separate static slots. Each new toast of a kind cancels the previous one
 * of that kind, so toasts of one kind never stack. The resource and debug helpers get their text
 * through the application context and pass it on to showToast or showCentered.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperMode;

public final class ToastUtils {

    private static Toast lastToast;
    private static Toast lastCustomToast;

    public static void showToast(final Context context, final CharSequence msg, final int duration) {
        // Null or empty text shows nothing and leaves any current toast visible.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        PfCommon.runOnMainThread(new Runnable() {
            public void run() {
                if (lastToast != null) {
                    lastToast.cancel();
                }
                lastToast = Toast.makeText(context, msg, duration);
                lastToast.show();
            }
        });
    }

    public static void showCentered(final String text) {
        PfCommon.runOnMainThread(new Runnable() {
            public void run() {
                if (lastCustomToast != null) {
                    lastCustomToast.cancel();
                }
                final Spannable str = new SpannableString(text);
                // The span covers the whole text, so every line is centered inside the toast,
                // while setGravity below centers the toast itself on screen.
                str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, text.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                lastCustomToast = Toast.makeText(PfCommon.getContext(), str, Toast.LENGTH_LONG);
                lastCustomToast.setGravity(Gravity.CENTER, 0, 0);
                lastCustomToast.show();
            }
        });
    }

    public static void showView(final Activity activity, final int viewResId) {
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (lastCustomToast != null) {
                    lastCustomToast.cancel();
                }
                LayoutInflater inflater = activity.getLayoutInflater();
                View view = inflater.inflate(viewResId, null);
                // If inflation yields no view, the previous custom toast is still cancelled and
                // nothing replaces it.
                if (view != null) {
                    lastCustomToast = new Toast(activity.getApplicationContext());
                    lastCustomToast.setGravity(Gravity.CENTER, 0, 0);
                    lastCustomToast.setView(view);
                    lastCustomToast.setDuration(Toast.LENGTH_SHORT);
                    lastCustomToast.show();
                }
            }
        });
    }

    public static void showCenteredResource(int resId) {
        // Converting the resource text to a String drops any styling spans before the text is
        // centered.
        showCentered(PfCommon.getContext().getResources().getText(resId).toString());
    }

    public static void showResource(int resId) {
        showToast(PfCommon.getContext(), PfCommon.getContext().getResources().getText(resId), Toast.LENGTH_LONG);
    }

    public static void showText(CharSequence text) {
        showToast(PfCommon.getContext(), text, Toast.LENGTH_LONG);
    }

    public static void showDebugText(CharSequence message) {
        showDebug(message, Toast.LENGTH_LONG);
    }

    public static void showDebug(CharSequence message, int duration) {
        if (DeveloperMode.isEnabled()) {
            // Prefixes the message, so "boom" becomes "[DEBUG] boom"; nothing is shown unless
            // developer mode is on.
            showToast(PfCommon.getContext(), "[DEBUG] " + message, duration);
        }
    }
}
