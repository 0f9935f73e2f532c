/*
 * Shows a capped set of app share buttons inside a container view and carries out shares to
 * specific apps. The constructor looks up every target's view and hides them all. It then reveals
 * only primary targets whose package is enabled, not skipped, and able to receive a send of the
 * MIME type, and repeats this on every activity resume. Each share call wraps a ShareMethod
 * subclass that performs the send and, on success, logs a ShareToEvent; some subclasses refuse to
 * run in beta builds. Instances are created only through ShareHelperBuilder, which replaces null
 * inputs with empty defaults.
 */
package com.renvivel.ycf.funcam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.WbShareActivity;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.utility.ImageUtils;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.clflurry.CrossType;
import com.renvivel.ycf.clflurry.ShareToEvent;
import com.renvivel.ycf.kernelctrl.ShareActionProvider;
import com.renvivel.ycf.kernelctrl.networkmanager.LocaleHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.InitResponse;
import com.renvivel.ycf.utility.PackageUtils;
import com.renvivel.ycf.utility.StoreUtils;
import com.pf.common.android.ActivityLifecycleWatcher;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.Lists2;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ViewSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Delegate the apps sharing
 */
public final class ShareHelper {
    private static final String TARGET_INSTAGRAM = "com.instagram.android";
    private static final String TARGET_FACEBOOK = "com.facebook.katana";
    private static final String TARGET_TWITTER = "com.twitter.android";
    static final String TARGET_WECHAT = "com.tencent.mm";
    private static final String TARGET_WEIBO = "com.sina.weibo";

    /**
     * WeChat exposes two share activities in one package; these class names tell the chat share
     * apart from the timeline share.
     */
    public static final String TARGET_WECHAT_CLASS_NAME = TARGET_WECHAT + ".ui.tools.ShareImgUI";
    static final String TARGET_WECHAT_MOMENT_CLASS_NAME = TARGET_WECHAT + ".ui.tools.ShareToTimeLineUI";

    /**
     * Each list sets the button order. Only entries marked primary are shown, and primary is the
     * default when the flag is omitted; filterTargets also stops at maxCount. From this list only
     * the first three entries can appear, since the last two are not primary.
     */
    public static final List<ShareTarget> DEFAULT_TARGETS = ImmutableList.of(
            new ShareTarget(TARGET_INSTAGRAM, R.id.instagramButton),
            new ShareTarget(TARGET_FACEBOOK, R.id.facebookButton),
            new ShareTarget(TARGET_TWITTER, R.id.twitterButton),
            new ShareTarget(TARGET_WECHAT, R.id.weChatButton, false),
            new ShareTarget(TARGET_WEIBO, R.id.weiboButton, false)
    );
    /**
     * Evaluated when the class loads, so Globals must be ready by then to fetch the label. The
     * Moments entry shares WeChat's package and so carries its own label; otherwise bindLabel
     * would put the app's name on both buttons.
     */
    public static final List<ShareTarget> CHINA_TARGETS = ImmutableList.of(
            new ShareTarget(TARGET_WECHAT, R.id.weChatButton),
            new ShareTarget(TARGET_WECHAT, R.id.weChatMomentButton, true, Globals.getInstance().getText(R.string.share_Wechat_Moment).toString()),
            new ShareTarget(TARGET_WEIBO, R.id.weiboButton, true),
            new ShareTarget(TARGET_INSTAGRAM, R.id.instagramButton, false),
            new ShareTarget(TARGET_TWITTER, R.id.twitterButton, false),
            new ShareTarget(TARGET_FACEBOOK, R.id.facebookButton, false)
    );
    public static final List<ShareTarget> VIDEO_DEFAULT_TARGETS = ImmutableList.of(
            new ShareTarget(TARGET_INSTAGRAM, R.id.instagramButton),
            new ShareTarget(TARGET_FACEBOOK, R.id.facebookButton),
            new ShareTarget(TARGET_TWITTER, R.id.twitterButton),
            new ShareTarget(TARGET_WECHAT, R.id.weChatButton, false),
            new ShareTarget(TARGET_WEIBO, R.id.weiboButton, false)
    );
    public static final List<ShareTarget> VIDEO_CHINA_TARGETS = ImmutableList.of(
            new ShareTarget(TARGET_INSTAGRAM, R.id.instagramButton, false),
            new ShareTarget(TARGET_FACEBOOK, R.id.facebookButton, false),
            new ShareTarget(TARGET_TWITTER, R.id.twitterButton, false),
            new ShareTarget(TARGET_WECHAT, R.id.weChatButton),
            new ShareTarget(TARGET_WECHAT, R.id.weChatMomentButton, true, Globals.getInstance().getText(R.string.share_Wechat_Moment).toString()),
            new ShareTarget(TARGET_WEIBO, R.id.weiboButton)
    );
    /**
     * Only the Facebook entry here is primary, so this list yields at most that one button.
     */
    public static final List<ShareTarget> ALT_TARGETS = ImmutableList.of(
            new ShareTarget(TARGET_INSTAGRAM, R.id.instagramButton, false),
            new ShareTarget(TARGET_FACEBOOK, R.id.facebookButton),
            new ShareTarget(TARGET_WECHAT, R.id.weChatButton, false)
    );
    public static final List<ShareTarget> CHINA_MOMENT_TARGETS = ImmutableList.of(
            new ShareTarget(TARGET_WECHAT, R.id.weChatButton),
            new ShareTarget(TARGET_WECHAT, R.id.weChatMomentButton, true, Globals.getInstance().getText(R.string.share_Wechat_Moment).toString()),
            new ShareTarget(TARGET_INSTAGRAM, R.id.instagramButton, false),
            new ShareTarget(TARGET_FACEBOOK, R.id.facebookButton, false)
    );
    /**
     * View id 0 marks entries used only for their package name: as skip targets, and as extra
     * names passed to queryShareTargets.
     */
    public static final List<ShareTarget> YMK_TARGETS = ImmutableList.of(
            new ShareTarget("com.torletro.youcammakeup", 0),
            new ShareTarget("com.renvivel.ycf", 0)
    );

