/*
 * Shows a list dialog with one numbered entry per face, the count coming from the arguments bundle
 * that newInstance fills, while the listener is kept only in a field that newInstance sets.
 * Tapping an entry records its index and switches the dismiss type to SELECT_FACE. Every dismissal
 * then reports the recorded type, so a caller reads getSelectedFace only after SELECT_FACE.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renvivel.ycf.R;

/**
 * Lets the user pick one of the faces found in the photo. The listener hears whether a face was
 * picked (getSelectedFace then tells which) or the dialog was cancelled.
 */
public class FaceSwitcherDialog extends DialogFragment {

    public enum DismissType {
        SELECT_FACE, CANCEL
    }

    public interface DismissListener {
        void onDismiss(DismissType type);
    }

    private static final String ARG_FACE_COUNT = "faceCount";

    private DismissListener dismissListener;
    private int selectedFace = -1;
    /**
     * Stays CANCEL unless an entry is tapped, so the Cancel button, the back key and any other
     * dismissal all report CANCEL.
     */
    private DismissType dismissType = DismissType.CANCEL;

    public static FaceSwitcherDialog newInstance(int faceCount, DismissListener listener) {
        FaceSwitcherDialog dialog = new FaceSwitcherDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_FACE_COUNT, faceCount);
        dialog.setArguments(args);
        dialog.dismissListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the count is 0, which gives an empty list with only Cancel.
        int faceCount = getArguments() == null ? 0 : getArguments().getInt(ARG_FACE_COUNT);
        String[] faces = new String[faceCount];
        for (int i = 0; i < faceCount; i++) {
            // Labels are 1-based: index 0 is shown with the number 1.
            faces[i] = getString(R.string.face_switcher_face, i + 1);
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(faces, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is 0-based; the list dialog closes after a tap, so onDismiss
                        // follows and reports SELECT_FACE.
                        selectedFace = which;
                        dismissType = DismissType.SELECT_FACE;
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dismissType);
        }
    }

    /** The index of the picked face, or -1. */
    public int getSelectedFace() {
        return selectedFace;
    }
}
