/*
 * Shows a sharing dialog for one photo or video: a row of fixed app buttons managed by a
 * ShareHelper, and a scrolling list of apps returned by ShareHelper.queryShareApps. Taps on
 * buttons and on list entries both end up in ShareHelper's per-app share calls. WeChat and WeChat
 * Moments get special handling: any type that is not an image is uploaded first, and its web link
 * is shared. The dialog is built through ShareDialogBuilder, whose text value serves as the MIME
 * type throughout. The host activity must implement ClickThrottle.ThrottleOwner and, for non-image
 * WeChat shares, BusyIndicatorHost, because both are cast without checks.
 */
package com.renvivel.ycf.funcam;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.dialogs.BaseDialog;

import com.renvivel.ycf.BusyIndicatorHost;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.CrossType;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.funcam.ShareHelper.ShareData;
import com.renvivel.ycf.funcam.ShareHelper.ShareTarget;
import com.renvivel.ycf.funcam.ShareHelper.ShareTargetListener;
import com.renvivel.ycf.kernelctrl.ShareActionProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter;
import com.pf.common.android.ActivityLifecycleWatcher;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.ClickThrottle;

import java.util.List;
import java.util.Locale;

public final class ShareDialog2 extends BaseDialog {
    private final ShareActionProvider shareProvider;
    private final String mimeType;
    private final ShareData shareData;
    private final boolean dismissOnShare;

    private final RecyclerView recyclerView;
    private final ShareHelper shareHelper;
    /**
     * Set by onShareButtonClicked and read by isShared. It is never reset, so once any button
     * share runs it stays true for the dialog's life.
     */
    private boolean shareDone;

    private ShareDialog2(ShareDialogBuilder b) {
        super(b.activity, R.layout.dialog_fun_cam_share);
        this.shareProvider = b.shareProvider;
        // The builder's text value carries the MIME type; ShareHelper.newDialogBuilder passes its
        // own MIME type through setText.
        this.mimeType = b.text;
        this.shareData = b.data;
        this.dismissOnShare = b.dismissOnShare;

        this.recyclerView = (RecyclerView) findViewById(R.id.shareRecyclerView);
        // Built in the constructor, so ShareHelper wires and shows its target buttons before
        // onCreate runs. setupAppList later relies on this field being set.
        this.shareHelper = createShareHelper();
    }

    private ShareHelper createShareHelper() {
        // Shows at most four primary targets and routes every selected button to
        // onShareButtonClicked with the target's view id and package. Packages listed in
        // YMK_TARGETS never get a button.
        return ShareHelper.builder(getActivity(), findViewById(R.id.shareAppContainer), shareProvider)
                .setMaxCount(4)
                .setListener(new ShareTargetListener() {
                    @Override
                    public void onTargetSelected(ShareTarget v) {
                        onShareButtonClicked(v.viewId, v.packageName);
                    }
                }).setMimeType(mimeType)
                .setTargets(getShareTargets(mimeType))
                .setSkipTargets(ShareHelper.YMK_TARGETS)
                .build();
    }

    private static List<ShareTarget> getShareTargets(String mimeType) {
        return isVideoMime(mimeType) ? getVideoTargets() : getImageTargets();
    }

    private static boolean isVideoMime(String mimeType) {
        return "video/mp4".equals(mimeType);
    }

    private static List<ShareTarget> getVideoTargets() {
        return ShareHelper.isChinaRegion() ? ShareHelper.VIDEO_CHINA_TARGETS : ShareHelper.VIDEO_DEFAULT_TARGETS;
    }

    private static List<ShareTarget> getImageTargets() {
        return ShareHelper.isChinaRegion() ? ShareHelper.CHINA_TARGETS : ShareHelper.DEFAULT_TARGETS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Rebuilds the app list each time the activity resumes, so apps installed or removed in
        // the meantime are reflected. ShareHelper keeps its own watcher for the buttons.
        new ActivityLifecycleWatcher(getActivity()) {
            @Override
            protected void onResumed() {
                setupAppList();
            }
        };
    }

    private void initViews() {
        this.setupBackButton();
        this.setupShareButtons();
        this.setupAppList();
    }