    private final Activity activity;
    private final View container;
    private final ShareActionProvider shareProvider;
    private final int maxCount;
    private final ShareHelper.ShareTargetListener listener;
    private final String mimeType;
    private final List<ShareTarget> targets;
    private final List<ShareTarget> skipTargets;

    /**
     * True if the build is flagged for China, or the server-reported country code is "CN", or the
     * language code is "chs". Before the init response arrives the country code counts as empty,
     * leaving the build flag and the language to decide.
     */
    public static boolean isChinaRegion() {
        InitResponse initResponse = NetworkManager.getInstance().getInitResponse();
        String countryCode;
        if (initResponse != null) {
            countryCode = initResponse.getCountryCode();
        } else {
            countryCode = "";
        }
        boolean hasCountryCode = !TextUtils.isEmpty(countryCode);
        return Globals.getInstance().getStoreName().isChinaBuild || hasCountryCode && "CN".equals(countryCode)
                || "chs".equals(LocaleHelper.getLanguageCode());
    }

    /**
     * Not a plain negation of isChinaRegion, because the "chs" language only counts when no
     * country code is known. Example: country "US" with language "chs" makes both isChinaRegion
     * and isNonChinaRegion return true.
     */
    public static boolean isNonChinaRegion() {
        InitResponse initResponse = NetworkManager.getInstance().getInitResponse();
        String countryCode;
        if (initResponse != null) {
            countryCode = initResponse.getCountryCode();
        } else {
            countryCode = "";
        }
        boolean hasCountryCode = !TextUtils.isEmpty(countryCode);
        return !(Globals.getInstance().getStoreName().isChinaBuild || hasCountryCode && "CN".equals(countryCode)
                || !hasCountryCode && "chs".equals(LocaleHelper.getLanguageCode()));
    }

    //<editor-fold desc="Constructor">
    private ShareHelper(ShareHelperBuilder b) {
        activity = b.activity;
        container = b.container;
        shareProvider = b.shareProvider;
        maxCount = b.maxCount;
        listener = b.listener;
        mimeType = b.mimeType;
        targets = b.targets;
        this.skipTargets = b.skipTargets;

        // Views are collected once here, and the same set is hidden on every later resume.
        final ViewSet viewSet = ViewSet.ofIterable(getTargetViews());
        // On every resume the buttons are hidden and evaluated again, so an app installed or
        // removed in the meantime gains or loses its button.
        new ActivityLifecycleWatcher(activity) {
            @Override
            protected void onResumed() {
                start(viewSet);
            }
        };
        // The first pass runs immediately, so the buttons are correct before any resume callback
        // arrives.
        start(viewSet);
    }

