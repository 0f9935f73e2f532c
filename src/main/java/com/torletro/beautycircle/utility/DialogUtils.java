package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.pf.common.android.PackageUtils2;

import java.io.File;

/** The beauty circle's small dialogs, and the message of an empty list. */
public class DialogUtils {

    /** Shows the message in an empty list's layout; 0 leaves the layout's own text. */
    public static void setEmptyMessage(View emptyLayout, int messageRes) {
        TextView message = emptyLayout.findViewById(R.id.empty_message);
        if (message != null && messageRes != 0) {
            message.setText(messageRes);
        }
    }

    /** Shows the message, and a reload button that calls retry when reload is visible. */
    public static void setEmptyMessage(View emptyLayout, int messageRes, boolean reloadVisible, View.OnClickListener retry) {
        setEmptyMessage(emptyLayout, messageRes);
        View reload = emptyLayout.findViewById(R.id.empty_reload);
        if (reload != null) {
            reload.setVisibility(reloadVisible ? View.VISIBLE : View.GONE);
            reload.setOnClickListener(retry);
        }
    }

    /** Colours the buttons of a shown dialog. */
    public static void setDialogColor(AlertDialog dialog, int color) {
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }

    /** Offers to install the makeup app from the store. */
    public static void showInstallAppDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.bc_dialog_message_install_ymk)
                .setNegativeButton(R.string.bc_dialog_button_cancel, null)
                .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PackageUtils2.openMarket(activity, "com.torletro.youcammakeup", "BeautyCircle", "install_ymk");
                    }
                })
                .show();
    }

    /** The other ways to join: sign in with an account, or sign up by e-mail. */
    public static void showMoreLoginOptions(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setItems(new CharSequence[]{activity.getString(R.string.bc_register_sign_in), activity.getString(R.string.bc_register_sign_up)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intents.openSignIn(activity, which == 0 ? 1 : 0, 0, 0, null, false);
                            }
                        })
                .show();
    }

    /**
     * Lets the user take a photo (saved at photoPath, answered to cameraRequest) or pick one from
     * the gallery (answered to galleryRequest).
     */
    public static void showAvatarSourcePicker(final Activity activity, final int cameraRequest, final int galleryRequest, final String photoPath) {
        new AlertDialog.Builder(activity)
                .setItems(new CharSequence[]{activity.getString(R.string.bc_dialog_avatar_camera), activity.getString(R.string.bc_dialog_avatar_gallery)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(photoPath)))
                                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), cameraRequest);
                                } else {
                                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryRequest);
                                }
                            }
                        })
                .show();
    }
}
