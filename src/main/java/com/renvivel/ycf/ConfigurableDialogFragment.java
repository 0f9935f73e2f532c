/*
 * A DialogFragment that picks a window style in onCreate, sets the full-screen window flag once
 * the activity exists, and forwards dismissal and view destruction to optional callbacks held in
 * fields.
 */
package com.renvivel.ycf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

public class ConfigurableDialogFragment extends DialogFragment {

    public static interface DestroyViewCallback {
        void onDialogViewDestroyed();
    }

    /**
     * Adapter that drops the DialogInterface argument, so subclasses only override the no-argument
     * onDismissed hook, which does nothing by default.
     */
    public static class SimpleDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            onDismissed();
        }

        public void onDismissed() {
        }
    }

    private DialogInterface.OnDismissListener dismissListener;
    private DestroyViewCallback destroyViewCallback;

    private boolean fullScreen = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Runs in onCreate because setStyle only takes effect before the dialog is built;
    	// subclasses can override applyStyle to choose another style.
    	applyStyle();
    }
    
    protected void applyStyle() {
    	if (fullScreen) {
    		setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogFragment);
    	}
    	else {
    		setStyle(STYLE_NO_FRAME, R.style.NonFullScreenDialogFragment);
    	}
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// FLAG_FULLSCREEN is set whatever the fullScreen field holds, and getDialog() must be
    	// non-null at this point.
    	getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    	                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
	public void onDestroyView() {
    	super.onDestroyView();
    	if (destroyViewCallback != null) {
    	    destroyViewCallback.onDialogViewDestroyed();
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }
}