    private Iterable<View> getTargetViews() {
        Collection<View> views = new ArrayList<>();
        for (ShareTarget target : targets) {
            // Targets whose view id is not found in the container, such as id 0, are left out of
            // the set that gets hidden.
            View targetView = container.findViewById(target.viewId);
            if (targetView != null) {
                views.add(targetView);
            }
        }
        return views;
    }

    private void start(ViewSet shareButtons) {
        // Hiding everything first makes the visible set exactly the buttons revealed by
        // setupTargetViews.
        shareButtons.hide();

        setupTargetViews();
    }
    //</editor-fold>

    private void setupTargetViews() {
        // Requires the activity to be a ClickThrottle.ThrottleOwner; the cast throws otherwise.
        ClickThrottle throttle = ((ClickThrottle.ThrottleOwner) activity).getThrottle();
        for (final ShareTarget target : filterTargets()) {
            // A target can pass filtering and still be skipped when no activity in its package
            // accepts a send of this MIME type.
            ActivityInfo activity = PackageUtils.resolveSendActivity(target.packageName, mimeType);
            if (activity == null) continue;

            View targetView = container.findViewById(target.viewId);
            targetView.setVisibility(View.VISIBLE);
            targetView.setOnClickListener(throttle.throttle(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the whole target, so callers can tell apart buttons
                    // that share a package by their viewId.
                    listener.onTargetSelected(target);
                }
            }));

