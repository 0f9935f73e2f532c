/*
 * Shows one switch for circle-message notifications and keeps it in step with the server's
 * notification settings. onCreate sets up the layout and calls loadSettings. loadSettings shows a
 * cancelable busy indicator and fetches the user's setting in a background task. It then adds the
 * switch and unchecks it if the server lists "Message" among the non-notify types. Toggling the
 * switch goes through notifyListener to updateNotification, which sends the new list of muted
 * types to the server.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.NotificationSetting;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.you.UmoduleController;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import w.PreferenceView;

public class EditNotificationActivity extends BaseActivity {
    protected LayoutInflater inflater;
    protected int layoutId = R.layout.bc_activity_edit_notification;
    protected LinearLayout itemLayout;
    private PreferenceView notifyPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        itemLayout = (LinearLayout) findViewById(R.id.item_notify_linearLayout);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setTitleText(R.string.bc_edit_notify_title);
        loadSettings();
    }

    protected void addPreference() {
        // The switch is added only when the message flag is on and a user is signed in. Otherwise
        // notifyPreference stays null, and applySetting checks for that before touching it.
        if (BcLib.hasBcMessage && AccountManager.getUserId() != null) {
            notifyPreference = new PreferenceView.Builder(this)
                    .setTitleRes(R.string.bc_item_notify_circle_message)
                    .setCheckedChangeListener(notifyListener)
                    .setChecked(true)
                    .build();
            itemLayout.addView(notifyPreference);
        }
    }

    protected void loadSettings() {
        // Backing out of the busy indicator triggers cancelListener, which finishes the activity.
        showCancelableBusyIndicator(cancelListener);

        new PromisedTask<Void, Void, NotificationSetting>() {
            @Override
            protected NotificationSetting run(Void v) {
                // With no signed-in user, or when the request fails or is cancelled, run returns
                // null. applySetting treats a null setting as nothing muted.
                Long userId = AccountManager.getUserId();
                if (userId != null) {
                    try {
                        return CircleRequestApi.getNotificationSetting(userId).get();
                    } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.start(null).then(new PromisedTask.PromisedTaskCallback() {
            @Override
            protected void onDone(Object result) {
                applySetting((NotificationSetting) result);
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                // Errors and cancellation only clear the indicator, so the switch is not added on
                // these paths.
                super.onError(error);
                hideBusyIndicator();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                hideBusyIndicator();
            }

            protected void applySetting(NotificationSetting setting) {
                // The switch is added before the loop so the loop can uncheck it; it starts
                // checked, meaning notifications are on.
                addPreference();
                if (setting != null && setting.nonNotifyType != null && !setting.nonNotifyType.isEmpty()){
                    for (String msg : setting.nonNotifyType) {
                        // A null entry maps to the empty string so switching on it does not throw.
                        // Only "Message" is acted on and other types are ignored; for example,
                        // nonNotifyType ["Message"] leaves the switch unchecked.
                        switch (msg != null ? msg : "") {
                            case "Message":
                                if (notifyPreference != null) {
                                    notifyPreference.setChecked(false);
                                }
                                break;
                        }
                    }
                }
                hideBusyIndicator();
            }
        });
    }

    private final CompoundButton.OnCheckedChangeListener notifyListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateNotification(isChecked);
        }
    };

    private void updateNotification(final boolean isChecked) {
        // The local notification toggle follows the same flag that decides whether the switch is
        // shown at all.
        if (BcLib.hasBcMessage) {
            UmoduleController.setNotificationEnabled(getApplicationContext(), isChecked);
        }
        // The server receives the full list of muted types, not a change. Unchecking sends
        // ["Message"], and checking sends an empty list.
        final ArrayList<String> types = new ArrayList<>();
        if (!isChecked) types.add("Message");
        new PromisedTask<Void, Void, String>() {
            @Override
            protected String run(Void v) {
                // With no access token the request is skipped, and nothing observes the task's
                // result.
                String token = AccountManager.getAccessToken();
                if (!TextUtils.isEmpty(token)) {
                    try {
                        return CircleRequestApi.updateNonNotifyTypes(token, types).get();
                    } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.start(null);
    }

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };
}
