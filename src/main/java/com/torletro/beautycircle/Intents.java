/*
 * Builds the intents for the beauty-circle screens and starts them, putting named extras under
 * string keys that the target screens read back. Helpers that take a Context go through start(),
 * which adds a new-task flag when the context is not an Activity; helpers that take an Activity
 * start directly. Links are sorted by canHandle: the app's own schemes go to DeepLinkActivity, any
 * other goes to the system's view action. Pages that depend on the server (sign-up, password, shop
 * home, rewards) read their addresses from ApiClient.config and check each level for null. Some
 * helpers pass data through static fields instead of extras, so the last caller's values are what
 * the opened screen sees.
 */
package com.torletro.beautycircle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torletro.beautycircle.controller.activity.BCRegisterActivity;
import com.torletro.beautycircle.controller.activity.BcWebViewerActivity;
import com.torletro.beautycircle.controller.activity.BeautyBuzzActivity;
import com.torletro.beautycircle.controller.activity.CloudAlbumDetailActivity;
import com.torletro.beautycircle.controller.activity.CropImageActivity;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.controller.activity.DeleteAccountActivity;
import com.torletro.beautycircle.controller.activity.DiscoverWebShopActivity;
import com.torletro.beautycircle.controller.activity.EditFeedbackActivity;
import com.torletro.beautycircle.controller.activity.EmailSubscriptionsActivity;
import com.torletro.beautycircle.controller.activity.EngagementListActivity;
import com.torletro.beautycircle.controller.activity.EventPostsActivity;
import com.torletro.beautycircle.controller.activity.FreeSampleActivity;
import com.torletro.beautycircle.controller.activity.FreeSampleListActivity;
import com.torletro.beautycircle.controller.activity.GeneralWaterFallActivity;
import com.torletro.beautycircle.controller.activity.AutoPlaySettingActivity;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.activity.MeActivity;
import com.torletro.beautycircle.controller.activity.NonBcWebViewerActivity;
import com.torletro.beautycircle.controller.activity.PfProductReviewActivity;
import com.torletro.beautycircle.controller.activity.PfSearchActivity;
import com.torletro.beautycircle.controller.activity.PfWebShopActivity;
import com.torletro.beautycircle.controller.activity.PhotoViewerActivity;
import com.torletro.beautycircle.controller.activity.PostActivity;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.torletro.beautycircle.controller.activity.PostPhotoViewerActivity;
import com.torletro.beautycircle.controller.activity.PreferenceInfoActivity;
import com.torletro.beautycircle.controller.activity.SystemInfoActivity;
import com.torletro.beautycircle.controller.activity.UserProfileActivity;
import com.torletro.beautycircle.controller.activity.VideoPlayActivity;
import com.torletro.beautycircle.controller.activity.WritePostActivity;
import com.torletro.beautycircle.controller.activity.WritePostOptionActivity;
import com.torletro.beautycircle.controller.activity.WriteProductReviewActivity;
import com.torletro.beautycircle.controller.adapter.PostDataSource;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.LiveConst;
import com.torletro.beautycircle.view.widgetpool.video.VideoPlayCtrl;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The beauty circle's screen openers: each puts the extras that its screen reads and starts it.
 * Links of the beauty circle's own schemes go through DeepLinkActivity.
 */
public class Intents {

    /**
     * Put as the "eventListType" extra for FreeSampleListActivity. openHoroscope always uses
     * HOROSCOPE.
     */
    public enum EventListType {
        FREE_SAMPLE, BEAUTY_BUZZ, CONTEST, HOROSCOPE
    }

    /** Screens of the host app, named rather than linked so this library builds on its own. */
    static final String LAUNCHER_ACTIVITY = "com.renvivel.ycf.activity.LauncherActivity";
    /**
     * Started by startCamera through setClassName, so the class is looked up only at run time. If
     * it is missing, the ActivityNotFoundException is caught there.
     */
    static final String FUNCAM_ACTIVITY = "com.renvivel.ycf.activity.FunCamActivity";

    /**
     * Put as the "TabMode" extra for MainActivity. For example, TRENDING_MODE carries the page
     * type "trending".
     */
    public enum TabMode {
        FOLLOW_MODE("following"), TRENDING_MODE("trending"), SHOP_MODE("shop");

        /** The page name the home tab reports. */
        public final String pageType;

        TabMode(String pageType) {
            this.pageType = pageType;
        }
    }

    /**
     * Put as the "NotificationTab" extra by openNotifications, alongside the NOTIFICATIONS tab
     * page.
     */
    public enum NotificationTab {
        INVALID, YOU, PEOPLE, MESSAGES
    }

    /** Web page kinds of openWebPage: a plain page, one answered for a result, an outside page, and the account deletion. */
    public static final int WEB_PAGE = 0, WEB_PAGE_FOR_RESULT = 1, WEB_PAGE_OUTSIDE = 2, WEB_PAGE_LINK = 3, WEB_PAGE_DELETE_ACCOUNT = 5;

