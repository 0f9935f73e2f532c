/*
 * Shows the signed-in user's profile and settings as rows of PreferenceView items, and runs the
 * actions behind them: editing, sharing, copying IDs, clearing caches, switching servers and
 * logging out. onCreate builds the rows, keeps most of them in fields, and wires each one to one
 * of the listener fields. Developer rows exist only when developer mode is on, so their fields
 * otherwise stay null. reloadProfile reads the user info on a background executor and writes
 * values into whichever rows exist; onCreate, onResume and three activity results call it. An
 * avatar change goes picker, crop, reload, and logout goes confirm dialog, goOffline,
 * forceSignOut, closeSignIn, and finally onClose, which finishes with RESULT_OK.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.LocaleAdapter;
import com.torletro.beautycircle.controller.adapter.ShareAdapter;
import com.torletro.beautycircle.model.CountryItem;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.AccountManager.AccountSource;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.utility.ShareOutUtils;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.uma.UMAUniqueID;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.renvivel.utility.ImageFileHelper;
import com.renvivel.utility.LogSender;
import com.pf.common.android.DeveloperMode;
import com.pf.common.android.PackageUtils2;
import com.pf.common.database.CacheDatabase;
import com.pf.common.PfCommon;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.LifecycleChecks;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import w.PreferenceView;
import app.dialogs.AlertDialog;

/**
 * Profile and settings screen. Each row's behaviour lives in a final listener field below, and
 * onCreate only assembles rows and attaches those listeners.
 */
public class UserProfileActivity extends BaseFbActivity {
    ///////////////////////////////////////////////////////////////////////////
    // Inner class
    ///////////////////////////////////////////////////////////////////////////
    public static class PreferenceItemBuilder extends PreferenceView.Builder {
        /**
         * Passes the context to PreferenceView.Builder; no state of its own is added.
         */
        public PreferenceItemBuilder(Context context) {
            super(context);
        }

        /** Builder steps under the names the settings screens use; each returns this builder. */
        public PreferenceItemBuilder title(int titleRes) { setTitleRes(titleRes); return this; }
        /**
         * Despite its name, this sets the title resource, exactly as title does.
         */
        public PreferenceItemBuilder setText(int titleRes) { setTitleRes(titleRes); return this; }
        public PreferenceItemBuilder checked(boolean checked) { setChecked(checked); return this; }
        public PreferenceItemBuilder checkedChangeListener(android.widget.CompoundButton.OnCheckedChangeListener l) { setCheckedChangeListener(l); return this; }
        public PreferenceItemBuilder clickListener(View.OnClickListener l) { setClickListener(l); return this; }
        /**
         * Same effect as clickListener; both store the listener through setClickListener.
         */
        public PreferenceItemBuilder setOnClickListener(View.OnClickListener l) { setClickListener(l); return this; }
        /** A checkable item shows the selected mark when checked. */
        public PreferenceItemBuilder setCheckable(boolean checkable) { setSelectedImage(checkable); return this; }
        /**
         * Same effect as setCheckable: both toggle the selected image.
         */
        public PreferenceItemBuilder selectable(boolean selectable) { setSelectedImage(selectable); return this; }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////
    private ImageView avatarView;
    /**
     * Receives the display name, or the anonymous string when there is none, from reloadProfile.
     */
    private TextView usernameText;

    /**
     * Rows created in onCreate. emailItem exists only for email accounts or when the IsValidEmail
     * extra is true. serverItem, debugUserIdItem and the later developer rows exist only in
     * developer mode. So any of these may stay null, and every write in reloadProfile checks for
     * null first.
     */
    private PreferenceView aboutMeItem;
    private PreferenceView emailItem;
    private PreferenceView countryItem;
    private PreferenceView deleteAccountItem;
    private PreferenceView serverItem;
    private PreferenceView debugUserIdItem;
    private PreferenceView beautyProfileItem;
    private PreferenceView publicUserIdItem;
    private PreferenceView lastModifyItem;
    private PreferenceView avatarUrlItem;
    private PreferenceView coverUrlItem;
    private PreferenceView userTokenItem;
    private PreferenceView userTypeItem;
    private PreferenceView accountSourceItem;
    private PreferenceView cacheItem;
    /**
     * Set on each avatar click and read back when request 48134 returns, to scan and crop the file
     * written there.
     */
    private String photoPath;

