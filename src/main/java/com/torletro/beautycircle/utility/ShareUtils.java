/*
 * Routes incoming Android share intents that carry images or MP4 video either to the post composer
 * or to the messaging flow. The intents can be send, send-multiple or a custom post action.
 * handleShareIntent filters the intent, tags it with a ForShare extra and picks a Target. A
 * signed-in user without the messaging feature always gets the post composer. Otherwise the
 * SHARE_TARGET extra decides, and when it names no target the user grants storage permission and
 * then chooses in a dialog. Each Target constant sets static analytics or registration fields
 * before it starts its screen.
 */
package com.torletro.beautycircle.utility;

import com.pf.common.PfCommon;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.WritePostActivity;
import com.torletro.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.torletro.beautycircle.controller.clflurry.BC_MessageEvent;
import com.torletro.beautycircle.controller.clflurry.Register;
import com.torletro.beautycircle.controller.utility.StorageChecker;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.you.UmoduleController;
import com.renvivel.utility.PermissionHelperEx;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import rx.functions.Action1;
import rx.functions.Actions;

public class ShareUtils {

    /**
     * Shows a two-button dialog in which each button launches its Target with the original intent
     * and then dismisses the dialog. When storage is unavailable it returns early with a toast, so
     * no dialog appears.
     */
    private static void showShareDialog(final Activity activity, final Intent initialIntent) {
        if (!StorageChecker.isAvailable()) {
            ToastUtils.showText("No SD card!");
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bc_dialog_post_or_message);
        dialog.getWindow().setBackgroundDrawableResource(R.color.bc_color_transparent);

        dialog.findViewById(R.id.bc_dialog_share_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BC_CreatePost_From_UsageEvent.defaultItem = "share";
                Target.BC_POST.launch(activity, initialIntent);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.bc_dialog_share_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Target.U_MESSAGE.launch(activity, initialIntent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the dialog at once if every storage permission is already granted. Otherwise it
     * requests the permissions and shows the dialog only from onGranted, while an error reaching
     * the empty failure action is ignored.
     */
    public static void share(final Activity activity, final Intent intent) {
        if (!PermissionRequest.areAllGranted(activity, PermissionHelperEx.getStoragePermissions())) {
            Action1<Throwable> onFailure = Actions.empty();
            PermissionRequest request = PermissionHelperEx.storagePermissionBuilder(activity, R.string.bc_permission_storage_for_save_photo).build();
            request.observe().subscribe(new PermissionRequest.RetryingRequest(request) {
                @Override
                public void onGranted() {
                    showShareDialog(activity, intent);
                }
            }, onFailure);
        } else {
            showShareDialog(activity, intent);
        }
    }

    /**
     * Return true if share occurred otherwise false
     */
    public static boolean handleShareIntent(Activity activity, Intent initialIntent) {
        // A null intent, or one already tagged ForShare by an earlier pass, is left to the caller
        // and reported as not shared.
        if (initialIntent == null || initialIntent.getBooleanExtra("ForShare", false)) {
            return false;
        }

        String action = initialIntent.getAction();
        String type = initialIntent.getType();
        final String target = initialIntent.getStringExtra("SHARE_TARGET");

        // Example: ACTION_SEND with type image/jpeg passes, while type text/plain or a null type
        // skips to return false.
        if (isShareAction(action) && isShareableType(type)) {
            // The custom action is rewritten in place to ACTION_SEND_MULTIPLE, so every copy made
            // by a later launch carries the standard action.
            if ("com.renvivel.action.BCPOST".equals(action)) {
                initialIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            }
            // Tags the caller's own intent, so passing it to handleShareIntent again hits the
            // first check and returns false.
            initialIntent.putExtra("ForShare", true);

            // Without the messaging feature and with a signed-in user, the post composer is the
            // only choice, so the SHARE_TARGET extra and the dialog are skipped.
            if (!BcLib.hasBcMessage && AccountManager.getUserInfo() != null) {
                Target.BC_POST.launch(activity, initialIntent);
                return true;
            }

            // A missing or unknown SHARE_TARGET maps to NONE, which falls back to the permission
            // check and the chooser dialog.
            Target targetApp = Target.fromName(target);
            if (targetApp != Target.NONE) {
                targetApp.launch(activity, initialIntent);
            } else {
                ShareUtils.share(activity, initialIntent);
            }
            return true;
        }
        return false;
    }

    private static boolean isShareAction(String action) {
        return Intent.ACTION_SEND.equals(action) ||
                Intent.ACTION_SEND_MULTIPLE.equals(action) ||
                "com.renvivel.action.BCPOST".equals(action);
    }

    /**
     * Accepts any image type but only the video/mp4 prefix, so for example video/3gpp is rejected.
     */
    private static boolean isShareableType(String type) {
        return type != null &&
                (type.startsWith("image/") || type.startsWith("video/mp4"));
    }

    /* The target app to launch. */
    enum Target {
        BC_POST("BC_POST") {
            @Override
            void launch(Activity activity, Intent initialIntent) {
                // Only the two listed SOURCE_APP values set Register.sources; any other value,
                // including null, leaves the previous static value in place.
                final String source = initialIntent.getStringExtra("SOURCE_APP");
                if ("ymk".equals(source)) {
                    Register.sources = "create_post_ymk";
                } else if ("ycf".equals(source)) {
                    Register.sources = "create_post_ycf";
                }
                BC_CreatePost_From_UsageEvent.defaultItem = "share";
                // Copies the incoming intent, keeping its action, type and extras, and points the
                // copy at the post-writing activity.
                Intent intent = new Intent(initialIntent)
                        .setClass(activity.getApplicationContext(), WritePostActivity.class);
                activity.startActivity(intent);
            }
        },
        U_MESSAGE("U_MESSAGE") {
            @Override
            void launch(final Activity activity, final Intent initialIntent) {
                final String source = initialIntent.getStringExtra("SOURCE_APP");
                // Records the source app as the message event's analytics source name before the
                // share goes ahead.
                BC_MessageEvent.source = BC_MessageEvent.Source.fromName(source).name;

                final Intent shareIntent = new Intent(initialIntent);
                // Without an account token, the share is deferred: the message share is stored in
                // ApiClient.afterRegisterAction and the user is prompted to register.
                if (AccountManager.getAccountToken() == null) {
                    if ("ycf".equals(source)) {
                        Register.sources = "ycf_message";
                    } else {
                        Register.sources = "share_message";
                    }
                    ApiClient.afterRegisterAction = new Runnable() { //register success to share
                        @Override
                        public void run() {
                            UmoduleController.shareMediaMessage(activity, shareIntent);
                        }
                    };
                    AccountManager.promptRegister(activity, PfCommon.getContext().getString(R.string.bc_promote_register_title_messages), new AccountManager.AccountCallback() {
                        @Override
                        public void onSuccess(String result) { }

                        @Override
                        public void onCancel() {
                            // Cancelling or failing registration clears the stored action, while
                            // success leaves it as it was set.
                            ApiClient.afterRegisterAction = null;
                        }

                        @Override
                        public void onFailure() {
                            ApiClient.afterRegisterAction = null;
                        }
                    });
                } else {
                    UmoduleController.shareMediaMessage(activity, shareIntent);
                }
            }
        },
        /**
         * NONE has no launch override, so it inherits the empty base launch and does nothing.
         */
        NONE("NONE");

        final String name;

        Target(String n) {
            this.name = n;
        }

        /**
         * Linear match on each constant's name. Null or unmatched input yields NONE, because
         * equals with a null argument returns false.
         */
        static Target fromName(String target) {
            for (Target t : Target.values()) {
                if (t.name.equals(target)) {
                    return t;
                }
            }
            return NONE;
        }

        void launch(Activity activity, Intent initialIntent) {
        }
    }
}
