/* Stand-in for the Facebook SDK (not served in this form; app invites are gone from it): the SDK starts, events go nowhere, no invite dialog can be shown. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    /** False: there is no Facebook app to show the invite. */
    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
    }
}
