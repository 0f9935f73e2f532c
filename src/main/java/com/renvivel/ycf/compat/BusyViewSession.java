package com.renvivel.ycf.compat;

import android.view.View;

import app.dialogs.BackInterceptor;

/**
 * Busy session that also controls a custom layout, attached views and a dialog.
 */
public interface BusyViewSession extends BusySession {

    void showCustomLayout(int layoutResId);

    void attachView(View view);

    void attachViews(Iterable<View> views);

    void attachDialog(BackInterceptor backInterceptor);

}
