/*
 * A FrameLayout that inflates one of four register-promotion layouts, chosen by a styled attribute
 * at construction, and then wires up its sign-in buttons, promotion banners, terms text and avatar
 * once init or show supplies the host Activity. The click handlers read the stored Activity when
 * they fire and pass it to sign-in, account-token, dialog and web-link calls. Each sign-in button
 * reports an action code to the optional listener, marks the first-time flow done, opens the
 * sign-in screen with profileMode and eventName, and logs a usage event. loadCampaign runs only in
 * modes 1 and 2. It fetches a campaign group asynchronously and, when a usable campaign arrives,
 * points the makeup promotion button at its link and sets campaignReady.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.MkdWebPromoteEvent;
import com.torletro.beautycircle.controller.clflurry.Register;
import com.torletro.beautycircle.controller.clflurry.RegisterJoinUsage;
import com.torletro.beautycircle.model.Campaign;
import com.torletro.beautycircle.model.CampaignGroup;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.utility.FeatureStubs;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.util.Locale;

import w.PfImageView;

public class PromoteRegisterView extends FrameLayout {
    /**
     * Called before sign-in starts with 2 for Facebook, WeChat and Weibo, 0 for email, 1 for
     * log-in-here, and -1 for the more-options dialog.
     */
    public interface OnPromoteActionListener {
        void onPromoteAction(int action);
    }

    /**
     * Stored by init and null until then, so a handler that fires before init passes null onward.
     */
    Activity activity;

    OnPromoteActionListener listener;
    /**
     * Set only inside loadCampaign's callback and never cleared, so hasCampaign stays true once
     * any usable campaign has been found.
     */
    boolean campaignReady;
    /**
     * Read once in the constructor; it picks the inflated layout and decides whether loadCampaign
     * does anything.
     */
    private int promoteMode;
    /**
     * Forwarded unchanged to every Intents.openSignIn call, so setProfileMode and setEventName
     * must run before the user taps a button.
     */
    private int profileMode = 0;
    private String eventName = "";

    public PromoteRegisterView(Context context) {
        this(context, null, 0);
    }

    public PromoteRegisterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors delegate here, and inflation happens now, so child views can be
     * looked up before init is called.
     */
    public PromoteRegisterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public void setProfileMode(int profileMode) {
        this.profileMode = profileMode;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public boolean hasCampaign() {
        return campaignReady;
    }

    /**
     * On a BeautyCircle build all three banners are hidden whatever the arguments say. Each view
     * is skipped when the current mode's layout lacks it.
     */
    public void setPromoteVisibility(boolean cloudVisible, boolean giftVisible, boolean mkdVisible) {
        View vCloud = findViewById(R.id.bc_register_promote_cloud);
        View vGift = findViewById(R.id.bc_register_promote_gift);
        View vMkd = findViewById(R.id.bc_register_promote_mkd);

        if (PackageUtils2.isBeautyCircleBuild()) {
            mkdVisible = false;
            giftVisible = false;
            cloudVisible = false;
        }

        if (vCloud != null) {
            vCloud.setVisibility(cloudVisible ? View.VISIBLE : View.GONE);
        }
        if (vGift != null) {
            vGift.setVisibility(giftVisible ? View.VISIBLE : View.GONE);
        }
        if (vMkd != null) {
            vMkd.setVisibility(mkdVisible ? View.VISIBLE : View.GONE);
        }
    }


    public void setListener(OnPromoteActionListener listener) {
        this.listener = listener;
    }

    public void setTitle(int resId) {
        // A resource id of 0 becomes a null title, which hides the title view.
        setTitle(resId == 0 ? null : ResourceUtils.getString(resId));
    }

    /**
     * A null title keeps the previous text but hides the view, while an empty string also hides
     * it. The long-click listener is attached again on every call.
     */
    public void setTitle(String title) {
        final TextView tv = (TextView)findViewById(R.id.bc_register_title);
        if (tv != null) {
            if (title != null)
                tv.setText(Html.fromHtml(title));
            tv.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
            tv.setOnLongClickListener(titleLongClickListener);
        }
    }
    // Three long clicks on the title open the server picker
    protected OnLongClickListener titleLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // clickCount is static, so long clicks on any PromoteRegisterView add to the same
            // count.
            clickCount ++;
            if (clickCount >= 3) {
                clickCount = 0;
                // The count resets on the third long click even when the host is not a
                // BaseActivity, in which case no picker opens. Returning false leaves the long
                // click unconsumed.
                if (activity instanceof BaseActivity) {
                    BcLib.showServerPicker(activity, ((BaseActivity)activity).serverPickerListener);
                }
            }
            return false;
        }
    };
    /**
     * Shared by every instance and reset only on reaching 3. For example, two long clicks on one
     * view and one on another open the picker.
     */
    static int clickCount = 0;

    public void setSubtitle(String subtitle) {
        final TextView tv = (TextView)findViewById(R.id.bc_register_desc);
        if (tv != null) {
            if (subtitle != null)
                tv.setText(Html.fromHtml(subtitle));
            // Unlike setTitle, an empty subtitle leaves the view visible.
            tv.setVisibility(subtitle == null ? GONE : VISIBLE);
        }
    }

    /**
     * Records which view opened registration in Register.popupName, and logs register_now usage
     * only for the button. It then requests an account token. Success does nothing here, and
     * failure or cancel shows only a debug toast.
     */
    private final View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bc_virtual_login_panel) {
                Register.popupName = "me_header";
            } else if (v.getId() == R.id.register_now_btn) {
                Register.popupName = "me_register_now";
                new RegisterJoinUsage("register_now");
            }
            AccountManager.requestAccountToken(activity, "", new AccountManager.AccountCallback() {
                @Override
                public void onTokenReceived(final String s) {
                }

                @Override
                public void onFail() {
                    ToastUtils.showDebugText("Get AccountToken Fail");
                }

                @Override
                public void onCancel() {
                    ToastUtils.showDebugText("Get AccountToken Cancel");
                }
            });
        }
    };

    private void bindLoginPanelClicks() {
        View vUserPanel = findViewById(R.id.bc_virtual_login_panel);
        View vRegisterBtn = findViewById(R.id.register_now_btn);
        // Both views must be present, or neither gets the listener.
        if (vUserPanel != null && vRegisterBtn != null) {
            vUserPanel.setOnClickListener(accountClickListener);
            vRegisterBtn.setOnClickListener(accountClickListener);
        }
    }

    private final View.OnClickListener facebookLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (listener != null)
                listener.onPromoteAction(2);
            BcLib.markFirstTimeDone();
            // In each sign-in handler the second openSignIn argument equals the action code
            // reported to the listener.
            Intents.openSignIn(activity, 2, 1, profileMode, eventName, false);
            new RegisterJoinUsage("facebook");
        }
    };

    private final View.OnClickListener wechatLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (listener != null)
                listener.onPromoteAction(2);
            BcLib.markFirstTimeDone();
            Intents.openSignIn(activity, 2, 5, profileMode, eventName, false);
            new RegisterJoinUsage("wechat");
        }
    };

    private final View.OnClickListener weiboLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (listener != null)
                listener.onPromoteAction(2);
            BcLib.markFirstTimeDone();
            Intents.openSignIn(activity, 2, 2, profileMode, eventName, false);
            new RegisterJoinUsage("weibo");
        }
    };

    private final View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (listener != null)
                listener.onPromoteAction(0);
            BcLib.markFirstTimeDone();
            Intents.openSignIn(activity, 0, 0, profileMode, eventName, false);
            new RegisterJoinUsage("email");
        }
    };

    private final View.OnClickListener loginHereListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (listener != null)
                listener.onPromoteAction(1);
            BcLib.markFirstTimeDone();
            Intents.openSignIn(activity, 1, 0, profileMode, eventName, false);
            new RegisterJoinUsage("log_in_here");
        }
    };

    private final View.OnClickListener moreLoginOptionsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Unlike the sign-in handlers, this one neither marks first-time done nor logs usage.
            // It only opens the dialog.
            if (listener != null)
                listener.onPromoteAction(-1);
            DialogUtils.showMoreLoginOptions(activity);
        }
    };

    private void bindLoginButtons() {
        View vEmailLogin = findViewById(R.id.bc_email_login);
        View vFacebookLogin = findViewById(R.id.bc_fb_login);
        View vFacebookMore = findViewById(R.id.bc_fb_more);
        View vLoginHere = findViewById(R.id.bc_have_an_account);
        View vWechatLogin = findViewById(R.id.bc_wechat_login);
        View vWechatMore = findViewById(R.id.bc_wechat_more);
        View vWeiboLogin = findViewById(R.id.bc_weibo_login);
        View vWeiboMore = findViewById(R.id.bc_weibo_more);

        if (vEmailLogin != null) {
            vEmailLogin.setOnClickListener(emailLoginListener);
        }

        // A social login button is bound only when its matching more-options button also exists.
        // All three more-options buttons share one listener.
        if (vWeiboLogin != null && vWeiboMore != null) {
            vWeiboLogin.setOnClickListener(weiboLoginListener);
            vWeiboMore.setOnClickListener(moreLoginOptionsListener);
        }

        if (vWechatLogin != null && vWechatMore != null) {
            vWechatLogin.setOnClickListener(wechatLoginListener);
            vWechatMore.setOnClickListener(moreLoginOptionsListener);
        }

        if (vFacebookLogin != null && vFacebookMore != null) {
            vFacebookLogin.setOnClickListener(facebookLoginListener);
            vFacebookMore.setOnClickListener(moreLoginOptionsListener);
        }

        if (vLoginHere != null) {
            vLoginHere.setOnClickListener(loginHereListener);
        }

        // Hide unsupported panels
        View vFacebookPanel = findViewById(R.id.bc_fb_login_panel);
        View vWeiboPanel = findViewById(R.id.bc_weibo_login_panel);
        View vWechatPanel = findViewById(R.id.bc_wechat_login_panel);

        // With WeChat login, Facebook and Weibo are hidden. Otherwise Weibo and WeChat are hidden,
        // so the Weibo panel is hidden in both branches. Each pair is hidden only when both of its
        // panels are found.
        if (AccountManager.useWeChatLogin()) {
            if (vFacebookPanel != null && vWeiboPanel != null) {
                vFacebookPanel.setVisibility(View.GONE);
                vWeiboPanel.setVisibility(View.GONE);
            }
        } else {
            if (vWeiboPanel != null && vWechatPanel != null) {
                vWeiboPanel.setVisibility(View.GONE);
                vWechatPanel.setVisibility(View.GONE);
            }
        }
    }

    private void bindDescription() {
        // Each URL template is filled with the default locale's toString value, for example en_US.
        // Both URLs are then placed into the sign-up sentence, which is rendered as HTML.
        String regDesc = String.format(Locale.getDefault(), ResourceUtils.getString(R.string.bc_register_desc_sign_up),
                String.format(ResourceUtils.getString(R.string.bc_url_terms_of_service), Locale.getDefault().toString()),
                String.format(ResourceUtils.getString(R.string.bc_url_privacy_policy), Locale.getDefault().toString()));

        PostContentTextView tvDesc = (PostContentTextView)findViewById(R.id.register_description_text);
        if (tvDesc != null)
            tvDesc.setText(Html.fromHtml(regDesc));
    }

    /**
     * Same as init with the badge-tab title layout hidden.
     */
    public void show(Activity activity, String title, String subTitle) {
        init(activity, title, subTitle, false);
    }

    public void init(Activity activity, String title, String subTitle, boolean isBadgeTabRegister) {
        this.activity = activity;

        setTitle(title);
        setSubtitle(subTitle);
        // The gift banner depends on point-system support, while cloud and makeup are requested
        // visible; setPromoteVisibility may still override all three.
        setPromoteVisibility(true, FeatureStubs.isPointSystemSupported(), true);
        bindLoginPanelClicks();
        bindLoginButtons();
        bindDescription();

        // HTML resources
        TextView vSubtitle = (TextView)findViewById(R.id.bc_register_promote_mkd_subtitle);
        if (vSubtitle != null) {
            vSubtitle.setText(Html.fromHtml(ResourceUtils.getString(R.string.bc_promote_register_mkd_subtitle)));
        }

        View vTitleLayout = findViewById(R.id.bc_title_layout);
        if (vTitleLayout != null) {
            // The title layout is shown only for badge-tab registration.
            vTitleLayout.setVisibility(isBadgeTabRegister ? VISIBLE : GONE);
        }
        refreshAvatar();
    }

    /**
     * Shows the stored first-avatar image and hides the change button, or falls back to the
     * default mugshot and shows the button. It does nothing when the layout lacks either view.
     */
    public void refreshAvatar() {
        PfImageView vAvatar = (PfImageView)findViewById(R.id.virtual_me_avatar);
        View vChange = findViewById(R.id.virtual_me_change_avatar_btn);
        String avatarPath = BeautyCirclePreferences.getInstance().getString("PREF_KEY_FIRST_AVATAR_IMAGE_PATH", "");
        if (vAvatar == null || vChange == null) {
            return;
        }

        if (!TextUtils.isEmpty(avatarPath)) {
            AccountManager.loadAvatar(vAvatar, avatarPath);
            vChange.setVisibility(GONE);
        } else {
            vAvatar.setImageResource(R.drawable.bc_avatar_mugshot);
            vChange.setVisibility(VISIBLE);
        }
    }

    public void loadCampaign() {
        // Modes 0 and 3, and any unknown mode, skip the request entirely, so campaignReady stays
        // false.
        if(promoteMode == 1
                || promoteMode == 2){
            CampaignGroup.getGroupByName("LoginMKDpromote_v2").then(new PromisedTask.PromisedTaskCallback() {
                public void showCampaignGroup(CampaignGroup result) {
                    if (result != null) {
                        for (final Campaign camp : result.campaigns) {
                            // The first campaign with a cover URL in either size and a non-null
                            // link wins, and the break stops the scan. Null entries are skipped.
                            if (camp != null && (camp.coverURL_1080 != null || camp.coverURL_720 != null) && camp.link != null) {
                                final Uri link = camp.link;
                                View mkdBtn = findViewById(R.id.bc_register_promote_mkd);
                                if (mkdBtn != null) {
                                    mkdBtn.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new MkdWebPromoteEvent("show");
                                            new RegisterJoinUsage("mkd");
                                            Intents.openWebLink(activity, link.toString(), 3);
                                        }
                                    });
                                }
                                // Set even when the current layout has no makeup button to bind.
                                campaignReady = true;
                                break;
                            }
                        }
                    }
                }
                @Override
                public void onDone(Object result) {
                    // The promise result is cast without a check before the null test inside
                    // showCampaignGroup.
                    showCampaignGroup((CampaignGroup) result);
                }

                @Override
                public void onError(int error) {
                }
            });
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // The mode attribute defaults to 0. The TypedArray is recycled before inflation
            // because only the integer is needed.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PromoteRegisterView, defStyle, 0);
            promoteMode = a.getInteger(R.styleable.PromoteRegisterView_bc_promote_view_mode,
                    0);
            a.recycle();
            // Unknown modes inflate the default layout but keep their value in promoteMode. If the
            // inflater is null, nothing is inflated and promoteMode stays 0.
            switch (promoteMode)
            {
                case 0:
                    inflater.inflate(R.layout.bc_view_promote_register, this, true);
                    break;
                case 1:
                    inflater.inflate(R.layout.bc_view_promote_register_mode_page_notification, this, true);
                    break;
                case 2:
                    inflater.inflate(R.layout.bc_view_promote_register_mode_page_me, this, true);
                    break;
                case 3:
                    inflater.inflate(R.layout.bc_view_promote_register_mode_skin_care, this, true);
                    break;
                default:
                    inflater.inflate(R.layout.bc_view_promote_register, this, true);
                    break;
            }
        }
    }
}
