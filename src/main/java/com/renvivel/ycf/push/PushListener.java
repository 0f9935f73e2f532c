/*
 * Receives push messages from the push manager, decides whether each one should be shown, and
 * turns accepted ones into a system notification that opens the deep-link activity. handle first
 * runs filterNotification to choose a FilteredReason and sends a received event, then stops unless
 * the reason is NONE. Duplicate detection depends on a last-seen nid stored in preferences, which
 * isNewNotificationId moves forward as a side effect of the check. The static helpers read back
 * the extras that handle puts into the launch intent, and set up analytics initial ids when the
 * app is opened from a notification or a QR link.
 */
package com.renvivel.ycf.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import android.support.annotation.Keep;

import com.renvivel.rulenotification.NotificationCampaign;
import com.renvivel.rulenotification.NotificationScheduler;
import com.renvivel.ycf.R;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.renvivel.ycf.clflurry.BaseFlurryEvent;
import com.renvivel.ycf.clflurry.PushNotificationShowEvent;
import com.renvivel.ycf.clflurry.YCFPushNotificationReceivedEvent;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusTask;
import com.pf.common.push.PfPushManager;
import com.pf.common.push.PfPushProvider;
import com.pf.common.push.PfPushProviders;
import com.pf.common.utility.Log;

public class PushListener implements PfPushManager.PushHandler {

    private static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/renvivel/ycf";

    @Keep
    public enum FilteredReason {

        NONE, FORMAT_ERROR, NID_EXIST, IN_BRAND_MODE, NOTIFICATION_OFF, UNUSED_GCM_MESSAGE_TYPE, EXTERNAL_HANDLED,  IS_SILENT, RULE_BASED_HANDLED
    }
    /**
     * Shared counter for both the notification id and the PendingIntent request code; it starts at
     * 0, so the first id handed out is 1.
     */
    private static int notificationId = 0;

    /**
     * The checks run in a fixed order and the first match wins. NotificationCampaign messages skip
     * every check, including the user's notification setting. A campaign accepted by the scheduler
     * returns before the nid check, so the stored nid is not advanced for it. A message with no
     * nid is reported as NID_EXIST.
     */
    private FilteredReason filterNotification(final PfPushManager.PushMessage message) {
        if (message instanceof NotificationCampaign) {
            return FilteredReason.NONE;
        } else if (message.isSilent()) {
            return FilteredReason.IS_SILENT;
        } else if (message.getPayload() == null) {
            return FilteredReason.FORMAT_ERROR;
        } else if (NotificationScheduler.addCampaign(message.getCampaignData())) {
            return FilteredReason.RULE_BASED_HANDLED;
        } else if(!TextUtils.isEmpty(message.getNid())) {
            if (isNewNotificationId(message.getNid())) {
                // The nid is recorded before the setting is checked, so a new nid is stored even
                // when notifications are off, and a resend of it later comes back as NID_EXIST.
                return PreferenceHelper.isEventsNotificationEnabled() ? FilteredReason.NONE : FilteredReason.NOTIFICATION_OFF;
            } else {
                return FilteredReason.NID_EXIST;
            }
        } else {
            return FilteredReason.NID_EXIST; // message has no nid
        }
    }

