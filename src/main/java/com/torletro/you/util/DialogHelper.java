/*
 * Builds dialogs with fixed styling: an AlertDialog.Builder whose context is wrapped in the
 * platform Holo light dialog theme, and a plain Dialog using the app's own base theme.
 */
package com.torletro.you.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.torletro.you.R;

public class DialogHelper {
    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(
                new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
    }

    public static Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.UDialogBaseTheme);
        // Must run before the dialog gets content or is shown; it removes the title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
