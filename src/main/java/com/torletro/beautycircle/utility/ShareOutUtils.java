package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.ShareAdapter;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.UserInfo;

/**
 * Sharing out of the app: a text with a link (a profile, an event, an invite) to the place the
 * user picks, through the apps that take it.
 */
public class ShareOutUtils {

    /** Told when the share went out, and when the share dialog finished. */
    public interface ShareCallback {
        default void onShared() {
            onFinished();
        }

        default void onFinished() {
        }
    }

    /** What is shared: a title, a text or message, a description and a link. */
    public static class ShareInfo {
        public String source;
        public String title;
        public String text;
        public String message;
        public String description;
        public String link;
        /** Told of the share; each name is one sharer's. */
        public ShareCallback listener, callback;

        public static ShareInfo from(Event.BeautyBuzzInfo buzzInfo) {
            ShareInfo info = new ShareInfo();
            info.description = buzzInfo.description;
            info.link = buzzInfo.redirectUrl != null ? buzzInfo.redirectUrl.toString() : null;
            return info;
        }

        public static ShareInfo fromUser(UserInfo user, String source) {
            ShareInfo info = new ShareInfo();
            info.source = source;
            info.title = user.displayName;
            info.description = user.description;
            return info;
        }

        String body(Activity activity) {
            String link = activity instanceof BaseActivity ? ((BaseActivity) activity).buildShareLink(this, source) : this.link;
            String words = message != null ? message : text != null ? text : description != null ? description : "";
            return link == null ? words : words + " " + link;
        }

        void done() {
            for (ShareCallback c : new ShareCallback[]{listener, callback}) {
                if (c != null) {
                    c.onShared();
                }
            }
        }
    }

    /** An invite to the beauty circle from the signed-in user. */
    public static ShareInfo createInviteInfo() {
        ShareInfo info = new ShareInfo();
        info.source = "invite";
        UserInfo me = AccountManager.getUserInfo();
        info.message = me != null && me.displayName != null ? me.displayName + " invites you to Beauty Circle" : "Join me on Beauty Circle";
        return info;
    }

    /** Lets the user pick where to share (the places the mode lists), then shares there. */
    public static void share(final Activity activity, final ShareInfo info, ShareAdapter.ShareListMode mode, int titleRes,
            DialogInterface.OnDismissListener onDismiss) {
        final ShareAdapter adapter = new ShareAdapter(activity, mode);
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setAdapter(adapter, (dialog, which) -> shareTo(activity, info, adapter.getItem(which)))
                .setOnDismissListener(onDismiss)
                .show();
    }

    public static void shareTo(Activity activity, ShareInfo info, ShareAdapter.ShareTarget target) {
        Intent intent;
        switch (target) {
            case EMAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, info.title)
                        .putExtra(Intent.EXTRA_TEXT, info.body(activity));
                break;
            case CONTACTS:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", info.body(activity));
                break;
            default:
                intent = Intent.createChooser(sendIntent(activity, info), activity.getString(R.string.bc_share_to));
                break;
        }
        start(activity, info, intent);
    }

    /** Shares through one app; nothing happens when it isn't installed. */
    public static void shareToPackage(Activity activity, ShareInfo info, String packageName) {
        start(activity, info, sendIntent(activity, info).setPackage(packageName));
    }

    private static Intent sendIntent(Activity activity, ShareInfo info) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, info.title)
                .putExtra(Intent.EXTRA_TEXT, info.body(activity));
    }

    private static void start(Activity activity, ShareInfo info, Intent intent) {
        try {
            activity.startActivity(intent);
            info.done();
        } catch (ActivityNotFoundException e) {
            android.widget.Toast.makeText(activity, R.string.bc_share_no_app, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