            bindLabel(activity, targetView, target);
        }
    }

    private List<ShareTarget> filterTargets() {
        // Example: with CHINA_TARGETS and maxCount 4, WeChat, Moments and Weibo are primary and,
        // if enabled and not skipped, all three are kept; the non-primary entries are never added.
        // With the builder's default maxCount of 0 the loop breaks at once and no button is shown.
        List<ShareTarget> left = new ArrayList<>();
        for (ShareTarget target : targets) {
            // The cap is checked before each candidate, so the result never exceeds maxCount. It
            // counts targets that pass this filter, not the ones that later fail
            // resolveSendActivity.
            if (left.size() >= maxCount) {
                break;
            }
            if (target.primary && isTargetAvailable(target.packageName, skipTargets)) {
                left.add(target);
            }
        }
        return left;
    }

    /**
     * A package listed in skipTargets is rejected before the enabled check runs.
     */
    private static boolean isTargetAvailable(String target, Iterable<ShareTarget> skipTargets) {
        for (ShareTarget skipTarget : skipTargets) {
            if (skipTarget.packageName.equals(target)) {
                return false;
            }
        }
        return PackageUtils.isPackageEnabled(target);
    }

    private static void bindLabel(ActivityInfo activity, View targetView, ShareTarget target) {
        PackageManager pm = Globals.getInstance().getPackageManager();
        TextView label = (TextView) targetView.findViewById(R.id.appNameTextView);
        // An empty label, which is the default, falls back to the resolved activity's own label.
        label.setText(TextUtils.isEmpty(target.label) ? activity.loadLabel(pm) : target.label);
    }


    //<editor-fold desc="Share to Apps">
    public void shareToFacebook(ShareData data) {
        new FacebookShareMethod().share(data, TARGET_FACEBOOK);
    }

    public void shareToWeChat(ShareData data) {
        new WeChatShareMethod().share(data, TARGET_WECHAT);
    }

    public void shareToWeChatMoment(ShareData data) {
        new WeChatMomentShareMethod().share(data, TARGET_WECHAT);
    }

    public void shareToWeibo(ShareData data) {
        new WeiboShareMethod().share(data, TARGET_WEIBO);
    }

    public void shareToGenericApp(ShareData data, String packageName) {
        new GenericAppShareMethod().share(data, packageName);
    }

    /**
     * Uses the exact activity from the list entry instead of resolving one from the package again.
     */
    public void shareToResolvedApp(ShareData data, ResolveInfo resolveInfo) {
        new ResolveInfoShareMethod(resolveInfo).share(data, resolveInfo.activityInfo.packageName);
    }

    /**
     * Not beta guarded. If the target package or its post activity is missing, it opens the store
     * page and reports failure.
     */
    public void shareToYmk(ShareData data, String shareTarget, CrossType section) {
        new YmkShareOption(shareTarget, section).share(data, "com.torletro.youcammakeup");
    }
    //</editor-fold>

    public ShareDialog2 createDialog(ShareData data, boolean dismissOnShare) {
        // The dialog builds its own ShareHelper from this helper's activity, provider and MIME
        // type, and is shown at once.
        ShareDialog2.ShareDialogBuilder builder = newDialogBuilder(data);
        if (dismissOnShare) {
            builder.setDismissOnShare();
        }
        return builder.show();
    }

    private ShareDialog2.ShareDialogBuilder newDialogBuilder(ShareData data) {
        return new ShareDialog2.ShareDialogBuilder(activity, shareProvider)
                .setText(mimeType)
                .setData(data);
    }

    List<ResolveInfo> queryShareApps() {
        // Passes the package names of the buttons this helper would show, followed by the skip
        // packages, with the single filter type. filterTargets is recomputed here, so it reflects
        // the packages enabled at call time.
        return shareProvider.queryShareTargets(mimeType, ShareActionProvider.ShareFilterType.single, getPackageNames(Lists2.concat(filterTargets(), skipTargets)));
    }

    private static String[] getPackageNames(List<ShareTarget> targets) {
        // Copies package names in list order; an empty list gives an empty array.
        String[] packageNames = new String[targets.size()];
        for (int n = 0; n < packageNames.length; ++n) {
            packageNames[n] = targets.get(n).packageName;
        }
        return packageNames;
    }

    public static ShareHelperBuilder builder(Activity activity, View shareList, ShareActionProvider shareProvider) {
        return new ShareHelperBuilder(activity, shareList, shareProvider);
    }

    public static ListenableFuture<ShareData> uploadToBeautyCircle(Uri image) {
        final SettableFuture<ShareData> future = SettableFuture.create();

        // The bitmap is decoded on the calling thread before the upload starts, and the same
        // bitmap becomes the thumbnail of the result.
        final Bitmap thumbnail = ImageUtils.decodeBitmap(Globals.getInstance(), image);
        NetworkFile.UploadParams params = NetworkFile.createUploadParams(thumbnail, image);
        // Every callback path settles the future exactly once: with a result, with a failure, or
        // with an exception for cancellation or error.
        NetworkFile.upload(null, NetworkFile.FileType.Share, params.mimeType, params.name, params.file.toString(), params.data).then(new PromisedTask.PromisedTaskCallback() {
            @Override
            protected void onDone(Object result2) {
                handleResult((NetworkFile.UploadFileResult) result2);
            }

            protected void handleResult(NetworkFile.UploadFileResult result) {
                // A missing result or missing link fails the future. On success the ShareData has
                // no media or secondary URI, only the web link and thumbnail, so only link-based
                // share paths can use it.
                if (result != null && result.originalUrl != null) {
                    future.set(new ShareData(null, null, result.originalUrl, thumbnail));
                } else {
                    future.setException(new RuntimeException("Upload video to BC failed"));
                }
            }

            @Override
            protected void onCancelled() {
                // Cancellation is delivered as an exception on the future rather than by
                // cancelling the future itself.
                future.setException(new CancellationException());
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                future.setException(error);
            }
        });

        return future;
    }

    public interface ShareTargetListener {
        /**
         * Default listener used when none is set: button taps do nothing, but the listener field
         * is never null.
         */
        ShareTargetListener NO_OP = new ShareTargetListener() {
            @Override
            public void onTargetSelected(ShareTarget target) {
            }
        };

        void onTargetSelected(ShareTarget target);
    }

    private abstract static class ShareMethod {
        /**
         * @return True if sharing is completed
         */
        boolean share(ShareData data, String packageName) {
            // The ShareToEvent is sent only when doShare returns true; a false result logs
            // nothing.
            boolean sharing = doShare(data, packageName);
            if (sharing) {
                new ShareToEvent.ShareToBuilder(packageName).send();
            }
            return sharing;
        }

        abstract boolean doShare(ShareData data, String packageName);
    }

    private abstract static class BetaGuardedShareMethod extends ShareMethod {
        @Override
        boolean share(ShareData data, String packageName) {
            // In beta builds a guarded method shows a toast and returns false without calling
            // doShare, so neither a share nor an event happens.
            if (Globals.isBetaBuild() && isGuarded()) {
                Globals.showToast((CharSequence) Globals.getInstance().getString(R.string.unsupported_by_beta_build));
                return false;
            }
            return super.share(data, packageName);
        }

        /**
         * Guarded by default; subclasses can narrow this.
         */
        boolean isGuarded() {
            return true;
        }
    }

    private class GenericAppShareMethod extends ShareMethod {
        @Override
        boolean doShare(ShareData data, String packageName) {
            // Resolves the package's send activity again at the moment of the tap.
            sendToActivity(data, PackageUtils.resolveSendActivity(packageName, mimeType));
            return true;
        }

        protected void sendToActivity(ShareData data, ActivityInfo activity) {
            switch (mimeType) {
                case "image/*":
                    shareProvider.sendImageToTarget(activity, Lists.newArrayList(data.mediaUri));
                    break;

                case "video/mp4":
                    // Video sends pass both the media URI and the secondary URI.
                    shareProvider.sendVideoToTarget(activity, data.mediaUri, data.secondaryUri);
                    break;

            }
        }
    }

    private final class ResolveInfoShareMethod extends GenericAppShareMethod {
        private final ActivityInfo activityInfo;

        ResolveInfoShareMethod(ResolveInfo resolveInfo) {
            // Captures the tapped list entry's activity so the share goes to that exact component.
            this.activityInfo = resolveInfo.activityInfo;
        }

        @Override
        boolean doShare(ShareData data, String packageName) {
            sendToActivity(data, activityInfo);
            return true;
        }
    }

    private final class FacebookShareMethod extends BetaGuardedShareMethod {
        @Override
        boolean doShare(ShareData data, String packageName) {
            ShareActionProvider.shareToFacebook(activity, data.mediaUri, mimeType);
            return true;
        }
    }

    private final class WeChatMomentShareMethod extends BetaGuardedShareMethod {
        @Override
        boolean doShare(ShareData data, String packageName) {
            // Image types share the local file, while other types need the webUri and thumbnail
            // that uploadToBeautyCircle produces. The image call passes true here and false for a
            // plain WeChat share.
            return ShareActionProvider.isImageMime(mimeType) ?
                    ShareActionProvider.shareImageToWeChat(activity, data.mediaUri, true) :
                    ShareActionProvider.shareVideoToWeChat(activity, data.webUri, data.thumbnail);
        }
    }

    private final class WeChatShareMethod extends BetaGuardedShareMethod {
        @Override
        boolean doShare(ShareData data, String packageName) {
            return ShareActionProvider.isImageMime(mimeType) ?
                    ShareActionProvider.shareImageToWeChat(activity, data.mediaUri, false) :
                    ShareActionProvider.shareWebpageToWeChat(activity, data.webUri, data.thumbnail);
        }

        @Override
        boolean isGuarded() {
            // Plain WeChat shares are beta guarded only for video types, so image shares still
            // work in beta builds.
            return ShareActionProvider.isVideoMime(mimeType);
        }
    }

    private final class WeiboShareMethod extends BetaGuardedShareMethod {
        @Override
        boolean doShare(ShareData data, String packageName) {
            // Passes the file path of mediaUri, so this needs a non-null URI that has a path.
            Intent shareToWb = new Intent(activity.getApplicationContext(), WbShareActivity.class)
                    .putExtra("WbShareMimeType", mimeType)
                    .putExtra("wbShareImage", data.mediaUri.getPath());
            activity.startActivity(shareToWb);
            return true;
        }
    }

    private final class YmkShareOption extends ShareMethod {
        private final String shareTarget;
        private final CrossType crossType;

        YmkShareOption(String shareTarget, CrossType crossType) {
            this.shareTarget = shareTarget;
            this.crossType = crossType;
        }

        @Override
        boolean doShare(ShareData data, String packageName) {
            // A missing package and a missing post activity both open the store and return false,
            // so no ShareToEvent is logged.
            if (!PackageUtils.isPackageEnabled("com.torletro.youcammakeup")) {
                openStore(activity);
                return false;
            }

            ActivityInfo activityInfo = ShareActionProvider.getBeautyCirclePostActivityInfo(mimeType);
            if (activityInfo == null) {
                openStore(activity);
                return false;
            }

            Intent intent = new Intent()
                    .setClassName(activityInfo.packageName, activityInfo.name)
                    .setType(mimeType)
                    .setAction(Intent.ACTION_SEND)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Intent.EXTRA_TITLE, activity.getResources().getString(R.string.share_to_ymk_bc_post_title))
                    .putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.share_to_ymk_bc_post_description))
                    .putExtra(Intent.EXTRA_STREAM, data.mediaUri)
                    .putExtra("SHARE_TARGET", shareTarget)
                    .putExtra("SOURCE_APP", "ycf")
                    .putExtra("media", mimeType.equals("image/*") ? "photo" : "video")
                    .putExtra("CategoryType", "SELFIE")
                    .putExtra("CrossType", crossType.getType());

            activity.startActivity(intent);
            return true;
        }

        private void openStore(Activity activity) {
            // The campaign name depends on two facts. For example, from an EditViewActivity with
            // target "BC_POST" it is "share_photofun", and from any other activity with
            // "U_MESSAGE" it is "share_funcam_bcm".
            boolean u_message = ("U_MESSAGE").equals(shareTarget);
            StoreUtils.openInStoreWithCampaign(
                    activity, "com.torletro.youcammakeup", (activity instanceof EditViewActivity ?
                            (u_message ? "share_photofun_bcm" : "share_photofun") :
                            (u_message ? "share_funcam_bcm" : "share_funcam")
                    ));
        }
    }

    /**
     * Immutable, with private constructors, so only the lists in this class create targets.
     * primary defaults to true and label to "".
     */
    public static final class ShareTarget {
        public final String packageName;
        public final int viewId;
        private final boolean primary;
        private final String label;

        private ShareTarget(String packageName, int viewId) {
            this(packageName, viewId, true);
        }

        private ShareTarget(String packageName, int viewId, boolean primary) {
            this(packageName, viewId, primary, "");
        }

        private ShareTarget(String packageName, int viewId, boolean primary, String label) {
            this.packageName = packageName;
            this.viewId = viewId;
            this.primary = primary;
            this.label = label;
        }
    }

    /**
     * Local shares fill mediaUri, plus secondaryUri for videos; upload results fill webUri and
     * thumbnail instead.
     */
    public static final class ShareData {
        public final Uri mediaUri;
        public final Uri secondaryUri;
        public final Uri webUri;
        public final Bitmap thumbnail;

        public ShareData(Uri mediaUri, Uri secondaryUri) {
            this(mediaUri, secondaryUri, null, null);
        }

        public ShareData(Uri mediaUri, Uri secondaryUri, Uri webUri, Bitmap thumbnail) {
            this.mediaUri = mediaUri;
            this.secondaryUri = secondaryUri;
            this.webUri = webUri;
            this.thumbnail = thumbnail;
        }
    }

    /**
     * maxCount starts at 0, which hides every button until setMaxCount is called. The other fields
     * start empty, and null setter arguments fall back to the same defaults.
     */
    public static final class ShareHelperBuilder {
        private final Activity activity;
        private final View container;
        private final ShareActionProvider shareProvider;
        private int maxCount;
        private ShareHelper.ShareTargetListener listener = ShareTargetListener.NO_OP;
        private String mimeType = "";
        private List<ShareTarget> targets = Collections.emptyList();
        private List<ShareTarget> skipTargets = Collections.emptyList();

        public ShareHelperBuilder(Activity activity, View shareList, ShareActionProvider shareProvider) {
            this.activity = ObjectUtils.requireNonNullWithMessage(activity, "activity is null!!!");
            this.container = ObjectUtils.requireNonNullWithMessage(shareList, "parent is null!!!");
            this.shareProvider = ObjectUtils.requireNonNullWithMessage(shareProvider, "provider is null!!!");
        }

        public ShareHelperBuilder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public ShareHelperBuilder setListener(ShareHelper.ShareTargetListener listener) {
            this.listener = (listener == null) ? ShareTargetListener.NO_OP : listener;
            return this;
        }

        public ShareHelperBuilder setMimeType(String mimeType) {
            this.mimeType = (mimeType == null) ? "" : mimeType;
            return this;
        }

        public ShareHelperBuilder setTargets(List<ShareTarget> targets) {
            if (targets != null) {
                this.targets = targets;
            } else {
                this.targets = Collections.emptyList();
            }
            return this;
        }

        public ShareHelperBuilder setSkipTargets(List<ShareTarget> skipTargets) {
            if (skipTargets != null) {
                this.skipTargets = skipTargets;
            } else {
                this.skipTargets = Collections.emptyList();
            }
            return this;
        }

        public ShareHelper build() {
            return new ShareHelper(this);
        }
    }
}
