package com.renvivel.ycf.utility;

import android.app.Activity;
import android.view.View;

import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.dialogs.FaceSwitcherDialog;

/**
 * Lets the user pick which of the faces found on the edited photo the face tools work on.
 */
public final class FaceSwitcherHelper {
    private static final FaceSwitcherHelper INSTANCE = new FaceSwitcherHelper();

    private FaceSwitcherDialog dialog;

    private FaceSwitcherHelper() {
    }

    public static FaceSwitcherHelper getInstance() {
        return INSTANCE;
    }

    /** Offers one entry per face of the current photo; the listener hears how the choice ended. */
    public void show(Activity activity, View anchor, FaceSwitcherDialog.DismissListener listener) {
        final ImageState state = currentState();
        final int faceCount = state == null || state.faces == null ? 0 : state.faces.size();
        dialog = FaceSwitcherDialog.newInstance(faceCount, listener);
        dialog.show(activity.getFragmentManager(), "FaceSwitcherDialog");
    }

    /** Makes the face picked in the dialog the selected face of the current photo, then runs onDone. */
    public void zoomToFace(Runnable onDone) {
        final ImageState state = currentState();
        if (dialog != null && state != null && dialog.getSelectedFace() >= 0) {
            state.selectedFaceIndex = dialog.getSelectedFace();
            state.curFaceIndex = dialog.getSelectedFace();
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    private static ImageState currentState() {
        final StatusManager status = StatusManager.getInstance();
        return status.getImageState(status.getImageId()).getCurrentState();
    }
}
