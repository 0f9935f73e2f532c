/*
 * Background intent service on a worker named "LocalNotificationServices" whose handler takes no
 * action for any intent.
 */
package com.torletro.beautycircle.service.notification;

import android.content.Intent;

import com.pf.common.android.NonNullIntentService;

public class LocalNotificationServices extends NonNullIntentService {
    public LocalNotificationServices() {
        super("LocalNotificationServices");
    }

    @Override
    protected void onHandleIntent2(Intent intent) {
    }
}