    /**
     * Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from an application or service
     * context. From an Activity, the new screen joins the caller's task instead. Exceptions from
     * startActivity are not caught here.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // Main screen, its tabs and the launcher

    public static void openMainActivity(Context context, MainActivity.TabPage page, TabMode mode) {
        // With CLEAR_TOP, a MainActivity already in the task is brought forward and the screens
        // above it are finished. A null page or mode is still put, as a null extra.
        start(context, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("TabPage", page).putExtra("TabMode", mode));
    }

    public static void openMainActivity(Context context, MainActivity.TabPage page) { openMainActivity(context, page, null); }
    public static void showMainPage(Context context, MainActivity.TabPage page) { openMainActivity(context, page, null); }
    public static void goToMainTab(Context context, MainActivity.TabPage page) { openMainActivity(context, page, null); }
    /**
     * Always opens the DISCOVER page, with the given mode.
     */
    public static void showFeed(Context context, TabMode mode) { openMainActivity(context, MainActivity.TabPage.DISCOVER, mode); }
    public static void startMainActivity(Context context) { openMainActivity(context, null, null); }
    public static void startMainActivity(Context context, TabMode mode) { openMainActivity(context, MainActivity.TabPage.DISCOVER, mode); }
    /**
     * page is an ordinal of TabPage: 0 picks the first constant. A page outside the range throws
     * ArrayIndexOutOfBoundsException before any screen starts.
     */
    public static void startMainActivity(Context context, int page) { openMainActivity(context, MainActivity.TabPage.values()[page], null); }
    public static void startMainActivity(Context context, String source) { openMainActivity(context, null, null); }
    public static void startMainTab(Context context, String source) { openMainActivity(context, null, null); }

    /**
     * Takes the same CLEAR_TOP path as openMainActivity, fixed to the NOTIFICATIONS page with the
     * chosen tab.
     */
    public static void openNotifications(Context context, NotificationTab tab) {
        start(context, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("TabPage", MainActivity.TabPage.NOTIFICATIONS).putExtra("NotificationTab", tab));
    }

