package com.torletro.you.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.chat.ChatEngine;
import com.torletro.you.database.Group;
import com.torletro.you.utility.MessageUtility;
import com.torletro.you.utility.FileUtility;
import com.pf.common.utility.ResourceUtils;

import java.util.Date;
import java.util.List;

/**
 * Shared row binding for chat list adapters. Most helpers skip views that the layout does not
 * contain.
 */
public abstract class BaseChatListAdapter extends ArrayAdapter<Group> {
    private DynamicDrawableSpan timeIconSpan = null;

    public BaseChatListAdapter(Context context, int resource, List<Group> objects) {
        super(context, resource, objects);
        initTimeIconSpan();
    }

    private void initTimeIconSpan() {
        final int textHeightDp = 16;
        // The icon is 80% of 16sp text. At scaled density 2.0 that is 32 px × 0.8 = 25.6,
        // truncated to 25 px.
        final int iconSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textHeightDp, getContext().getResources().getDisplayMetrics()) * 0.8);
        timeIconSpan = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BASELINE) {
            @Override
            public Drawable getDrawable() {
                Drawable drawable = ResourceUtils.getDrawable(R.drawable.bc_issue_comment_time);
                // Bounds are set on every call, so the span always draws at iconSize.
                drawable.setBounds(0, 0, iconSize, iconSize);
                return drawable;
            }
        };
    }

    protected abstract void bindView(Group g, View view);

    protected void bindAvatars(View view, Group g) {
        ImageView avatar = (ImageView) view.findViewById(R.id.bc_notification_avatar);
        ImageView avatar1 = (ImageView) view.findViewById(R.id.bc_notification_group_avatar_1);
        ImageView avatar2 = (ImageView) view.findViewById(R.id.bc_notification_group_avatar_2);

        // One avatar for "Dual" groups or when hasSingleAvatar is true, otherwise two member
        // avatars. groupType must not be null.
        boolean showGroupAvatars = !g.groupType.equals("Dual") && !g.hasSingleAvatar();
        if (avatar != null) {
            avatar.setVisibility(showGroupAvatars ? View.GONE : View.VISIBLE);
            if (!showGroupAvatars) {
                // The literal string "null" is treated as a missing URL and shows the default
                // picture.
                if (g.avatarUrl == null || g.avatarUrl.isEmpty() || g.avatarUrl.equals("null")) {
                    avatar.setImageResource(R.drawable.u_pic_default);
                } else {
                    avatar.setImageURI(Uri.parse(g.avatarUrl));
                }
            }
        }
        if (avatar1 != null) {
            avatar1.setVisibility(showGroupAvatars ? View.VISIBLE : View.GONE);
            if (showGroupAvatars) {
                if (g.memberAvatarUrl1 == null || g.memberAvatarUrl1.isEmpty() || g.memberAvatarUrl1.equals("null")) {
                    avatar1.setImageResource(R.drawable.u_pic_default);
                } else {
                    avatar1.setImageURI(Uri.parse(g.memberAvatarUrl1));
                }
            }
        }
        if (avatar2 != null) {
            avatar2.setVisibility(showGroupAvatars ? View.VISIBLE : View.GONE);
            if (showGroupAvatars) {
                if (g.memberAvatarUrl2 == null || g.memberAvatarUrl2.isEmpty() || g.memberAvatarUrl2.equals("null")) {
                    avatar2.setImageResource(R.drawable.u_pic_default);
                } else {
                    avatar2.setImageURI(Uri.parse(g.memberAvatarUrl2));
                }
            }
        }
    }

    protected void bindMainDesc(View view, Group g) {
        TextView mainDesc = (TextView) view.findViewById(R.id.bc_notification_main_desc);
        if (mainDesc != null) {
            if (g.displayName == null || g.displayName.isEmpty()) {
                mainDesc.setText(R.string.u_group_empty_room);
            } else
                mainDesc.setText(g.displayName);
        }
    }

    /**
     * getContext() must be an Activity because of the cast. Example: 1080 px screen − 140 left −
     * 60 right − 150 offset = 730 px max width.
     */
    protected void setDescMaxWidth(View view, int offset) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        TextView mainDescView = (TextView) view.findViewById(R.id.bc_notification_main_desc);
        TextView memberNumberView = (TextView) view.findViewById(R.id.bc_notification_member_number);

        int leftOffset = getContext().getResources().getDimensionPixelSize(R.dimen.t10dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t50dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t12dp);

        // Includes the measured member count text, so that text must be bound before this runs.
        int rightOffset = (int) memberNumberView.getPaint().measureText(memberNumberView.getText().toString()) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t12dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t5dp);

        mainDescView.setMaxWidth(metrics.widthPixels - leftOffset - rightOffset - offset);
    }

    protected void bindTime(View view, Group g) {
        TextView mainTime = (TextView) view.findViewById(R.id.bc_notification_main_time);
        if (mainTime != null) {
            if (g.lastMessage != null) {
                String time = MessageUtility.getField(g.lastMessage, "time");
                // "time" holds epoch milliseconds. Long.valueOf throws NumberFormatException on
                // non-numeric text.
                if (MessageUtility.shouldHideTime(g.lastMessage) || time.isEmpty()) {
                    mainTime.setText("");
                } else {
                    Long millisecond = Long.valueOf(time);
                    // The first space is covered by the icon span over [0,1). The second separates
                    // the icon from the date.
                    SpannableString ss = new SpannableString("  " + FileUtility.formatDate(new Date(millisecond)));
                    ss.setSpan(timeIconSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    mainTime.setText(ss);
                }
            } else {
                mainTime.setText("");
            }
        }
    }

    protected void bindUnreadDot(View view, Group g) {
        View unread = view.findViewById(R.id.bc_unread_dot);
        if (unread != null) {
            int unreadCnt = ChatEngine.getInstance().getUnreadCount(g.chatId);
            // Any nonzero unread count shows the dot. INVISIBLE keeps its space.
            unread.setVisibility(unreadCnt != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void bindMemberCount(View view, Group g) {
        TextView memberNumber = (TextView) view.findViewById(R.id.bc_notification_member_number);
        if (memberNumber != null) {
            // Only "Circle" groups show "(n)". Others get empty text, which measures as zero width
            // in setDescMaxWidth.
            if (g.groupType.equals("Circle"))
                memberNumber.setText("(" + g.memberCount + ")");
            else
                memberNumber.setText("");
        }
    }
}
