/*
 * Base fragment that stores a FunCamCtrl and the ApplyEffectCtrl taken from it via
 * attachControllers, and offers a casting findViewById on its root view.
 */
package com.renvivel.ycf.funcam;

import android.app.Fragment;
import android.view.View;

/**
 * A fragment who holds controllers.
 */
public class CtrlFragment extends Fragment
{
    FunCamCtrl funCamCtrl;
    ApplyEffectCtrl effectCtrl;

    final void attachControllers(FunCamCtrl ctrl)
    {
        funCamCtrl = ctrl;
        effectCtrl = ctrl.getApplyEffectCtrl();

    }

    @SuppressWarnings("unchecked")
    final <V extends View> V findView(final int id)
    {
        return (V) getView().findViewById(id);
    }
}
