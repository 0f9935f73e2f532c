package com.renvivel.ycf.funcam;

import android.view.View;

/** Where LiveMakeupCtrl sends the metering point of a tracked face. */
interface FocusMeteringListener {
    /** Time in ms of the last focus the user asked for by a tap; face metering waits a moment after it. */
    long getLastManualFocusTime();

    /** Focuses (and meters) at the view point x, y; metering alone shows no focus frame. */
    void focusAt(View view, float x, float y, boolean metering);
}
