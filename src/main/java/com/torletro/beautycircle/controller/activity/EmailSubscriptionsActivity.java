/*
 * Lets a signed-in user switch email subscriptions for a newsletter and, for US-locale accounts,
 * for promotions. onCreate fetches the user's info, copies the two subscription flags into fields
 * and builds a switch for each offered subscription. Each listener updates its own field, asks
 * AccountManager for an access token and then sends both flags together. The field for the other
 * subscription must therefore hold its current state. Without a user id nothing is loaded and no
 * switch appears.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RegionUtils;
import com.pf.common.utility.PromisedTask;

import java.util.Locale;

import w.PreferenceView;

public class EmailSubscriptionsActivity extends BaseActivity {

    private boolean newsLetterSubscribed;
    private boolean promoteSubscribed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_subscriptions);
        setTitleText(R.string.bc_user_profile_email_subscriptions);
        getTitleBar().show();
        Long userId = AccountManager.getUserId();
        if (userId != null) {
            showBusyIndicator();
            NetworkUser.queryUserInfo(userId, userId, AccountManager.getAccessToken()).then(new PromisedTask.PromisedTaskCallback() {
                @Override
                protected void onDone(Object result) {
                    applyUserInfo((UserInfo) result);
                }

                protected void applyUserInfo(UserInfo userInfo) {
                    if (userInfo != null && userInfo.subscribeMail != null) {
                        // A missing flag counts as not subscribed. If subscribeMail itself is
                        // null, both fields keep their default of false.
                        newsLetterSubscribed = userInfo.subscribeMail.isNewsLetter != null ? userInfo.subscribeMail.isNewsLetter : false;
                        promoteSubscribed = userInfo.subscribeMail.isPromote != null ? userInfo.subscribeMail.isPromote : false;
                    }
                    // The newsletter switch is added whenever onDone runs, even when the returned
                    // user info is null.
                    LinearLayout preferenceContainer = (LinearLayout) findViewById(R.id.email_subscriptions_list);
                    preferenceContainer.addView(new SubscriptionPreference(EmailSubscriptionsActivity.this)
                            .setTitleRes(R.string.bc_weekly_trend_newsletter)
                            .setCheckedChangeListener(newsLetterListener)
                            .setCheckedState(newsLetterSubscribed)
                            .build()
                    );
                    //update promote button for US.
                    if(AccountManager.getAccountLocale().equals(Locale.US.toString())) {
                        preferenceContainer.addView(new SubscriptionPreference(EmailSubscriptionsActivity.this)
                                .setTitleRes(R.string.bc_promotions_and_deals)
                                .setCheckedChangeListener(promoteListener)
                                .setCheckedState(promoteSubscribed)
                                .build()
                        );
                    }
                    hideBusyIndicator();
                }

                @Override
                protected void onError(int errorCode) {
                    // On error only the indicator is hidden, and the list stays empty.
                    hideBusyIndicator();
                }
            });
        }
    }

    private final CompoundButton.OnCheckedChangeListener newsLetterListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            newsLetterSubscribed = isChecked;
            AccountManager.requestAccessToken(EmailSubscriptionsActivity.this, new AccountManager.AccountCallback() {
                @Override
                public void onAccessToken(String accessToken) {
                    // For US accounts the promotion flag is sent as stored from its switch.
                    // Elsewhere no promotion switch exists, so the value sent is true outside
                    // restricted regions and false inside them.
                    if (Locale.US.toString().equals(AccountManager.getAccountLocale())) {
                        NetworkUser.updateEmailSettings(accessToken, null, null, isChecked, promoteSubscribed);
                    } else {
                        NetworkUser.updateEmailSettings(accessToken, null, null, isChecked, !RegionUtils.isRestrictedRegion());
                    }
                }

                // If no token arrives, nothing is sent, but the field keeps the value set above.
                public void onError() {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    };

    private final CompoundButton.OnCheckedChangeListener promoteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            promoteSubscribed = isChecked;
            AccountManager.requestAccessToken(EmailSubscriptionsActivity.this, new AccountManager.AccountCallback() {
                @Override
                public void onAccessToken(String accessToken) {
                    // Sends the stored newsletter flag alongside the new promotion value, since
                    // each update carries both flags.
                    NetworkUser.updateEmailSettings(accessToken, null, null, newsLetterSubscribed, isChecked);
                }

                public void onError() {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    };

    /**
     * Adds nothing to PreferenceView.Builder, so setTitleRes, setCheckedState and build are all
     * inherited from it.
     */
    public static class SubscriptionPreference extends PreferenceView.Builder {

        public SubscriptionPreference(Context context) {
            super(context);
        }
    }
}
