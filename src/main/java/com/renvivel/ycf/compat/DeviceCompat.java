/*
 * Offers a platform version check and a no-title alert, with an OK button, telling the user the OS
 * version is unsupported.
 */
package com.renvivel.ycf.compat;

import android.app.Activity;
import android.os.Build;

import com.renvivel.ycf.R;

import app.dialogs.AlertDialog;

public final class DeviceCompat {

    public static boolean isKitKatOrLater() {
        // Greater than JELLY_BEAN_MR2 means API level 19 (KitKat) or higher.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static void showUnsupportedOsDialog(Activity activity) {
        new AlertDialog.AndroidStyleBuilder(activity)
                .applyNoTitleStyle()
                .setPositiveButton(R.string.dialog_Ok, null)
                .setMessageRes(R.string.Message_Dialog_unsupported_OS)
                .show();
    }

}