    public static void openLauncher(Context context, String source) {
        // The launcher is named by a string class name and resolved only when started. A missing
        // class throws ActivityNotFoundException out of start, uncaught here.
        start(context, new Intent().setClassName(context, LAUNCHER_ACTIVITY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public static void startLauncherActivity(Context context) { openLauncher(context, null); }

    // Links

    /**
     * Opens a link: one of the beauty circle's schemes through DeepLinkActivity, any other by the
     * app that views it. False when nothing can open it.
     */
    public static boolean openDeepLink(Context context, Uri uri, String sourceApp, String sourceType) {
        // A null link starts nothing and returns false.
        if (uri == null) {
            return false;
        }
        // For example, a link in one of the app's schemes goes to DeepLinkActivity with the link
        // as its data. An https link becomes ACTION_VIEW, and the system picks the app that views
        // it.
        Intent intent = canHandle(context, uri) ? new Intent(context, DeepLinkActivity.class).setData(uri)
                : new Intent(Intent.ACTION_VIEW, uri);
        // Both extras go on either kind of intent, even when their values are null.
        intent.putExtra("SourceApp", sourceApp).putExtra("SourceType", sourceType);
        // Only ActivityNotFoundException, meaning no app takes the view intent, becomes false. Any
        // other failure from start propagates to the caller.
        try {
            start(context, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean openUri(Context context, Uri uri, String sourceApp, String sourceType) { return openDeepLink(context, uri, sourceApp, sourceType); }
    public static boolean openUri(Context context, Uri uri, String sourceApp, String sourceType, boolean newTask, boolean web) { return openDeepLink(context, uri, sourceApp, sourceType); }
    public static boolean openUri(Context context, Uri uri) { return openDeepLink(context, uri, null, null); }
    public static boolean launchUri(Context context, Uri uri) { return openDeepLink(context, uri, null, null); }
    public static boolean launchUri(Context context, Uri uri, String sourceApp, String sourceType) { return openDeepLink(context, uri, sourceApp, sourceType); }
    public static boolean viewUri(Context context, Uri uri) { return openDeepLink(context, uri, null, null); }
    public static boolean handleDeepLink(Context context, Uri uri) { return openDeepLink(context, uri, null, null); }
    public static boolean openActionUri(Context context, Uri uri) { return openDeepLink(context, uri, null, null); }

    /** Whether the link is one of the beauty circle's own schemes. */
    public static boolean canHandle(Context context, Uri uri) {
        // getScheme is null for a relative link, which gives false. The caller must not pass a
        // null Uri, because getScheme is called on it directly.
        String scheme = uri.getScheme();
        // Compares with String.equals against three scheme strings from resources, so the match is
        // exact and case-sensitive.
        return scheme != null && (scheme.equals(context.getString(R.string.bc_scheme)) || scheme.equals(context.getString(R.string.bc_scheme_ybc))
                || scheme.equals(context.getString(R.string.bc_appscheme2)));
    }

    /** A web link in the in-app browser. */
    public static void launchUriByWeb(Context context, Uri uri, String sourceApp, String sourceType) {
        // Any link opens in BcWebViewerActivity as a plain WEB_PAGE, whatever its scheme.
        openWebPage(context, uri.toString(), WEB_PAGE);
    }

    public static void openDetailLink(Context context, String link, String sourceType) {
        // Tags the source app as "BeautyCircle". The boolean result is dropped, so callers can't
        // tell whether anything opened.
        openDeepLink(context, Uri.parse(link), "BeautyCircle", sourceType);
    }

    // Web pages

    /** A web page; kind is one of the WEB_PAGE values. */
    public static void openWebPage(Context context, String url, int kind) {
        // The kind picks the screen. WEB_PAGE_DELETE_ACCOUNT (5) opens DeleteAccountActivity and
        // WEB_PAGE_OUTSIDE (2) opens NonBcWebViewerActivity. Any other value, including 0, 1 and
        // 3, opens BcWebViewerActivity.
        Class<?> screen = kind == WEB_PAGE_DELETE_ACCOUNT ? DeleteAccountActivity.class
                : kind == WEB_PAGE_OUTSIDE ? NonBcWebViewerActivity.class : BcWebViewerActivity.class;
        // Every kind gets the address under "RedirectUrl". Going through start lets this run from
        // a non-Activity context.
        start(context, new Intent(context, screen).putExtra("RedirectUrl", url));
    }

    /**
     * requestCode matters only when forResult is true. Title may be null.
     */
    public static void openWebView(Activity activity, String url, int requestCode, long id, String title, boolean forResult) {
        Intent intent = new Intent(activity, BcWebViewerActivity.class).putExtra("RedirectUrl", url).putExtra("Title", title);
        if (forResult) {
            // The result comes back to this activity's onActivityResult, tagged with requestCode.
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void openWebLink(Context context, String url, int kind) { openWebPage(context, url, kind); }
    public static void openUrl(Context context, String url) { openWebPage(context, url, WEB_PAGE); }

    /** Offers a text (a post address) to the apps that take shared text. */
    public static void shareText(Activity activity, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // createChooser with a null title shows the system's share sheet with its default heading.
        activity.startActivity(Intent.createChooser(send, null));
    }
    /**
     * Always asks for a result, with no title.
     */
    public static void openWebPageForResult(Activity activity, String url, int requestCode) { openWebView(activity, url, requestCode, 0L, null, true); }

    // Account

    /** The join screen, under a title. */
    public static void openSignIn(Context context, String title) {
        // Opens the native join screen. A null title is put as a null extra.
        start(context, new Intent(context, BCRegisterActivity.class).putExtra("Title", title));
    }

    /**
     * The server's sign-up and sign-in page: action 0 signs up by e-mail, 1 signs in, 2 signs in
     * through a provider. The page ends on a login deep link that carries the account token.
     */
    public static void openSignIn(Activity activity, int action, int provider, int editProfileMode, String eventName, boolean forResult) {
        // The config, its user section and registerPage are each checked for null. If any is
        // missing, the native join screen opens instead of the web page.
        String page = ApiClient.config != null && ApiClient.config.user != null ? ApiClient.config.user.registerPage : null;
        if (page == null) {
            openSignIn(activity, null);
            return;
        }
        // appendQueryParameter encodes the values and keeps any existing query. For example,
        // action 1 with provider 0 adds "action=1&provider=0".
        Uri uri = Uri.parse(page).buildUpon().appendQueryParameter("action", String.valueOf(action))
                .appendQueryParameter("provider", String.valueOf(provider)).build();
        // editProfileMode is passed as the request code, so the caller sees it again in
        // onActivityResult when forResult is true.
        openWebView(activity, uri.toString(), editProfileMode, 0L, null, forResult);
    }

    public static void openLogin(Context context) { openSignIn(context, null); }
    public static void openLogin(Context context, String title) { openSignIn(context, title); }
    public static void openSignUp(Context context) { openSignIn(context, null); }
    public static void openSignUpDialog(Context context, String source, String title) { openSignIn(context, title); }

    public static void startEditProfile(Activity activity, int mode) {
        // The mode goes in the "EditProfileMode" extra. startProfileInfo uses 1.
        activity.startActivity(new Intent(activity, BCRegisterActivity.class).putExtra("EditProfileMode", mode));
    }

    public static void startProfileInfo(Activity activity) { startEditProfile(activity, 1); }
    public static void startBeautyProfile(Activity activity, int mode) { startEditProfile(activity, mode); }

    public static void startChangePassword(Activity activity) {
        // Without a change-password page in the config, nothing opens and nothing is reported.
        String page = ApiClient.config != null && ApiClient.config.user != null ? ApiClient.config.user.changePassword : null;
        if (page != null) {
            openWebPage(activity, page, WEB_PAGE);
        }
    }

    public static void startEmailSubscriptions(Activity activity) {
        activity.startActivity(new Intent(activity, EmailSubscriptionsActivity.class));
    }

    public static void startVideoAutoplaySetting(Activity activity) {
        activity.startActivity(new Intent(activity, AutoPlaySettingActivity.class));
    }

    public static void startFeedback(Activity activity, NetworkFeedback.FeedbackConfig config, int editLayout, int previewLayout) {
        // The feedback config and both layout ids go to EditFeedbackActivity under their own keys.
        activity.startActivity(new Intent(activity, EditFeedbackActivity.class).putExtra("FeedbackConfig", config)
                .putExtra("EditLayout", editLayout).putExtra("PreviewLayout", previewLayout));
    }

    public static void openFeedback(Activity activity, NetworkFeedback.FeedbackConfig config, int editLayout, int previewLayout) { startFeedback(activity, config, editLayout, previewLayout); }
    public static void startFeedbackActivity(Activity activity, NetworkFeedback.FeedbackConfig config, int editLayout, int previewLayout) { startFeedback(activity, config, editLayout, previewLayout); }

    public static void startCropImage(Activity activity, ArrayList<Uri> uris, CropImageActivity.CropSettings settings, int requestCode) {
        // The crop result returns to onActivityResult with requestCode.
        activity.startActivityForResult(new Intent(activity, CropImageActivity.class).putParcelableArrayListExtra("Uris", uris)
                .putExtra("CropSettings", settings), requestCode);
    }

    // Developer screens

    public static void openDeviceInfo(Activity activity) {
        activity.startActivity(new Intent(activity, SystemInfoActivity.class));
    }

    public static void openBeautyCircleInfo(Activity activity) { openDeviceInfo(activity); }

    public static void openPreferenceInfo(Activity activity, String prefTag) {
        // prefTag goes under "PrefTagName" for the preference viewer.
        activity.startActivity(new Intent(activity, PreferenceInfoActivity.class).putExtra("PrefTagName", prefTag));
    }

    // Posts

    public static void openPostDetail(Activity activity, long postId, boolean hasListAdapter, int index, String sourceType,
            String referrerCampaign, String source, String sourceId, Uri link) {
        // A null link leaves the intent's data unset. sourceId may be null too.
        activity.startActivity(new Intent(activity, PostActivity.class).putExtra("PostId", postId).putExtra("HasListAdapter", hasListAdapter)
                .putExtra("SourceType", sourceType).putExtra("referrerCampaign", referrerCampaign).putExtra("Source", source)
                .putExtra("SourceId", sourceId).setData(link));
    }

    public static void openPostDetail(Activity activity, long postId, boolean hasListAdapter, int index, String sourceType, String referrerCampaign, String source) {
        // Forwards with no source id and no link.
        openPostDetail(activity, postId, hasListAdapter, index, sourceType, referrerCampaign, source, null, null);
    }

    /** The posts of the list that a post was opened from, handed to the post screen to page through. */
    public static PostDataSource pendingPostFeed;

    /** A post of a list: its content goes along, so that the post shows before it is fetched. */
    public static void openPostDetail(Activity activity, Post post, boolean hasListAdapter, Object list, int index, String pageType,
            boolean isSearch, String listLabel, String listSubLabel) {
        // This static field is replaced on every call. A list that is not a PostDataSource sets it
        // to null, so the post screen never pages through a feed left by an earlier open.
        pendingPostFeed = list instanceof PostDataSource ? (PostDataSource) list : null;
        // The post's content goes as its toString text under "Post", beside its id. The post must
        // not be null, because its postId is read directly.
        activity.startActivity(new Intent(activity, PostActivity.class).putExtra("PostId", post.postId).putExtra("Post", post.toString())
                .putExtra("HasListAdapter", hasListAdapter).putExtra("Source", listLabel));
    }

    public static void openPost(Activity activity, long postId, boolean hasListAdapter, int index, String sourceType, String referrerCampaign, String source) {
        openPostDetail(activity, postId, hasListAdapter, index, sourceType, referrerCampaign, source);
    }

    public static void openYmk(Activity activity, long postId, boolean hasListAdapter, int index, String sourceType, String referrerCampaign, String source) {
        openPostDetail(activity, postId, hasListAdapter, index, sourceType, referrerCampaign, source);
    }

    public static void openPostInList(Activity activity, Post post, Object list, String listLabel) {
        // Always marks the post as opened from a list, at index 0.
        openPostDetail(activity, post, true, list, 0, null, false, listLabel, null);
    }

    /** The comments of a post: the post screen, open at its comments. */
    public static void openComments(Activity activity, Post post, long postId, long commentPosition, boolean edit, int source, String referrerCampaign) {
        // A given post's id wins over postId. For example, openPostComment passes -1L, so without
        // a post the screen gets id -1.
        activity.startActivity(new Intent(activity, PostActivity.class).putExtra("PostId", post != null ? post.postId : postId)
                .putExtra("CommentPosition", commentPosition).putExtra("referrerCampaign", referrerCampaign));
    }

    public static void openPostComment(Activity activity, Post post, String referrerCampaign, boolean edit, int source) { openComments(activity, post, -1L, 0L, edit, source, referrerCampaign); }
    public static void openCommentEditor(Activity activity, Post post, String referrerCampaign, boolean edit, int source) { openComments(activity, post, -1L, 0L, edit, source, referrerCampaign); }

    /** The photo viewer of a post, where the user circles it in. */
    public static void openCircleItPage(Activity activity, Post post) {
        // The viewer reads its post and list from its static fields.
        PostPhotoViewerActivity.currentPost = post;
        // Both static fields are set before the start, so the viewer finds them when it opens. The
        // list holds only this post, and the next call overwrites both fields.
        PostPhotoViewerActivity.currentPostList = new ArrayList<PostBase>(Collections.singletonList(post));
        // The post's text form also goes under "ShareInPost".
        activity.startActivity(new Intent(activity, PostPhotoViewerActivity.class).putExtra("ShareInPost", post.toString()));
    }

    public static void openCircleItEditor(Activity activity, Post post) { openCircleItPage(activity, post); }

    public static void openPostList(Activity activity, PostListActivity.PostListType type, boolean backToBc) {
        // postListType tells PostListActivity which list to load. BackToBC is put alongside it.
        activity.startActivity(new Intent(activity, PostListActivity.class).putExtra("postListType", type).putExtra("BackToBC", backToBc));
    }

    public static void openTagSearch(Activity activity, String hashTag, boolean backToBc) {
        // The title is the tag with "#" in front: hashTag "lips" gives "#lips".
        activity.startActivity(new Intent(activity, PostListActivity.class).putExtra("postListType", PostListActivity.PostListType.HASH_TAG)
                .putExtra("hashTag", hashTag).putExtra("Title", "#" + hashTag).putExtra("BackToBC", backToBc));
    }

    public static void openLikedPosts(Activity activity, Long userId) {
        // A null userId is put as a null Long extra.
        activity.startActivity(new Intent(activity, PostListActivity.class).putExtra("postListType", PostListActivity.PostListType.USER_LIKE)
                .putExtra("UserId", userId));
    }

    public static void openLooksPage(Activity activity, String tab, String title) {
        // Shows the LOOK list for the given tab, under the given title.
        activity.startActivity(new Intent(activity, PostListActivity.class).putExtra("postListType", PostListActivity.PostListType.LOOK)
                .putExtra("tab", tab).putExtra("Title", title));
    }

    public static void openLookSalon(Activity activity, String tab, boolean backToBc) {
        // Shows the same LOOK list as openLooksPage, with BackToBC in place of a title.
        activity.startActivity(new Intent(activity, PostListActivity.class).putExtra("postListType", PostListActivity.PostListType.LOOK)
                .putExtra("tab", tab).putExtra("BackToBC", backToBc));
    }

    public static void openEngagementList(Activity activity, String actKey, String title) {
        activity.startActivity(new Intent(activity, EngagementListActivity.class).putExtra("actKey", actKey).putExtra("Title", title));
    }

    public static void openSearch(Activity activity, String keyword, boolean backToBc) {
        activity.startActivity(new Intent(activity, PfSearchActivity.class).putExtra("SearchKeyword", keyword).putExtra("BackToBC", backToBc));
    }

    public static void openSearch(Activity activity, boolean showKeyboard, String keyword, boolean backToBc, String source) {
        // Like the shorter overload, but it also says whether the keyboard shows and which source
        // opened the search.
        activity.startActivity(new Intent(activity, PfSearchActivity.class).putExtra("SearchKeyword", keyword)
                .putExtra("ShowKeyboard", showKeyboard).putExtra("BackToBC", backToBc).putExtra("SourceType", source));
    }

    public static void openImage(Activity activity, Uri uri, String sourceApp, String sourceType) {
        // A null uri is ignored without any sign. Otherwise the viewer gets the uri as a string
        // under "PhotoUri".
        if (uri != null) {
            activity.startActivity(new Intent(activity, PhotoViewerActivity.class).putExtra("PhotoUri", uri.toString()));
        }
    }

    /**
     * The string is parsed into a Uri first, with no source app or type.
     */
    public static void openImage(Activity activity, String uri) { openImage(activity, Uri.parse(uri), null, null); }

    public static void openVideo(Activity activity, Uri uri, VideoPlayCtrl.ViewType viewType, VideoPlayCtrl.Orientation orientation,
            long aspectRatioHeight, long aspectRatioWidth, int startTime, Uri cover) {
        // Always uses request code 0. The extra keys must match the ones VideoPlayActivity reads,
        // character for character.
        activity.startActivityForResult(new Intent(activity, VideoPlayActivity.class).putExtra("MP4VideoUri", uri)
                .putExtra("MP4VideoViewType", viewType).putExtra("MP4VideoOrientation", orientation)
                .putExtra("MP4VideoAspectatioWidth", aspectRatioWidth).putExtra("MP4VideoAspectRatioHeight", aspectRatioHeight)
                .putExtra("MP4VideoStartTime", startTime).putExtra("CoverUri", cover), 0);
    }

    // Creating posts

    /** The sheet of ways to post (photo, link, message). */
    public static void openCreatePost(Activity activity, boolean alignCenter) {
        // alignCenter goes straight to the post-options sheet.
        activity.startActivity(new Intent(activity, WritePostOptionActivity.class).putExtra("alignCenter", alignCenter));
    }

    public static void openCreatePost(Activity activity) { openCreatePost(activity, false); }

    /**
     * Without a category, no CategoryId or CategoryType extras are put. With one, both come from
     * the category's id and defaultType.
     */
    public static void openCreatePost(Activity activity, CircleType category, boolean alignCenter) {
        Intent intent = new Intent(activity, WritePostOptionActivity.class).putExtra("alignCenter", alignCenter);
        if (category != null) {
            intent.putExtra("CategoryId", category.id).putExtra("CategoryType", category.defaultType);
        }
        activity.startActivity(intent);
    }

    public static void openCreatePostFrom(Activity activity, String source) { openCreatePost(activity, false); }

    public static void startCreatePostFromImages(Activity activity, long categoryId, ArrayList<String> paths, String content, boolean isForceToFeed,
            String title, String link, String tags, String categoryType) {
        // The paths go as a string list under "FilePath". The remaining values go under their own
        // keys, even when null.
        activity.startActivity(new Intent(activity, WritePostActivity.class).putExtra("CategoryId", categoryId)
                .putStringArrayListExtra("FilePath", paths).putExtra("Content", content).putExtra("IsForceToFeed", isForceToFeed)
                .putExtra("Title", title).putExtra("Link", link).putExtra("CategoryType", categoryType));
    }

    public static void startCreatePostFromImage(Activity activity, String path, long categoryId, String categoryType) {
        // Wraps the one path in a list, with no content, title or link.
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        startCreatePostFromImages(activity, categoryId, paths, null, false, null, null, null, categoryType);
    }

    public static void startCreateLinkPost(Activity activity, String link, int mode) {
        // Starts the post writer with no images and category -1, carrying only the link.
        startCreatePostFromImages(activity, -1L, new ArrayList<String>(), null, false, null, link, null, null);
    }

    public static void startWritePost(Activity activity, int mode) {
        // Starts an empty post writer with category -1.
        startCreatePostFromImages(activity, -1L, new ArrayList<String>(), null, false, null, null, null, null);
    }

    // People

    public static void openUserProfile(Activity activity, long userId, MeTabItem.MeListMode mode, String tab, String sourceType,
            String campaign, boolean showProducts) {
        // The profile screen gets the user, list mode, tab and source under separate keys.
        activity.startActivity(new Intent(activity, MeActivity.class).putExtra("UserId", userId).putExtra("MeListMode", mode)
                .putExtra("tab", tab).putExtra("SourceType", sourceType).putExtra("referrerCampaign", campaign)
                .putExtra("ShowProducts", showProducts));
    }

    public static void openUserProfile(Activity activity, long userId, MeTabItem.MeListMode mode) { openUserProfile(activity, userId, mode, null, null, null, false); }
    public static void openUserPage(Activity activity, long userId, MeTabItem.MeListMode mode) { openUserProfile(activity, userId, mode, null, null, null, false); }
    public static void showUserPage(Activity activity, long userId, MeTabItem.MeListMode mode, String tab) { openUserProfile(activity, userId, mode, tab, null, null, false); }

    public static void openUserList(Activity activity, NetworkUser.UserListType type, Long ownerId, Long targetId) {
        // Uses MeActivity with a list type, so the screen shows a user list rather than a profile.
        activity.startActivity(new Intent(activity, MeActivity.class)
                .putExtra("UserListType", type).putExtra("UserId", ownerId).putExtra("TargetId", targetId));
    }

    public static void openUserListPage(Activity activity, NetworkUser.UserListType type) {
        // The same list type goes to PostListActivity, tagged as a USER list.
        activity.startActivity(new Intent(activity, PostListActivity.class).putExtra("postListType", PostListActivity.PostListType.USER)
                .putExtra("UserListType", type));
    }

    public static void openChat(Activity activity, Object group, String msrId, boolean preview) {
        // The chat screen lives in the chat library; it is named, not linked, so this tier builds alone.
        Intent intent = new Intent().setClassName(activity, "com.torletro.you.activity.ChatDialogActivity").putExtra("msrId", msrId).putExtra("Preview", preview);
        // The group is sent as its toString text. A null group leaves the "Group" extra out. A
        // missing chat screen throws ActivityNotFoundException, which is not caught.
        if (group != null) {
            intent.putExtra("Group", group.toString());
        }
        activity.startActivity(intent);
    }

    // Circles

    public static void openCircleDetail(Activity activity, CircleDetail circle) {
        // ListMode tells GeneralWaterFallActivity what to show. Here 2 means one circle, 3 means
        // the circle editor, and 1 means a type or discover list.
        activity.startActivity(new Intent(activity, GeneralWaterFallActivity.class).putExtra("ListMode", 2)
                .putExtra("Title", circle.circleName).putExtra("CircleDetail", circle.toString()));
    }

    public static void openCircle(Activity activity, Long userId, Long circleId) {
        activity.startActivity(new Intent(activity, GeneralWaterFallActivity.class).putExtra("ListMode", 2)
                .putExtra("UserId", userId).putExtra("CircleId", circleId));
    }

    public static void openEditCircle(Activity activity, CircleDetail circle, boolean edit) {
        // A null circle is put as a null string, for a new circle.
        activity.startActivity(new Intent(activity, GeneralWaterFallActivity.class).putExtra("ListMode", 3)
                .putExtra("CircleDetail", circle == null ? null : circle.toString()).putExtra("Edit", edit));
    }

    public static void openCircleType(Activity activity, String name, Long typeId, String defaultType, boolean a, boolean b, boolean c, String source) {
        // The type id goes as a Long under "CircleTypeId", next to the name used as the title.
        activity.startActivity(new Intent(activity, GeneralWaterFallActivity.class).putExtra("ListMode", 1)
                .putExtra("Title", name).putExtra("CircleTypeId", typeId).putExtra("DefaultType", defaultType).putExtra("SourceType", source));
    }

    /**
     * type must not be null, because its fields are read directly.
     */
    public static void openCircleType(Activity activity, CircleType type, String source) { openCircleType(activity, type.circleTypeName, type.id, type.defaultType, false, false, false, source); }
    public static void openCircleList(Activity activity, String name, Long typeId, String defaultType, boolean a, boolean b, boolean c, String source) { openCircleType(activity, name, typeId, defaultType, a, b, c, source); }

    public static void openDiscover(Activity activity, String title, Long circleId, String typeId, boolean a, boolean b, boolean c, String source) {
        // Here "CircleTypeId" is a String extra, while openCircleType puts a Long under the same
        // key.
        activity.startActivity(new Intent(activity, GeneralWaterFallActivity.class).putExtra("ListMode", 1)
                .putExtra("Title", title).putExtra("CircleId", circleId).putExtra("CircleTypeId", typeId).putExtra("SourceType", source));
    }

    // Shop, products, events

    /** The shop's home page (the init's store.home): the discover tab's shop, with the bottom bar. */
    public static void openShop(Activity activity, CircleType type, String sourceType) {
        // Opens the shop home in DiscoverWebShopActivity.
        openShopHome(activity, DiscoverWebShopActivity.class, sourceType);
    }

    /** The shop's home page for a shop category, in the web shop. */
    public static void openShopType(Activity activity, CircleType type, String sourceType) {
        // Opens the same shop home in PfWebShopActivity.
        openShopHome(activity, PfWebShopActivity.class, sourceType);
    }

    private static void openShopHome(Activity activity, Class<? extends Activity> screen, String sourceType) {
        // If the config or its store section is missing, the screen still starts, with a null
        // "RedirectUrl".
        String home = ApiClient.config != null && ApiClient.config.store != null ? ApiClient.config.store.home : null;
        activity.startActivity(new Intent(activity, screen).putExtra("SourceType", sourceType).putExtra("RedirectUrl", home));
    }

    public static void openShopPage(Activity activity, Long eventId, String locale, boolean isShopMode, String sourceType, Uri link,
            String sourceId, String typeName) {
        // A null link leaves the intent's data unset. The event id and locale go alongside.
        activity.startActivity(new Intent(activity, EventPostsActivity.class).putExtra("eventId", eventId).putExtra("locale", locale)
                .putExtra("IsShopMode", isShopMode).putExtra("SourceType", sourceType).putExtra("SourceId", sourceId)
                .putExtra("typeName", typeName).setData(link));
    }

    public static void openProduct(Activity activity, long skuId, String itemGuid, boolean isFromYmk, String formerPage, String sourceType, String sourceId) {
        // The product is named by sku id and item guid, with the page it was opened from.
        activity.startActivity(new Intent(activity, PfProductReviewActivity.class).putExtra("bcSkuId", skuId).putExtra("itemGuid", itemGuid)
                .putExtra("isFromYMK", isFromYmk).putExtra("former_page", formerPage).putExtra("SourceType", sourceType)
                .putExtra("SourceId", sourceId));
    }

    public static void writeProductReview(Activity activity, boolean isFullReview, Sku.SkuInfo skuInfo, int itemIndex) {
        // skuInfo must not be null. Its text form and its id are both put.
        activity.startActivity(new Intent(activity, WriteProductReviewActivity.class).putExtra("isFullReview", isFullReview)
                .putExtra("skuInfo", skuInfo.toString()).putExtra("bcSkuId", skuInfo.id).putExtra("itemIndex", itemIndex));
    }

    public static void viewProductReview(Activity activity, Long postId, String completePost, Long skuId, Sku.SkuInfo skuInfo) {
        // Always opens as a full review, with the post's content as a string.
        activity.startActivity(new Intent(activity, WriteProductReviewActivity.class).putExtra("PostId", postId)
                .putExtra("CompletePost", completePost).putExtra("bcSkuId", skuId).putExtra("skuInfo", skuInfo.toString())
                .putExtra("isFullReview", true));
    }

    public static void openEventList(Activity activity, EventListType type, boolean backToBc, String title, boolean hasUpArrow) {
        activity.startActivity(new Intent(activity, FreeSampleListActivity.class).putExtra("eventListType", type)
                .putExtra("Title", title).putExtra("BackToBC", backToBc));
    }

    public static void openEvent(Activity activity, Long eventId, String eventInfo, boolean fromDeepLink) {
        // Shares BeautyBuzzActivity with openContest. This one carries the event's info text, and
        // the other carries a source type.
        activity.startActivity(new Intent(activity, BeautyBuzzActivity.class).putExtra("eventId", eventId).putExtra("eventInfo", eventInfo)
                .putExtra("IsFromDeepLink", fromDeepLink));
    }

    public static void openContest(Activity activity, Long eventId, String sourceType, boolean fromDeepLink) {
        activity.startActivity(new Intent(activity, BeautyBuzzActivity.class).putExtra("eventId", eventId).putExtra("SourceType", sourceType)
                .putExtra("IsFromDeepLink", fromDeepLink));
    }

    public static void openFreeSampleMessage(Activity activity, Long eventId) {
        activity.startActivity(new Intent(activity, FreeSampleActivity.class).putExtra("eventId", eventId));
    }

    public static void openHoroscope(Activity activity, String sign, boolean fromDeepLink) {
        // Always uses the HOROSCOPE list type, with the sign.
        activity.startActivity(new Intent(activity, FreeSampleListActivity.class).putExtra("eventListType", EventListType.HOROSCOPE)
                .putExtra("sign", sign).putExtra("IsFromDeepLink", fromDeepLink));
    }

    public static void openRewardPage(Activity activity) {
        // Each level down to listRedLog is checked. If any is null, no page opens.
        if (ApiClient.config != null && ApiClient.config.credit != null && ApiClient.config.credit.listRedLog != null) {
            openWebPage(activity, ApiClient.config.credit.listRedLog, WEB_PAGE);
        }
    }

    // Live (the live feature is off: its openers open the main screen)

    public static void openLive(Activity activity, Long liveId, String sourceType) { startMainActivity(activity); }
    public static void openLiveEpg(Activity activity, LiveConst.LiveEpgMode mode, Long brandId) { startMainActivity(activity); }
    public static void openLiveSchedule(Activity activity) { startMainActivity(activity); }

    // Cloud album

    public static void openCloudPhotoViewer(Activity activity, Bundle extras) {
        // Every key of the given bundle is copied onto the intent, so the caller decides all the
        // extras.
        activity.startActivity(new Intent(activity, CloudAlbumDetailActivity.class).putExtras(extras));
    }

    // Camera

    /** The selfie camera; onFail runs when it can't be opened. */
    public static void startCamera(Activity activity, int requestCode, String source, Runnable onFail, boolean selfie,
            String extra1, String extra2, String mode) {
        // The camera is named by its class name, with the source and camera mode as extras.
        Intent intent = new Intent().setClassName(activity, FUNCAM_ACTIVITY).putExtra("Source", source).putExtra("CameraMode", mode);
        try {
            // A negative request code, such as -1, gives a plain start with no result. Zero or
            // more asks for a result.
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // Runs only when the camera screen can't be found. A null onFail leaves the failure
            // silent.
            if (onFail != null) {
                onFail.run();
            }
        }
    }
}