    /**
     * A fresh photo path is made on every click, so a later result always refers to the most
     * recent picker launch.
     */
    private final View.OnClickListener pickAvatarListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Prepare a photo path, then let the user pick the avatar source
            photoPath = ImageFileHelper.createPhotoPath(view.getContext());
            // Two request codes go to the picker. In onActivityResult, 48134 reads the image from
            // photoPath, while 48133 takes its Uri from the result intent.
            DialogUtils.showAvatarSourcePicker(UserProfileActivity.this, 48134, 48133, photoPath);
        }
    };

    private final View.OnClickListener bannerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // startEditProfile takes an integer argument: 2 here, 3 from the about-me row, 9 from
            // the user ID row.
            Intents.startEditProfile(UserProfileActivity.this, 2);
        }
    };

    private final View.OnClickListener aboutMeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intents.startEditProfile(UserProfileActivity.this, 3);
        }
    };

    private final View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int title = R.string.bc_share_profile_to_title;
            UserInfo userInfo = AccountManager.getUserInfo();
            ShareOutUtils.ShareInfo shareInfo = ShareOutUtils.ShareInfo.fromUser(userInfo, "profile_click");
            // When the user has no description, the share text falls back to a fixed tutorial
            // string, so the share never goes out without text.
            if (shareInfo.description == null) shareInfo.description = getString(R.string.bc_tutorial_content_1);
            // The callback hides the progress indicator once sharing ends.
            shareInfo.callback = new ShareOutUtils.ShareCallback() {
                @Override
                public void onFinished() {
                    hideProgress();
                }
            };

            ShareOutUtils.share(UserProfileActivity.this, shareInfo, ShareAdapter.ShareListMode.WhiteListWithoutMessage, title, null);
        }
    };

    private final View.OnClickListener inviteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses the website URL from the init data when it has been loaded, and otherwise a
            // fixed default link.
            final String appLinkUrl =
                    (ApiClient.initMisc != null && ApiClient.initMisc.bcWebsiteUrl != null) ?
                            ApiClient.initMisc.bcWebsiteUrl :
                            "https://www.app-home.example/";

            // When the invite dialog cannot be shown on this device, the click does nothing.
            if (AppInviteDialog.canShow()) {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(appLinkUrl)
                        .setPreviewImageUrl("http://cdn.app-home.example/2/82460002/71/b35d3cf1-8392-47f2-8fd4-9900dc0a8521.jpg")
                        .build();
                AppInviteDialog.show(UserProfileActivity.this, content);
            }
        }
    };

    private final View.OnClickListener copyUserIdListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Storing false here means the next onResume reads false and clears the alert mark on
            // the user ID row.
            BeautyCirclePreferences.getInstance().putBoolean("AlertUserID", false);
            if (publicUserIdItem != null) {
                // The row holds either the real unique ID or the choose-hint text that
                // reloadProfile writes when the ID is missing. The comparison below uses that hint
                // to tell the two apart.
                String UniqueId = publicUserIdItem.getValue().toString();
                // Copy the unique ID when possible, otherwise open the screen to choose one
                if (NetworkUser.isReady() && !TextUtils.isEmpty(UniqueId)
                        && !UniqueId.equals(getResources().getString(R.string.bc_user_profile_userid_hint_choose))) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(null, UniqueId);
                        clipboard.setPrimaryClip(clip);
                    }
                    ToastUtils.showResource(R.string.bc_user_profile_userid_copy_hint);
                } else {
                    Intents.startEditProfile(UserProfileActivity.this, 9);
                }
            }
        }
    };

    private final View.OnClickListener beautyProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears the beauty profile alert flag, so onResume stops marking that row.
            BeautyCirclePreferences.getInstance().putBoolean("AlertBeautyProfile", false);
            Intents.startBeautyProfile(UserProfileActivity.this, 0);
        }
    };

    private final View.OnClickListener countryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getApplicationContext(), CountryActivity.class);
            startActivity(intent);
        }
    };

    private final View.OnClickListener deleteAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The delete-account page URL comes from the loaded user data. If the data, the user
            // or the URL is missing, the click does nothing.
            if (ApiClient.userData != null && ApiClient.userData.user != null && !TextUtils.isEmpty(ApiClient.userData.user.deleteUser)) {
                Intents.openWebPage(UserProfileActivity.this, ApiClient.userData.user.deleteUser, Intents.WEB_PAGE_DELETE_ACCOUNT);
            }
        }
    };

    private final View.OnClickListener copyValueListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Attached to the device ID and token rows in the developer region. Copies the row's
            // shown value to the clipboard and shows it in a toast.
            if (view instanceof PreferenceView) {
                String value = ((PreferenceView) view).getValue().toString();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(null, value);
                    clipboard.setPrimaryClip(clip);
                }
                String msg = "Copy DeepLink to Clipboard: " + value;
                ToastUtils.showText(msg);
            }
        }
    };
    private final View.OnClickListener avatarUrlListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the user info off the UI thread, then opens the avatar image from
            // onPostExecute. If the info or the URL is null, nothing opens.
            new AsyncTask<Void, Void, UserInfo>() {
                @Override
                protected UserInfo doInBackground(Void... params) {
                    return AccountManager.getUserInfo();
                }

                @Override
                protected void onPostExecute(UserInfo info) {
                    if (info != null && info.avatarUrl != null) {
                        Intents.openImage(UserProfileActivity.this, info.avatarUrl, "BeautyCircle", "avatar");
                    }
                }
            }.executeOnExecutor(PromisedTask.BACKGROUND_EXECUTOR);
        }
    };

    private final View.OnClickListener coverUrlListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same flow as the avatar row, but for the cover image.
            new AsyncTask<Void, Void, UserInfo>() {
                @Override
                protected UserInfo doInBackground(Void... params) {
                    return AccountManager.getUserInfo();
                }

                @Override
                protected void onPostExecute(UserInfo info) {
                    if (info != null && info.coverUrl != null) {
                        Intents.openImage(UserProfileActivity.this, info.coverUrl, "BeautyCircle", "cover");
                    }
                }
            }.executeOnExecutor(PromisedTask.BACKGROUND_EXECUTOR);
        }
    };

    private final View.OnClickListener termsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The terms URL is a format string filled with the default locale, for example en_US.
            // No case in onActivityResult handles request code 1, so the result makes no change on
            // this screen.
            Intents.openWebPageForResult(UserProfileActivity.this, String.format(getResources().getString(R.string.bc_url_terms_of_service), Locale.getDefault().toString()), 1);
        }
    };

    private final View.OnClickListener privacyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same as the terms row, but with the privacy policy URL format.
            Intents.openWebPageForResult(
                    UserProfileActivity.this,
                    String.format(
                            getResources().getString(R.string.bc_url_privacy_policy),
                            Locale.getDefault().toString()
                    ),
                    1);
        }
    };

    private final View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The negative button, labelled as log out, performs the logout. The positive "no"
            // button only dismisses the dialog.
            new AlertDialog.AndroidStyleBuilder(UserProfileActivity.this)
                    .applyNoTitleStyle()
                    .setNegativeButton(R.string.bc_user_log_out_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Progress stays shown until one of forceSignOut's outcomes hides it.
                            showProgress();
                            goOffline(AccountManager.getBaId(), AccountManager.getUserToken(), AccountManager.getApnsToken(), AccountManager.getPushKey());
                        }
                    })
                    .setPositiveButton(R.string.bc_dialog_button_no, null)
                    .setMessageRes(R.string.bc_user_log_out_title_description)
                    .show();

        }
    };

    private final View.OnClickListener feedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intents.startFeedback(UserProfileActivity.this, EditFeedbackActivity.getDefaultFeedbackConfig(), R.layout.bc_activity_edit_feedback, R.layout.bc_activity_preview_feedback);
        }
    };

    private final View.OnClickListener autoplayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intents.startVideoAutoplaySetting(UserProfileActivity.this);
        }
    };

    private final View.OnClickListener clearCacheListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Deletes the internal and external cache directories. getExternalCacheDir returns
            // null when external storage is not available, and the null check skips it.
            for (File dir : new File[]{PfCommon.getContext().getCacheDir(), PfCommon.getContext().getExternalCacheDir()}) {
                    if (dir != null) {
                        FileUtils2.delete(dir);
                    }
                }
            // Shows the recomputed size right after deletion, then clears every entry in the cache
            // database store.
            cacheItem.setValue(cacheSizeText());
            CacheDatabase.getStore().sweepAll();
        }
    };

    private final View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the store page for the given package name.
            PackageUtils2.openMarket(UserProfileActivity.this, "com.renvivel.beautycircle", "", "");
        }
    };

    private final View.OnClickListener sendLogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogSender.send(getBaseContext());
            LogSender.send(UserProfileActivity.this);
        }
    };

    private final View.OnClickListener changePasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intents.startChangePassword(UserProfileActivity.this);
        }
    };

    private final View.OnClickListener infoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intents.startProfileInfo(UserProfileActivity.this);
        }
    };

    private final View.OnClickListener serverSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the server picker and passes serverChangedCallback to it.
            BcLib.showServerPicker(UserProfileActivity.this, UserProfileActivity.this.serverChangedCallback);
        }
    };

    private final View.OnClickListener emailSubscriptionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intents.startEmailSubscriptions(UserProfileActivity.this);
        }
    };

    /**
     * Builds a listener that starts the given activity with an explicit intent. onCreate uses it
     * for the notification, cloud album and invite rows.
     */
    private View.OnClickListener opens(final Class<? extends Activity> screen) {
        return view -> startActivity(new Intent(this, screen));
    }

    /**
     * Applies the pending server mode. Only when that succeeds does it clear the current account
     * by closing sign-in. Then it hides progress, closes the screen, and shows a toast naming the
     * pending server mode, whether the switch succeeded or failed.
     */
    private final Runnable switchServerRunnable = new Runnable() {
        @Override
        public void run() {
            showProgress();
            BcLib.applyServerMode()
                    .then(new PromisedTask<Boolean, Void, Boolean>() {
                        @Override
                        protected Boolean run(Boolean success) {
                            // get blocks this step until sign-in is closed, so the next step only
                            // sees the result after the account has been cleared.
                            if (success) {
                                try {
                                    // Force close current signIn (Clear current account first).
                                    AccountManager.closeSignIn(false, true, BcLib.getServerMode()).get();
                                } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
                                    e.printStackTrace();
                                }
                            }
                            // Passes the success flag on unchanged, so the callback below can
                            // choose between the success and failure toasts.
                            return success;
                        }
                    })
                    .then(new PromisedTask.PromisedTaskCallback<Boolean>() {

                        @Override
                        protected void onDone(Boolean success) {
                            hideProgress();
                            if (success) {
                                // onClose finishes with RESULT_OK, so the caller learns that the
                                // screen closed after a successful switch.
                                onClose();
                                ToastUtils.showText(String.format(Locale.getDefault(),
                                        getResources().getString(R.string.bc_user_profile_change_webserver_success),
                                        BcLib.getPendingServerMode()));
                            } else {
                                ToastUtils.showText(String.format(Locale.getDefault(),
                                        getResources().getString(R.string.bc_user_profile_change_webserver_fail),
                                        BcLib.getPendingServerMode()));
                            }
                        }
                    });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_user_profile);
        // Inherited flag; this screen sets it to false.
        isMainPage = false;

        setTopBarTitle(R.string.bc_me_edit_profile);

        getTopBar().showBackButton();

        avatarView = (ImageView) findViewById(R.id.profile_avatar);
        // Tapping the avatar starts the picker, crop and reload chain that ends in
        // onActivityResult.
        avatarView.setOnClickListener(pickAvatarListener);

        // Banner area
        findViewById(R.id.profile_banner_inside).setOnClickListener(bannerListener);
        usernameText = (TextView) findViewById(R.id.profile_username_item);


        // Profile detail section
        LinearLayout detailRegion = (LinearLayout) findViewById(R.id.profile_detail_region);

        // Each row is assigned to its field inside the same expression that adds it, so
        // reloadProfile can later fill in its value.
        detailRegion.addView(aboutMeItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_about_me)
                .setClickListener(aboutMeListener).build());

        detailRegion.addView(beautyProfileItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_beauty_profile)
                .setClickListener(beautyProfileListener).build());

        {
            detailRegion.addView(publicUserIdItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_user_id)
                    .setClickListener(copyUserIdListener).build());
        }

        detailRegion.addView(countryItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_country)
                .setClickListener(countryListener).build());

        detailRegion.addView(deleteAccountItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_delete_account)
                .setClickListener(deleteAccountListener).build());

        // General setting section
        boolean isFromBeautyStyle = false;
        // A true IsValidEmail extra shows the email rows even when the account source is not
        // EMAIL.
        Intent intent = getIntent();
        if (intent != null) {
            isFromBeautyStyle = intent.getBooleanExtra("IsValidEmail", false);
        }
        final LinearLayout generalRegion = (LinearLayout) findViewById(R.id.profile_general_region);

        final AccountSource accountSource = AccountManager.getAccountSource();
        // The email row shows the sign-in email for EMAIL accounts and receiveEmail otherwise, as
        // chosen in reloadProfile.
        if (accountSource == AccountSource.EMAIL || isFromBeautyStyle) {
            generalRegion.addView(emailItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_email).build());

            // The subscriptions row is left out when PackageUtils2 reports a restricted package.
            if (!PackageUtils2.isRestricted()) {
                generalRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_email_subscriptions)
                        .setClickListener(emailSubscriptionsListener).build());
            }
        }

        // Only EMAIL accounts get the change-password row.
        if (accountSource == AccountSource.EMAIL) {
            generalRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_change_password)
                    .setClickListener(changePasswordListener).build());
        }

        // The cache row's size text is filled by reloadProfile, and again after each clear.
        generalRegion.addView(cacheItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_clear_cache).setClickListener(clearCacheListener).build());
        // The account's other setting screens: notifications, the cloud album's backup, inviting friends.
        generalRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_edit_notify_title).setClickListener(opens(EditNotificationActivity.class)).build());
        generalRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_setting_cloud_album_title).setClickListener(opens(CloudAlbumSettingActivity.class)).build());
        generalRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_invite_title).setClickListener(opens(InviteFriendsActivity.class)).build());

        // Everything below is built only in developer mode. The region's header and container are
        // made visible first, since both are hidden otherwise.
        if (DeveloperMode.isEnabled()) {
            final LinearLayout developerRegion = (LinearLayout) findViewById(R.id.profile_developer_region);
            findViewById(R.id.profile_developer).setVisibility(View.VISIBLE);

            developerRegion.setVisibility(View.VISIBLE);
            developerRegion.addView(serverItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_server)
                    .setClickListener(serverSwitchListener).build());

            // The device ID and APNS token are set once here, not refreshed by reloadProfile.
            // Tapping either copies it through copyValueListener.
            developerRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_deviceid)
                    .setValue(UMAUniqueID.getUniqueId(PfCommon.getContext()))
                    .setClickListener(copyValueListener).build());

            developerRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_apnstoken)
                    .setValue(AccountManager.getApnsToken())
                    .setClickListener(copyValueListener).build());

            // The rows from here to the cover URL row have no value yet; reloadProfile fills them
            // in, writing the text null where the data is missing.
            developerRegion.addView(debugUserIdItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_userid)
                    .build());

            developerRegion.addView(userTokenItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_usertoken)
                    .build());

            developerRegion.addView(userTypeItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_usertype)
                    .build());

            developerRegion.addView(accountSourceItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_accountsource)
                    .build());

            developerRegion.addView(lastModifyItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_lastmodify)
                    .build());

            developerRegion.addView(avatarUrlItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_avatarurl)
                    .setClickListener(avatarUrlListener).build());

            developerRegion.addView(coverUrlItem = new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_coverurl)
                    .setClickListener(coverUrlListener).build());

            developerRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_send_latest_log)
                    .setClickListener(sendLogListener).build());

            developerRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_feedback)
                    .setClickListener(feedbackListener).build());

            developerRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_setting_video_autoplay)
                    .setClickListener(autoplayListener).build());

            developerRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_terms).setClickListener(termsListener).build());

            developerRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_privacy).setClickListener(privacyListener).build());

            // The version name is fixed at build time of the rows and is not refreshed.
            developerRegion.addView(new PreferenceItemBuilder(this).setTitleRes(R.string.bc_user_profile_current_version)
                    .setValue(BcLib.getVersionName()).build());


        }
        ((Button) findViewById(R.id.bc_log_out_btn)).setOnClickListener(logoutListener);

        initFacebook(savedInstanceState, true);
        // First fill of the rows. onResume also calls reloadProfile, so a fresh start loads the
        // profile twice.
        reloadProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the values on every return to the screen, for example after the country, edit or
        // beauty profile screens close.
        reloadProfile();
        final UserInfo info = AccountManager.getUserInfo();
        {
            // Update alert icons.
            BeautyCirclePreferences prefs = BeautyCirclePreferences.getInstance();
            // The flag defaults to true. While it is true, it is recomputed from profile
            // completeness and stored; once it is stored as false, it is never recomputed.
            // Example: on first run the phone is missing, so the flag stays true and the row shows
            // the alert. After all eight fields are filled it becomes false, and emptying a field
            // later does not bring the alert back.
            boolean isProfileAlertOnce = prefs.getBoolean("AlertBeautyProfile", true);
            if (isProfileAlertOnce) {
                isProfileAlertOnce = !isProfileComplete(info);
                prefs.putBoolean("AlertBeautyProfile", isProfileAlertOnce);
            }
            if (null != beautyProfileItem) {
                beautyProfileItem.setAlert(isProfileAlertOnce);
            }

            // Same one-way rule for the user ID. It is recomputed only while the flag is true and
            // info is loaded; with null info, the stored value is used as is.
            boolean isUserIdAlertOnce = prefs.getBoolean("AlertUserID", true);
            if (isUserIdAlertOnce && info != null) {
                isUserIdAlertOnce = (info.uniqueId == null || info.uniqueId.isEmpty());
                prefs.putBoolean("AlertUserID", isUserIdAlertOnce);
            }
            if (null != publicUserIdItem) {
                publicUserIdItem.setAlert(isUserIdAlertOnce);
            }
        }
    }

    /**
     * Complete means info is present and all eight fields are non-empty. A null info, or any null
     * or empty field, makes it false.
     */
    private boolean isProfileComplete(UserInfo info) {
        return info != null && !TextUtils.isEmpty(info.name) && !TextUtils.isEmpty(info.phone) &&
                !TextUtils.isEmpty(info.gender) && !TextUtils.isEmpty(info.birthDay) &&
                !TextUtils.isEmpty(info.email) &&
                !TextUtils.isEmpty(info.address) &&
                !TextUtils.isEmpty(info.moreInfo) &&
                !TextUtils.isEmpty(info.attribute);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes picker, crop and other results back into this screen. Any other request code,
        // such as 1 from the terms and privacy rows, is ignored.
        switch (requestCode) {
            // Gallery-style result. The picked Uri comes in the result intent. If getData is null,
            // crop still starts, with an empty list.
            case 48133:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        ArrayList<Uri> uris = new ArrayList<>();
                        Uri uri = data.getData();
                        if (uri != null) {
                            uris.add(uri);
                        }
                        Intents.startCropImage(UserProfileActivity.this, uris, CropImageActivity.CropSettings.Avatar, 48135);
                    }
                }
                break;

            // Result read from photoPath. scanFile registers the new file with the media store
            // before it is handed to crop as a file Uri.
            case 48134:
                if (resultCode == Activity.RESULT_OK) {
                    if (photoPath != null) {
                        MediaScannerConnection.scanFile(UserProfileActivity.this,
                                new String[]{photoPath}, null, null);
                        ArrayList<Uri> uris = new ArrayList<>();
                        Uri uri = Uri.fromFile(new File(photoPath));
                        if (uri != null) {
                            uris.add(uri);
                        }
                        Intents.startCropImage(UserProfileActivity.this, uris, CropImageActivity.CropSettings.Avatar, 48135);
                    }
                }
                break;

            // After a crop, RESULT_OK reloads the profile. Result 48258 is passed up to this
            // screen's caller by finishing with the same code.
            case 48135:
                if (resultCode == Activity.RESULT_OK) {
                    reloadProfile();
                } else if (resultCode == 48258) {
                    finishWithResult(48258);
                }
                break;

            // Same handling as the crop result: reload on RESULT_OK, and pass 48258 up.
            case 48129:
                if (resultCode == Activity.RESULT_OK) {
                    reloadProfile();
                } else if (resultCode == 48258) {
                    finishWithResult(48258);
                }
                break;

            // This request reloads on result 48256 rather than RESULT_OK; 48258 is passed up the
            // same way.
            case 48141:
                if (resultCode == 48256) {
                    reloadProfile();
                } else if (resultCode == 48258) {
                    finishWithResult(48258);
                }
                break;
        }
    }

    @Override
    protected boolean onClose() {
        finishWithResult(Activity.RESULT_OK);
        return true;
    }

    /**
     * Loads the user info on the background executor and writes it into the rows on the UI thread.
     * It also sets info.email to the AccountManager email on the object that getUserInfo returned,
     * before handing it on.
     */
    private void reloadProfile() {
        new AsyncTask<Void, Void, UserInfo>() {
            @Override
            protected UserInfo doInBackground(Void... params) {
                UserInfo info = AccountManager.getUserInfo();
                if (info != null) {
                    info.email = AccountManager.getEmail();
                }
                return info;
            }

            @Override
            protected void onPostExecute(UserInfo info) {
                // The task may finish after the activity is gone, so it stops there instead of
                // touching views of a dead screen.
                if (!LifecycleChecks.forActivity(UserProfileActivity.this).isAlive()) {
                    return;
                }

                // Display text defaults to the anonymous name or an empty string, while the
                // developer values default to the literal text null.
                Uri avatarUrl = info != null ? info.avatarUrl : null;
                String name = info != null && info.displayName != null ? info.displayName : getResources().getString(R.string.bc_me_anonymous);
                String aboutMe = info != null && info.description != null ? info.description : "";
                String email = info != null && info.email != null ? info.email : "";
                String receiveEmail = info != null && info.receiveEmail != null ? info.receiveEmail : "";
                String country = info != null && info.region != null ? info.region : "";
                // LocaleAdapter resolves the region code to a country item. With an empty region
                // and no match, the row shows the other-country string. A non-empty region that
                // gives no display name leaves the row blank.
                CountryItem selectedCountry = new LocaleAdapter(UserProfileActivity.this, country).getSelectedLocale();
                String countryValue = selectedCountry != null ? selectedCountry.getDisplayName() : "";
                countryValue = country.isEmpty() && countryValue.isEmpty() ? getResources().getString(R.string.bc_user_profile_other_country) : countryValue;

                String debugUserId = info != null ? String.valueOf(info.id) : "null";
                String userToken = AccountManager.getUserToken();
                userToken = userToken != null ? userToken : "null";
                String userType = info != null && info.userType != null ? info.userType : "null";
                // When there is no unique ID, the row shows the choose hint; copyUserIdListener
                // recognises that hint and opens the editor instead of copying.
                String userUniqueId = info != null && info.uniqueId != null ? info.uniqueId :
                        getResources().getString(R.string.bc_user_profile_userid_hint_choose);
                // lastModified is shown through DateUtils.formatLegacy, or as the text null when
                // absent.
                String lastModify = info != null && info.lastModified != null ? DateUtils.formatLegacy(info.lastModified) : "null";
                String avatarUrl2 = info != null && info.avatarUrl != null ? info.avatarUrl.toString() : "null";
                String coverUrl = info != null && info.coverUrl != null ? info.coverUrl.toString() : "null";
                AccountSource accountSource = AccountManager.getAccountSource();

                if (avatarView != null) {
                    avatarView.setImageURI(avatarUrl);
                }
                if (usernameText != null) {
                    usernameText.setText(name);
                }
                if (aboutMeItem != null) {
                    aboutMeItem.setValue(aboutMe);
                }
                if (publicUserIdItem != null) {
                    publicUserIdItem.setValue(userUniqueId);
                }
                if (emailItem != null) {
                    // Must match onCreate's rule for showing the row: the sign-in email for EMAIL
                    // accounts, and the receive-email address for any other source.
                    if (accountSource == AccountSource.EMAIL) {
                        emailItem.setValue(email);
                    } else {
                        emailItem.setValue(receiveEmail);
                    }
                }
                if (countryItem != null) {
                    countryItem.setValue(countryValue);
                }

                if (serverItem != null) {
                    serverItem.setValue(BcLib.getServerMode());
                }
                if (debugUserIdItem != null) {
                    debugUserIdItem.setValue(debugUserId);
                }

                if (userTokenItem != null) {
                    userTokenItem.setValue(userToken);
                }

                if (userTypeItem != null) {
                    userTypeItem.setValue(userType);
                }

                // The account source is written only when known, so a null source leaves the row's
                // previous value.
                if (accountSourceItem != null && accountSource != null) {
                    accountSourceItem.setValue(accountSource.toString());
                }
                if (lastModifyItem != null) {
                    lastModifyItem.setValue(lastModify);
                }

                if (avatarUrlItem != null) {
                    avatarUrlItem.setValue(avatarUrl2);
                }

                if (coverUrlItem != null) {
                    coverUrlItem.setValue(coverUrl);
                }

                // The cache size is recomputed on every reload, so the row stays current after
                // leaving and returning to the screen.
                if (cacheItem != null) {
                    cacheItem.setValue(cacheSizeText());
                }
            }
        }.executeOnExecutor(PromisedTask.BACKGROUND_EXECUTOR);
    }

    /**
     * Adds up the internal and external cache directory sizes in bytes and divides by 1048576, the
     * number of bytes in a binary megabyte. It formats two decimals with English rules, so the
     * decimal mark is always a dot. Example: 1,572,864 bytes gives 1.50MB.
     */
    private String cacheSizeText() {
        File internalFolder = PfCommon.getContext().getCacheDir();
        File externalFolder = PfCommon.getContext().getExternalCacheDir();
        Long size = 0L;
        size += FileUtils2.getSize(internalFolder);
        size += FileUtils2.getSize(externalFolder);
        return String.format(Locale.ENGLISH, "%.2fMB", size / 1048576d);
    }

    /**
     * Sets the result with an empty intent, then calls super.onClose, not onClose. This class's
     * onClose calls back into this method, so calling it here would recurse without end.
     */
    private void finishWithResult(int res) {
        setResult(res, new Intent());
        super.onClose();
    }

    /**
     * Clears any pending sign-in, then signs out with the current token. On success and on error
     * it closes sign-in locally, then hides progress and closes the screen. On cancellation it
     * skips closing sign-in and only hides progress and closes.
     */
    private void forceSignOut() {
        NetworkUser.setPendingSignIn(false);
        NetworkUser.signOut(AccountManager.getUserToken()).then(new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void v) {
                try {
                    // Force close current signIn
                    AccountManager.closeSignIn(true, false, BcLib.getServerMode()).get();
                } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
                    e.printStackTrace();
                }
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted through runOnUiThread, so the screen finishes on the UI thread
                        // whatever thread this step runs on.
                        onClose();
                    }
                });
                return null;
            }

            @Override
            protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                // The error is logged, but the local sign-in is still closed, so logout completes
                // even when the server call fails.
                Log.e("Force signOut, error: ", errorCode);
                try {
                    // Force close current signIn
                    AccountManager.closeSignIn(true, false, BcLib.getServerMode()).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onClose();
                    }
                });
            }

            @Override
            protected void onCancelled() {
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onClose();
                    }
                });
            }
        });
    }

    /**
     * Reports this device as offline, and then signs out whether that call succeeds or fails. baId
     * is used only in the log lines, where a null value prints as null.
     */
    private void goOffline(final Long baId, String uid, String token, String pushKey) {
        DoNetworkBA.offline(uid, token, pushKey)
                .then(new PromisedTask.ResultCallback<Void>() {
                    @Override
                    protected void onDone(Void result) {
                        // Force close current signIn when go offline.
                        forceSignOut();

                        DoNetworkManager.getLogger().info("UserProfileActivity", "BA " + String.valueOf(baId) + " go offline successful");
                        Log.debug("UserProfileActivity", "BA " + String.valueOf(baId) + " go offline successful");
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {

                        // Force close current signIn when go offline.
                        forceSignOut();

                        DoNetworkManager.getLogger().error("UserProfileActivity", "[onError] BA go offline:" + error);
                        // With a null error, the message ends after the colon, with no code or
                        // text.
                        String msg = "BA go offline:" + ((error != null) ? (error.errorCode + " " + error.message) : "");
                        Log.debug("UserProfileActivity", msg);
                    }
                });
    }
}
