/*
 * Base dialog fragment that chooses its window style and theme in onCreate and builds a plain
 * Dialog with that theme, whose dismiss() also calls an optional listener that subclasses can set.
 */
package com.torletro.beautycircle;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class BcDialogFragment extends DialogFragment {
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Optional callback; when null, dismissing the dialog does nothing extra.
     */
    protected DismissListener dismissListener;
    private boolean fullScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before onCreateDialog, because onCreateDialog passes
        // getTheme() to the new Dialog.
        applyStyle();
    }

    protected void applyStyle () {
        if (fullScreen) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BcFullScreenDialogFragment);
        } else {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BcNonFullScreenDialogFragment);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void dismiss() {
                super.dismiss();
                // Runs after super.dismiss(), so the listener sees the dialog already dismissed.
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        };
    }
}
