package com.renvivel.ycf.kernelctrl.page;

import android.app.Activity;

/** A page of the edit screen that shows the photo, with the controller that drives it. */
public interface ViewerPage {
    Controller getPageController();

    /** Drives one viewer page; detach lets go of the activity when the page goes away. */
    interface Controller {
        void detach(Activity activity);
    }
}
