package com.renvivel.ycf.compat;

import android.view.View;

import app.dialogs.BackInterceptor;

/**
 * Busy session that also controls a message, attached views and a dialog.
 */
public interface BusyViewSession extends BusySession {

    void showMessage(int stringId);

    void attachView(View view);

    void attachViews(Iterable<View> views);

    void attachDialog(BackInterceptor backInterceptor);

}