    private void setupBackButton() {
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setupShareButtons() {
        // Throws ClassCastException if the host activity does not implement
        // ClickThrottle.ThrottleOwner.
        ClickThrottle throttle = ((ClickThrottle.ThrottleOwner) getActivity()).getThrottle();
        // These two buttons are wired directly with an empty package name; their cases in
        // onShareButtonClicked never read it.
        for (final int viewId : new int[]{R.id.facebookButton, R.id.makeupButton}) {
            findViewById(viewId).setOnClickListener(throttle.throttle(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareButtonClicked(viewId, "");
                }
            }));
        }
    }

    private void setupAppList() {
        // Creates a fresh adapter on every call and replaces the previous one, so the list always
        // matches the current query.
        final ShareAppAdapter adapter = new ShareAppAdapter(getActivity(), shareHelper.queryShareApps());
        adapter.setClickActionForAll(new SelectableAdapter.ItemAction() {
            @Override
            public boolean perform(SelectableAdapter.SelectableViewHolder holder) {
                ShareAppAdapter.AppItem appItem = adapter.getItem(holder.getPosition());
                // WeChat entries are diverted to the same upload-aware paths as the WeChat
                // buttons; any other entry is sent straight to the tapped activity. These taps
                // bypass onShareButtonClicked, so shareDone and dismissOnShare are not applied.
                if (!handleSpecialShare(appItem)) {
                    shareHelper.shareToResolvedApp(shareData, appItem.info);
                }
                return true;
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private boolean handleSpecialShare(ShareAppAdapter.AppItem appItem) {
        // The package is lowercased with a fixed locale so matching does not vary with the device
        // language, while the class name is compared exactly. A WeChat entry whose class is
        // neither the chat nor the timeline activity returns false and is shared as an ordinary
        // app.
        String packageName = appItem.info.activityInfo.packageName.toLowerCase(Locale.US);
        String className = appItem.info.activityInfo.name;

        if (ShareHelper.TARGET_WECHAT.equals(packageName)) {
            if (ShareHelper.TARGET_WECHAT_CLASS_NAME.equals(className)) {
                shareToWeChat();
                return true;
            } else if (ShareHelper.TARGET_WECHAT_MOMENT_CLASS_NAME.equals(className)) {
                shareToWeChatMoment();
                return true;
            }
        }

        return false;
    }

    private void onShareButtonClicked(int viewId, String packageName) {
        // Buttons with no case of their own, such as the Instagram and Twitter targets, reach the
        // default branch and are shared by package name.
        switch (viewId) {
            case R.id.facebookButton:
                shareHelper.shareToFacebook(shareData);
                break;

            case R.id.makeupButton:
                shareHelper.shareToYmk(shareData, "BC_POST", CrossType.YCF_SHARE_PHOTOFUN);
                break;

            case R.id.weChatButton:
                shareToWeChat();
                break;

            case R.id.weChatMomentButton:
                shareToWeChatMoment();
                break;

            case R.id.weiboButton:
                shareHelper.shareToWeibo(shareData);
                break;

            default:
                shareHelper.shareToGenericApp(shareData, packageName);
                break;
        }

        // Marked done as soon as a branch runs, whether or not the share method reported success
        // or an upload is still pending.
        shareDone = true;
        if (dismissOnShare) {
            dismiss();
        }
    }

    /**
     * Reports whether any button share has run since the dialog was built.
     */
    public boolean isShared() {
        return shareDone;
    }

    private void shareToWeChatMoment() {
        // Only "image/..." types, or no type at all, are shared as local files. Any other type is
        // uploaded, and its link is shared instead.
        if (mimeType == null || mimeType.startsWith("image/")) {
            shareHelper.shareToWeChatMoment(shareData);
        } else {
            // Videos are uploaded first and shared by their web link
            final BusySession busySession = ((BusyIndicatorHost) getActivity()).showBusyIndicator();
            // The upload's ShareData carries only a web link and a thumbnail, which is what the
            // non-image branch of ShareHelper.shareToWeChatMoment reads.
            FutureCallbacks.addCallback(ShareHelper.uploadToBeautyCircle(shareData.mediaUri),
                    ActivityChecker.wrap(ActivityChecker.of(getActivity()), new AbstractFutureCallback<ShareData>() {
                        @Override
                        public void onSuccess(ShareData data) {
                            busySession.close();
                            shareUploaded(data);
                        }

                        public void shareUploaded(ShareData data) {
                            shareHelper.shareToWeChatMoment(data);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            busySession.close();
                            Globals.getInstance().getDialogHelper().hideDialog(getActivity());
                        }

                        @Override
                        public void onCancelled() {
                            busySession.close();
                        }
                    }));
        }
    }

    private void shareToWeChat() {
        // Same split as shareToWeChatMoment: image or null types share the local file, and other
        // types are uploaded so the returned link is shared as a web page.
        if (mimeType == null || mimeType.startsWith("image/")) {
            shareHelper.shareToWeChat(shareData);
        } else {
            // Videos are uploaded first and shared by their web link
            final BusySession busySession = ((BusyIndicatorHost) getActivity()).showBusyIndicator();
            FutureCallbacks.addCallback(ShareHelper.uploadToBeautyCircle(shareData.mediaUri),
                    ActivityChecker.wrap(ActivityChecker.of(getActivity()), new AbstractFutureCallback<ShareData>() {
                        @Override
                        public void onSuccess(ShareData data) {
                            busySession.close();
                            shareUploaded(data);
                        }

                        public void shareUploaded(ShareData data) {
                            shareHelper.shareToWeChat(data);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            busySession.close();
                            Globals.getInstance().getDialogHelper().hideDialog(getActivity());
                        }

                        @Override
                        public void onCancelled() {
                            busySession.close();
                        }
                    }));
        }
    }

    /**
     * Collects the dialog's inputs. Only activity and provider are required and are null-checked
     * here; data and text default to null, and a null text selects the image targets.
     */
    final static class ShareDialogBuilder {
        private final Activity activity;
        private final ShareActionProvider shareProvider;
        private boolean dismissOnShare;
        private String text;

        private ShareData data;

        public ShareDialogBuilder(Activity activity, ShareActionProvider shareProvider) {
            this.activity = ObjectUtils.requireNonNullWithMessage(activity, "activity is null!!!");
            this.shareProvider = ObjectUtils.requireNonNullWithMessage(shareProvider, "provider is null!!!");
        }

        /**
         * The value is stored as the dialog's MIME type, not as text shown to the user.
         */
        public ShareDialogBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public ShareDialogBuilder setData(ShareData data) {
            this.data = data;
            return this;
        }

        public ShareDialogBuilder setDismissOnShare() {
            this.dismissOnShare = true;
            return this;
        }

        public ShareDialog2 build() {
            return new ShareDialog2(this);
        }

        /**
         * Builds the dialog, shows it and returns it.
         */
        public ShareDialog2 show() {
            ShareDialog2 d = build();
            d.show();
            return d;
        }
    }

}
