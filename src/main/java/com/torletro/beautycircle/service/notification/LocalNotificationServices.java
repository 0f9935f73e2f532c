package com.torletro.beautycircle.service.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.BCNotificationActivity;
import com.pf.common.android.NonNullIntentService;

public class LocalNotificationServices extends NonNullIntentService {
    public static final String EXTRA_TITLE = "Title";
    public static final String EXTRA_MESSAGE = "Message";
    public static final String EXTRA_DEEP_LINK = "DeepLink";
    private static final String CHANNEL_ID = "BeautyCircle";

    public LocalNotificationServices() {
        super("LocalNotificationServices");
    }

    /**
     * Shows the notification that the intent describes (title, message); tapping it opens its
     * deep link through BCNotificationActivity.
     */
    @Override
    protected void onHandleIntent2(Intent intent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.bc_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, BCNotificationActivity.class).putExtra(EXTRA_DEEP_LINK, intent.getStringExtra(EXTRA_DEEP_LINK));
        int id = (int) System.currentTimeMillis();
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.bc_notification_icon)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(id, builder.build());
    }
}
