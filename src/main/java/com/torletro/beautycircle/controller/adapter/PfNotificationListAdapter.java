/*
 * Shows the signed-in account's notifications in pages of 20. Each page is fetched by blocking on
 * CircleRequestApi.listNotifications with the current account token. Each row gets a sentence
 * built from the notify type and sender, plus a relative time. A tap opens the notified post when
 * there is one.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.NotificationList;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.TextFormatUtils;

/** The user's notifications: who did what (liked, commented, followed), newest first; a tap opens the post. */
public class PfNotificationListAdapter extends NotificationBaseAdapter {

    /** Told of the list's loading, and of a notification tapped. */
    public interface NotificationListener extends PostActionListener {
    }

    /**
     * Holds the two text views of a notification row, looked up once when the row is made.
     */
    static class ItemViewHolder extends SimpleViewHolder {
        final TextView text;
        final TextView time;

        ItemViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.bc_notification_text);
            time = (TextView) itemView.findViewById(R.id.bc_notification_time);
        }
    }

    public PfNotificationListAdapter(Activity activity, ViewGroup parent, NotificationListener listener) {
        // The last argument is true only when an account token exists at construction time.
        super(activity, parent, R.layout.bc_view_item_notification, 20, PfNotificationListAdapter.class.getName(), listener,
                AccountManager.getAccountToken() != null);
    }

    @Override
    protected NetworkCommon.ListResponse<NotificationList> loadPage(int offset, int pageSize, boolean reset) {
        try {
            return CircleRequestApi.listNotifications(AccountManager.getAccountToken(), offset, pageSize).get();
        } catch (Exception e) {
            // Any failure, an interrupted wait included, gives null with nothing logged.
            return null;
        }
    }

    @Override
    protected void onBindItem(NotificationList item, int position, ItemViewHolder holder) {
        // Only "Like" and "Comment" are matched; any other type, null included, reads as a follow,
        // so notifyType "Share" shows the follow text.
        int what = "Like".equals(item.notifyType) ? R.string.bc_notification_like
                : "Comment".equals(item.notifyType) ? R.string.bc_notification_comment : R.string.bc_notification_follow;
        // The string takes the sender's name, or the sender id as text when the name is null, so
        // id 42 shows as "42".
        holder.text.setText(activity.getString(what, item.senderName != null ? item.senderName : String.valueOf(item.senderId)));
        // An empty text is set rather than leaving whatever the view showed before.
        holder.time.setText(item.created != null ? TextFormatUtils.formatTimeAgo(item.created) : "");
    }

    @Override
    protected void onItemClick(NotificationList item) {
        // Notifications without a post id do nothing on tap.
        if (item.postId != null) {
            Intents.openPost(activity, item.postId, false, 0, "notification", null, "Notification");
        }
    }
}