    @Override
    public boolean handle(final PfPushProvider provider, final Context context, PfPushManager.PushMessage message) {
        FilteredReason reason = filterNotification(message);

        // Rule-based handled messages are reported under the RuleBased provider whatever provider
        // delivered them; otherwise a message that arrives from the RuleBased provider sends no
        // received event here.
        if (reason == FilteredReason.RULE_BASED_HANDLED) {
            new YCFPushNotificationReceivedEvent(message.getNid(), PfPushProviders.RuleBased, message.getIid(),reason.name()).send();
        } else if (provider != PfPushProviders.RuleBased) {
            new YCFPushNotificationReceivedEvent(message.getNid(), provider, message.getIid(),reason.name()).send();
        }

        Log.debug("PushListener", "PushListener.FilteredReason reason=" + reason.name());

        if (reason == FilteredReason.NONE) {
            new PushNotificationShowEvent(message.getNid(), provider,message.getIid(),reason.name()).send();
        } else {
            // Every path returns true, filtered or shown.
            return true;
        }

        // clear the getStatus cache
        GetStatusTask.clearCache();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri deepLinkUri = message.getDeepLink();
        if (deepLinkUri == null) {
            deepLinkUri = Uri.parse("ycf://notice_page"); // default to the notice page
        }

        Intent deepLinkIntent = new Intent(context, DeepLinkActivity.class);
        deepLinkIntent.setData(deepLinkUri);

        deepLinkIntent.putExtra("iid", message.getIid());
        deepLinkIntent.putExtra("Nid", message.getNid());
        deepLinkIntent.putExtra("Provider", provider.name());
        deepLinkIntent.putExtra("PushNotification", true);
        deepLinkIntent.putExtra("NoticeId", getNoticeId(message));

        // deIntent is the intent which will start the app
        final int id = nextNotificationId();
        // A distinct request code per notification keeps FLAG_UPDATE_CURRENT from overwriting the
        // extras of an earlier, still-pending notification that carries an equal intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, deepLinkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_stat_notification).setAutoCancel(true)
                .setLights(0xe63082, 1000, 1000)
                .setContentTitle(message.getTitle())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getText()))
                .setContentText(message.getText())
                .setTicker(TextUtils.isEmpty(message.getTicker()) ? null : message.getTicker())
                .setContentIntent(contentIntent).build();
        // Using the fresh id gives each message its own slot instead of replacing the previous
        // notification.
        notificationManager.notify(id, notification);
        return true;
    }

    private static int nextNotificationId() {
        // Pre-increment, then wrap: when the counter is at MAX_VALUE - 1 it becomes MAX_VALUE and
        // is reset, so 1 is returned. Ids therefore stay in 1..MAX_VALUE - 1 and 0 is never
        // returned.
        if (++notificationId == Integer.MAX_VALUE) {
            notificationId = 1;
        }
        return notificationId;
    }

    public static boolean isNewNotificationId(final String sNId) {
        boolean bIsNew = true; // default pretty new

        // If parsing fails the value stays -1, which is not greater than the stored default of 0,
        // so "abc" is treated as not new.
        long newNid = -1;
        try {
            newNid = Long.valueOf(sNId);
        } catch (NumberFormatException numberEx) {
            Log.error("PushListener", "sNId is not a number! Nid=" + sNId);
        }

        long curNid = PreferenceHelper.getMessageNId(0L);

        // the Nid is a long value, so compare it directly.
        if (newNid <= curNid) {
            // Only a strictly greater nid counts as new. With 120 stored, an incoming 118 is
            // dropped even if it was never shown, so out-of-order delivery loses the older
            // message.
            bIsNew = false;
            Log.debug("PushListener", "Ignore this NId, because the newNId(" + newNid + ") <= curNID(" + curNid + ")");
        } else {
            bIsNew = true;
            // Stores the newest nid seen so far; later checks compare against it.
            PreferenceHelper.setMessageNId(newNid);
        }

        return bIsNew;
    }

    /**
     * Reads the extra written by handle under the key "Nid". The key's case must match the one in
     * handle, and an absent extra gives "".
     */
    public static String getNid(Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().containsKey("Nid")) {
            return intent.getExtras().getString("Nid");
        }
        return "";
    }

    /**
     * Counterpart of the "iid" extra written by handle; returns "" when the intent has no extras
     * or no such key.
     */
    public static String getIid(Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().containsKey("iid")) {
            return intent.getExtras().getString("iid");
        }
        return "";
    }

    /**
     * Returns the provider name stored by handle, or "" when it is absent.
     */
    public static String getProvider(Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().containsKey("Provider")) {
            return intent.getExtras().getString("Provider");
        }
        return "";
    }

    private static String getNoticeId(PfPushManager.PushMessage message) {
        return message.getNoticeId();
    }

    public static void setupEventInitialId(Intent intent) {
        if (intent != null) {
            String iid = intent.getStringExtra("iid");

            // A push iid takes precedence; the QR source in the data URI is looked at only when
            // there is no iid.
            if (!TextUtils.isEmpty(iid)) {
                BaseFlurryEvent.setPushInitialId(iid);
                BaseFlurryEvent.setPushSessionId(iid);
            } else {
                if (intent.getData() != null && ! TextUtils.isEmpty(intent.getData().toString())) {
                    // Uri.getQueryParameter throws UnsupportedOperationException for a
                    // non-hierarchical URI; such failures are logged and the ids are left
                    // unchanged.
                    try {
                        Uri data = intent.getData();

                        String sourceType = data.getQueryParameter("SourceType");
                        // Only the "qr_code" source type, in any letter case, sets the QR ids, and
                        // its SourceId is used as both the initial and the session id.
                        if (("qr_code").equalsIgnoreCase(sourceType)) {
                            String sQrIID = data.getQueryParameter("SourceId");
                            BaseFlurryEvent.setQrInitialId(sQrIID);
                            BaseFlurryEvent.setQrSessionId(sQrIID);
                        }
                    } catch (Exception e) {
                        Log.debug("PushListener", "setupEventInitialId failed: " + e);
                    }
                }
            }
        }
    }

    public static String getRegistrationId(final Context context) {
        // An empty result means no registration id has been recorded; the same empty string is
        // returned to the caller in that case.
        String recordedRegistrationId = PreferenceHelper.getString("registration_id", "");
        if (recordedRegistrationId.isEmpty()) {
            Log.info("PushListener", "Registration not found.");
            recordedRegistrationId = "";
        } else {
            Log.debug("PushListener", "getRegistrationId(), registrationId=" + recordedRegistrationId);
        }
        return recordedRegistrationId;
    }

}
