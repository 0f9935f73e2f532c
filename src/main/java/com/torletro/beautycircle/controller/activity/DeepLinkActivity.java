/*
 * Routes an incoming deep-link URI to the matching app screen, after optional GDPR consent, and
 * records where the launch came from. onCreate checks that the intent has data, then calls
 * handleIntent either directly or once the user agrees to the GDPR dialog. handleIntent picks the
 * URI from a "DeepLink" string extra or the intent data and passes it to handleUri. handleUri
 * works out the source type and id, logs them through DeviceIdentity, then compares the parsed
 * host with string resources in turn and opens the first screen that matches. Post links load the
 * post asynchronously in openPost, which finishes the activity itself; other links finish once
 * handleUri returns.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.BHome;
import com.torletro.beautycircle.controller.clflurry.BenchmarkNetwork;
import com.torletro.beautycircle.controller.clflurry.LiveSourceTracker;
import com.torletro.beautycircle.controller.clflurry.MkdWebPromoteEvent;
import com.torletro.beautycircle.controller.clflurry.NotificationSubPageViewEvent;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.GdprManager;
import com.torletro.beautycircle.utility.LiveConst;
import com.torletro.beautycircle.utility.LiveStubs;
import com.renvivel.analytics.DeviceIdentity;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.LifecycleChecks;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

/**
 * Has no layout of its own: every path either starts another screen or does nothing, and then
 * finishes, so it acts only as a dispatcher.
 */
public class DeepLinkActivity extends BaseActivity {
    /**
     * Shared list of parsed URIs, filled by handleUri for each link handled and by recordUri for
     * URIs given as strings; entries are only ever added here.
     */
    public static ArrayList<Uri> recentUris = new ArrayList<Uri>();
    /**
     * Reset to false at the start of each handleUri call and set to true only just before a chat
     * is opened from a message link, so other screens can see whether the chat came from a deep
     * link.
     */
    public static boolean openedFromDeepLink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both base-class flags are switched off before any routing so this dispatcher does not
        // run the base activity's usual checks or flow.
        baseCheckEnabled = baseFlowEnabled = false;

        final Intent intent = getIntent();
        // Both checks are needed: a launch with no data finishes at once, even when a "DeepLink"
        // extra is present, since handleIntent is only reached from the else branch.
        if (intent == null || intent.getData() == null) {
            // Got invalid intent data
            finish();
        } else {
            // When consent is still required, routing waits until the user agrees; if the dialog
            // is never accepted, handleIntent is not called from here.
            if (GdprManager.shouldShowGdpr()) {
                GdprManager.showGdprDialog(this, new GdprManager.AgreeListener() {
                    @Override
                    public void onAgree() {
                        handleIntent(intent);
                    }
                });
            } else {
                // Without a pending GDPR dialog the link is handled at once and the policy status
                // is refreshed afterwards.
                handleIntent(intent);
                GdprManager.refreshPolicyStatus();
            }
        }
    }

    /**
     * Chooses the URI source, runs handleUri, and finishes the activity only when handleUri
     * returns true or throws; a false result leaves finishing to openPost's callbacks.
     */
    private void handleIntent(final Intent intent) {
        // A "DeepLink" string extra takes priority over the intent's data URI.
        String uriStr = intent.getStringExtra("DeepLink");
        boolean finish;
        // For the data URI only NumberFormatException is caught, which covers the Long.parseLong
        // calls for the uid and brand id parameters; any other exception from handleUri
        // propagates.
        if (uriStr == null) {
            try {
                finish = handleUri(intent.getData());
            } catch (NumberFormatException e) {
                Log.e(e);
                finish = true;
            }
        } else {
            // For a URI parsed from the extra, any Exception is caught and logged, and the
            // activity finishes.
            try {
                finish = handleUri(Uri.parse(uriStr));
            } catch (Exception e) {
                Log.e(e);
                finish = true;
            }
        }

        // Finishing is skipped only for post links, where openPost still has a dialog and a
        // pending load.
        if (finish) {
            finish();
        }
    }

    /**
     * Parses a URI string and appends it to recentUris; a NullPointerException from parsing is
     * swallowed, so nothing is added and the caller sees no error.
     */
    public static void recordUri(String uri) {
        try {
            Uri u = Uri.parse(uri);
            recentUris.add(u);
        } catch (NullPointerException e) {
        }
    }

    /**
     * @return true if DeepLinkActivity need to finish
     */
    private boolean handleUri(final Uri uri) {
        // Parses the URI into host, id, path and target; the result is also captured by the
        // message runnable below, which may run later.
        final DeepLinkParser.DeepLinkResult r = DeepLinkParser.parse(uri);
        recentUris.add(uri);
        // Source parameters are case sensitive, so "SourceType" is read first and "sourceType" is
        // the fallback; SourceId has no lowercase fallback.
        String sourceType = uri.getQueryParameter("SourceType");
        String sourceId = uri.getQueryParameter("SourceId");
        if (sourceType == null) {
            sourceType = uri.getQueryParameter("sourceType");
        }
        // When the link carries no source type but a push launch is still pending with launch type
        // "push_notification", the source becomes "Push_Notification" with the launch id; for
        // example a push launch with no query string reports that pair instead of null.
        if (sourceType == null && DeviceIdentity.pendingPushLaunch && "push_notification".equals(DeviceIdentity.getLaunchType())) {
            sourceType = "Push_Notification";
            sourceId = DeviceIdentity.getLaunchId();
        }
        DeviceIdentity.setSourceType(sourceType);
        DeviceIdentity.setSourceId(sourceId);
        // Cleared on every call so a later deep link in the same process does not inherit the
        // push-notification source.
        DeviceIdentity.pendingPushLaunch = false;
        // Campaign referrer comes from the activity's own intent extras, not from the URI, even
        // when the URI was taken from the "DeepLink" extra.
        String sourceExtra = getIntent().getStringExtra("referrerCampaign");
        String affiliateType = uri.getQueryParameter("affiliateType");
        String campaign = uri.getQueryParameter("campaign");
        // ReDirectMode defaults to false when missing; it is only forwarded on the event and
        // free-sample route.
        boolean redirect = uri.getBooleanQueryParameter("ReDirectMode", false);
        updateSource(sourceType, campaign);
        recordSource(uri, sourceType, sourceId);
        openedFromDeepLink = false;

        Log.debug("host=", r.host, ", id=", r.id);

        // Each host is matched with equals against a string resource in the order below, so only
        // the first matching branch runs; an unknown host opens nothing and still returns true.
        if (r.host == null) {
            Log.e("host is null");
        } else if (r.host.equals(getString(R.string.bc_host_feed))) {
            Intents.showFeed(this, Intents.TabMode.FOLLOW_MODE);
        } else if (r.host.equals(getString(R.string.bc_host_discover))) {
            // With an id, discover opens that item; otherwise a defaultType parameter opens that
            // type with id -1; with neither, the trending feed is shown.
            String typeId = uri.getQueryParameter("defaultType");
            if (r.id != null) {
                Intents.openDiscover(this, "", r.id, null, false, true, false, sourceType);
            } else if (typeId != null) {
                Intents.openDiscover(this, "", -1L, typeId, false, false, true, sourceType);
            } else {
                Intents.showFeed(this, Intents.TabMode.TRENDING_MODE);
            }
        } else if (r.host.equals(getString(R.string.bc_host_post))) {
            // A missing id becomes -1 before the call, so openPost receives a non-null id here;
            // returning false keeps the activity alive until the post load completes.
            openPost(r.id == null ? -1 : r.id, sourceType, sourceExtra, sourceId, affiliateType, uri);
            return false;
        } else if (r.host.equals(getString(R.string.bc_host_profile))) {
            // A Following=true parameter only logs a home click event before the profile routing
            // below.
            boolean sourceFollowing =  uri.getBooleanQueryParameter("Following", false);
            if (sourceFollowing) {
                new BHome("click", "following", "follow_profile", false, 0);
            }
            // A missing id or the signed-in user's own id opens the ME tab of the main page
            // instead of a user profile.
            if (r.id == null || r.id.equals(AccountManager.getUserId())) {
                Intents.showMainPage(this, MainActivity.TabPage.ME);
            } else {
                String tabString = uri.getQueryParameter("tab");
                String subTabString = uri.getQueryParameter("subtab");
                // The tab parameter is compared case-insensitively with each mode's toString; a
                // missing or unmatched value leaves the mode as Unknown, and only the Products
                // mode sets the products flag.
                MeTabItem.MeListMode meTabMode = MeTabItem.MeListMode.Unknown;
                if (tabString != null) {
                    if (tabString.equalsIgnoreCase(MeTabItem.MeListMode.Circle.toString())) {
                        meTabMode = MeTabItem.MeListMode.Circle;
                    } else if (tabString.equalsIgnoreCase(MeTabItem.MeListMode.Post.toString())) {
                        meTabMode = MeTabItem.MeListMode.Post;
                    } else if (tabString.equalsIgnoreCase(MeTabItem.MeListMode.Like.toString())) {
                        meTabMode = MeTabItem.MeListMode.Like;
                    } else if (tabString.equalsIgnoreCase(MeTabItem.MeListMode.Follower.toString())) {
                        meTabMode = MeTabItem.MeListMode.Follower;
                    } else if (tabString.equalsIgnoreCase(MeTabItem.MeListMode.Following.toString())) {
                        meTabMode = MeTabItem.MeListMode.Following;
                    } else if (tabString.equalsIgnoreCase(MeTabItem.MeListMode.Products.toString())) {
                        meTabMode = MeTabItem.MeListMode.Products;
                    } else if (tabString.equalsIgnoreCase(MeTabItem.MeListMode.Photos.toString())) {
                        meTabMode = MeTabItem.MeListMode.Photos;
                    } else if (tabString.equalsIgnoreCase(MeTabItem.MeListMode.Look.toString())) {
                        meTabMode = MeTabItem.MeListMode.Look;
                    }
                }

                boolean isShowProducts = meTabMode == MeTabItem.MeListMode.Products;
                Intents.openUserProfile(this, r.id, meTabMode, subTabString, sourceType, campaign, isShowProducts);
            }
        } else if (r.host.equals(getString(R.string.bc_host_notifications))) {
            String tabString = uri.getQueryParameter("tab");
            // The tab parameter is matched case-insensitively to PEOPLE, YOU or MESSAGES; MESSAGES
            // is accepted only when BcLib.hasBcMessage is set, otherwise the tab stays INVALID.
            Intents.NotificationTab targetTab = Intents.NotificationTab.INVALID;
            if (tabString != null) {
                if (tabString.equalsIgnoreCase(Intents.NotificationTab.PEOPLE.toString())) {
                    targetTab = Intents.NotificationTab.PEOPLE;
                } else if (tabString.equalsIgnoreCase(Intents.NotificationTab.YOU.toString())) {
                    targetTab = Intents.NotificationTab.YOU;
                } else if (tabString.equalsIgnoreCase(Intents.NotificationTab.MESSAGES.toString())
                        && BcLib.hasBcMessage) {
                    targetTab = Intents.NotificationTab.MESSAGES;
                }
            }
            Intents.openNotifications(this, targetTab);
        } else if (r.host.equals(getString(R.string.bc_host_create_post))) {
            Intents.openCreatePost(this);
        } else if (r.host.equals(getString(R.string.bc_host_circle))) {
            String uid = uri.getQueryParameter("uid");
            // A missing uid becomes -1; a non-numeric uid throws NumberFormatException, which
            // handleIntent catches.
            Long userId = uid != null ? Long.valueOf(Long.parseLong(uid)) : -1;
            Intents.openCircle(this, userId, r.id);
        }  else if (r.host.equals(getString(R.string.bc_host_resume))) {
            // Opens the launcher only when this activity is the root of its task; otherwise
            // finishing simply returns to the screen beneath it.
            if (isTaskRoot()) {
                Intents.openLauncher(this, "");
            }
        } else if (r.host.equals(getString(R.string.bc_host_event))
                || r.host.equals(getString(R.string.bc_host_free_sample))
                || r.host.equals(getString(R.string.bc_host_free_sample_apply))) {
            // Event and free sample pages
            Intent intent = getIntent();
            // Reuses this activity's own intent, so its data and all extras reach
            // FreeSampleActivity together with the redirect flag.
            intent.putExtra("ReDirectMode", redirect);
            intent.setClass(this, FreeSampleActivity.class);
            startActivity(intent);
        } else if (r.host.equals(getString(R.string.bc_host_free_sample_listuser))) {
            Intents.openUserList(this, NetworkUser.UserListType.EVENT_SELECTED_USER, 0L, r.id);
        } else if (r.host.equals(getString(R.string.bc_host_free_sample_message))) {
            Intents.openFreeSampleMessage(this, r.id);
        } else if (r.host.equals(getString(R.string.bc_host_beautyist))) {
            Intents.openUserList(this, NetworkUser.UserListType.CELEBRITIES, null, null);
        } else if (r.host.equals(getString(R.string.bc_host_contest))) {
            // Without an id the contest list is shown; with an id the contest opens, and
            // IsFromDeepLink defaults to true when the parameter is absent.
            if (r.id == null) {
                Intents.openEventList(this, Intents.EventListType.CONTEST, true, null, false);
            } else {
                boolean IsFromDeepLink = uri.getBooleanQueryParameter("IsFromDeepLink", true);
                Intents.openContest(this, r.id, sourceType, IsFromDeepLink);
            }
        } else if (r.host.equals(getString(R.string.bc_host_look_salon))) {
            Intents.openLookSalon(this, uri.getQueryParameter("tab"), true);
        } else if (r.host.equals(getString(R.string.bc_host_search_tag))) {
            // Search and tag search open only when the parsed path is present; otherwise nothing
            // is opened and the activity still finishes.
            if (r.path != null) // Hashtag
                Intents.openTagSearch(this, r.path, false);
        } else if (r.host.equals(getString(R.string.bc_host_search))) {
            if (r.path != null) // KeyWord
                Intents.openSearch(this, r.path, false);
        } else if (r.host.equals(getString(R.string.bc_host_beauty_index))) {
            // Without an id the beauty-buzz event list opens; with an id that single event opens.
            if (r.id == null) {
                Intents.openEventList(this, Intents.EventListType.BEAUTY_BUZZ, true, null, false);
            } else {
                Intents.openEvent(this, r.id, null, true);
            }
        } else if (r.host.equals(getString(R.string.bc_host_bc_message))) {
            Intents.openNotifications(this, Intents.NotificationTab.MESSAGES);
            // The chat is opened in a runnable because it needs the API client; the notifications
            // screen opens first so the chat sits above it.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    NotificationSubPageViewEvent.source = "PUSH_NOTIFICATION";
                    // The "Group" extra is checked before "msrId"; if neither extra exists only
                    // the notifications screen is shown.
                    if (getIntent().hasExtra("Group")) {
                        openedFromDeepLink = true;
                        Intents.openChat(DeepLinkActivity.this, getIntent().getStringExtra("Group"), null, false);
                    } else if (getIntent().hasExtra("msrId")) {
                        openedFromDeepLink = true;
                        String msrId = getIntent().getStringExtra("msrId");
                        Intents.openChat(DeepLinkActivity.this, null, msrId, false);
                    }
                }
            };
            // When the client is ready the chat opens at once; otherwise the runnable is stored as
            // the client's pending task, a timing tag is set, and initialization starts.
            if (ApiClient.isReady()) {
                runnable.run();
            } else {
                ApiClient.pendingTask = runnable;
                BenchmarkNetwork.timingTag = BenchmarkNetwork.bcMessageTag;
                ApiClient.initialize();
            }
        } else if (r.host.equals(getString(R.string.bc_host_messages))){
            Intents.openNotifications(this, Intents.NotificationTab.MESSAGES);
            // Same deferral as above, but the MSR id comes from the URI's "MSRId" parameter and no
            // chat opens when it is missing.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String msrId = uri.getQueryParameter("MSRId");
                    // Preview mode is on only when the parsed path equals "preview", ignoring
                    // case.
                    boolean isPreviewEnabled = "preview".equalsIgnoreCase(r.path);
                    if (msrId != null) {
                        openedFromDeepLink = true;
                        Intents.openChat(DeepLinkActivity.this, null, msrId, isPreviewEnabled);
                    }
                }
            };
            if (ApiClient.isReady()) {
                runnable.run();
            } else {
                ApiClient.pendingTask = runnable;
                BenchmarkNetwork.timingTag = BenchmarkNetwork.messagesTag;
                ApiClient.initialize();
            }
        } else if (r.host.equals(getString(R.string.bc_host_bc_feedback))) {
            Intents.openFeedback(this, EditFeedbackActivity.createFeedbackSetting(), R.layout.bc_activity_edit_feedback, R.layout.bc_activity_preview_feedback);
        } else if (r.host.equals(getString(R.string.bc_host_horoscope))) {
            String sign = uri.getQueryParameter("sign");
            // A sign parameter is upper-cased before use; a missing sign passes null.
            sign = sign != null ? sign.toUpperCase() : sign;
            Intents.openHoroscope(this, sign, true);
        } else if (r.host.equals(getString(R.string.bc_host_comment))) {
            // A missing id becomes post id -1.
            long postId = r.id != null ? r.id : -1;
            String postSort = uri.getQueryParameter("s");
            // The "s" parameter is parsed as the starting comment position; a missing or
            // non-numeric value fails parsing, is logged, and leaves the position null.
            Long startCommentPosition = null;
            try {
                startCommentPosition = Long.parseLong(postSort);
            } catch (NumberFormatException e) {
                Log.warn("s=", postSort, ", ", e);
            }
            Intents.openComments(this, null, postId, startCommentPosition, false, 2, sourceExtra);
        } else if (r.host.equals(getString(R.string.bc_host_signup))) {
            Intents.openSignUp(this);
        } else if (r.host.equals(getString(R.string.bc_host_weeklystar))) {
            Intents.openUserList(this, NetworkUser.UserListType.WEEKLY_STARS, null, null);
        } else if (r.host.equals(getString(R.string.bc_host_signupdialog))) {
            String source = null;
            // Only the exact value "1" for mkd marks the sign-up dialog as coming from the "mkd"
            // flow and logs a promote event.
            boolean isMkdFlow = "1".equals(uri.getQueryParameter("mkd"));
            if (isMkdFlow) {
                source = "mkd";
                new MkdWebPromoteEvent("join_now");
            }
            Intents.openSignUpDialog(this, source, null);
         } else if (r.host.equals(getString(R.string.bc_host_product))) {
            String bcSkuId = uri.getQueryParameter("bcSkuId");
            String itemGuid = uri.getQueryParameter("itemGuid");
            // A missing or non-numeric bcSkuId leaves skuId at -1, and a product opens only for a
            // positive id, so zero is ignored as well.
            long skuId = -1;
            try {
                skuId = Long.parseLong(bcSkuId);
            } catch (Exception e) {
                Log.warn(e);
            }
            if (skuId > 0) {
                Intents.openProduct(this, skuId, itemGuid, false, null, sourceType, sourceId);
            }
        } else if (r.host.equals(getString(R.string.bc_host_engagement_list))) {
            // A Title matching one of the like, comment or circle count strings logs the matching
            // home click event; the list opens with any title, including null.
            String title = uri.getQueryParameter("Title");
            if (title != null) {
                if (title.equals(getString(R.string.bc_countpattern_like_count_title))) {
                    new BHome("click", "following", "follow_like", false, 0);
                } else if (title.equals(getString(R.string.bc_countpattern_comment_count_title))) {
                    new BHome("click", "following", "follow_comment", false, 0);
                } else if (title.equals(getString(R.string.bc_countpattern_circle_count_title))) {
                    new BHome("click", "following", "follow_circlein", false, 0);
                }
            }
            Intents.openEngagementList(this, r.target, title);
        } else if (r.host.equals(getString(R.string.bc_host_live))) {
            // An empty or missing source type is reported as "DeepLink" for live links.
            String finalSourceType = TextUtils.isEmpty(sourceType) ? "DeepLink" : sourceType;
            Intents.openLive(this, r.id, finalSourceType);
        } else if (r.host.equals(getString(R.string.bc_host_live_schedule))) {
            Intents.openLiveSchedule(this);
        } else if (r.host.equals(getString(R.string.bc_host_live_show_schedule))) {
            // Show-schedule links read "brandUserId" while EPG links read "BRAND_USER_ID"; both
            // default to brand 0 when empty and open EPG mode, and a non-numeric value throws
            // NumberFormatException.
            String showIdStr = uri.getQueryParameter("brandUserId");
            long brandId = !TextUtils.isEmpty(showIdStr) ? Long.parseLong(showIdStr) : 0;
            Intents.openLiveEpg(this, LiveConst.LiveEpgMode.Epg, brandId);
        } else if (r.host.equals(getString(R.string.bc_host_live_epg))) {
            String showIdStr = uri.getQueryParameter("BRAND_USER_ID");
            long brandId = !TextUtils.isEmpty(showIdStr) ? Long.parseLong(showIdStr) : 0;
            Intents.openLiveEpg(this, LiveConst.LiveEpgMode.Epg, brandId);
        } else if (r.host.equals(getString(R.string.bc_host_live_onair))) {
            // Starts a live-info fetch with an empty list and this activity.
            LiveStubs.fetchLiveInfo(new ArrayList<>(), this);
        } else if (r.host.equals(getString(R.string.bc_host_reward_page))) {
            Intents.openRewardPage(this);
        } else if (r.host.equals(getString(R.string.bc_host_special_event))) {
            String locale = uri.getQueryParameter("locale");
            String typeName = uri.getQueryParameter("typeName");
            Intents.openShopPage(this, r.id, locale, false, null, uri, sourceId, typeName);
        } else if (r.host.equals(getString(R.string.bc_host_shop_list))) {
            String locale = uri.getQueryParameter("locale");
            Intents.openShopPage(this, r.id, locale, true, sourceType, uri, sourceId, null);
        } else if (r.host.equals(getString(R.string.bc_host_upgrade))) {
            // Opens the store listing for this app's own package name.
            PackageUtils2.openMarket(this, PfCommon.getContext().getPackageName(), "BeautyCircle", "suggest_update_app");
        } else if (r.host.equals(getString(R.string.bc_host_follow_us))) {
            BeautyCircleUtils.openFacebookPage(this);
        } else  if (r.host.equals(getString(R.string.ycs_host_launcher))){
            Intents.openLauncher(this, "");
        } else if (r.host.equals(getString(R.string.bc_host_login))){
            // The parsed path is passed as the login method.
            AccountManager.loginWith(r.path);
        } else if (r.host.equals(getString(R.string.bc_host_action))) {
            // Change to the ymk scheme and fire a cross-app intent
            Uri ycpUri = Uri.parse(uri.toString().replaceFirst(getString(R.string.bc_scheme_ybc), getString(R.string.ymk_scheme)));
            // The rewritten URI differs only in its first occurrence of the ybc scheme string,
            // which is replaced by the ymk scheme before the action intent is sent.
            Intents.openActionUri(this, ycpUri);
        } else if (r.host.equals(getString(R.string.bc_host_action_redirect))) {
            // Fire an internal redirect intent
            Intents.openActionUri(this, uri);
        }

        return true;
    }

    /**
     * Loads the post, first locally and then from the network if needed, shows a blocking progress
     * dialog meanwhile, and finishes the activity from its callbacks.
     */
    private void openPost(final Long postId, final String sourceType, final String sourceExtra, final String sourceId, final String affiliateType, final Uri uri) {
        // A null id returns before any dialog is shown and leaves the activity open.
        if (postId == null) {
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.bc_waiting_text));
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled, so the user waits until a callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // One callback serves both the local and the network load chains, so its handling is the
        // same whichever source yields the post.
        final PromisedTask.PromisedTaskCallback callback = new PromisedTask.PromisedTaskCallback() {
            @Override
            protected void onDone(Object postObj) {
                handlePost((Post)postObj);
            }

            protected void handlePost(Post mainPost) {
                // Results that arrive after the activity is no longer alive are dropped, with no
                // dialog dismissal or navigation.
                if (!LifecycleChecks.forActivity(DeepLinkActivity.this).isAlive()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // A post whose live tag has status "Started" and a live id opens the live
                    // stream and finishes; any other post, or a null post or tag that throws here,
                    // is rejected with an error code instead of being opened here.
                    if ("Started".equals(mainPost.tags.liveTag.status)
                            && mainPost.tags.liveTag.liveId != null) {
                        if ("Message".equals(sourceType)) {
                            //tracking
                            LiveSourceTracker.track("Recommend_msg");
                        }
                        LiveStubs.openLive(DeepLinkActivity.this, mainPost.tags.liveTag.liveId);
                        DeepLinkActivity.this.finish();
                        return;
                    }
                    // Reaching this line means the post is not a running live post.
                    reject(new PromisedTask.TaskError().setCode(-2147483644));
                } catch (Throwable e) {
                    reject(new PromisedTask.TaskError().setCode(-2147483644));
                }
            }

            @Override
            protected void onError(int error) {
                // Any load error, including the rejection above, opens the post detail screen for
                // the id; the affiliate type is passed when present, otherwise the source id.
                if (!LifecycleChecks.forActivity(DeepLinkActivity.this).isAlive()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Intents.openPostDetail(DeepLinkActivity.this, postId, true, 0, sourceType, sourceExtra, sourceType, affiliateType == null ? sourceId : affiliateType, uri);
                DeepLinkActivity.this.finish();
            }
        };

        // The local load runs first; its result passes through run, which turns null into an
        // error.
        Post.load(postId).then(new PromisedTask<Post, Void, Post>() {
            @Override
            protected Post run(Post result) throws PromisedTask.TaskError {
                // A null local result is treated as a failure: the error fetches the post from the
                // network below, and the callback opens the post screen.
                if (result == null) {
                    throw new PromisedTask.TaskError().setCode(-2147483645);
                } else {
                    return result;
                }
            }

            @Override
            protected void onError(com.pf.common.utility.PromisedTask.TaskError error) {
                // If the post can't be loaded, fetch it from the network:
                NetworkPost.queryCompletePost(null, postId, null)
                        .then(new PromisedTask<CompletePost, Void, Post>() {
                            @Override
                            protected Post run(CompletePost completePost) {
                                // A null network result maps to a null post, which then reaches
                                // handlePost and is rejected there.
                                return completePost != null ? completePost.mainPost : null;
                            }
                        }).then((PromisedTask) callback);
            }
        }).then(callback);
    }

    /**
     * Logs the source type and id to analytics and to live tracking unless the link says it came
     * from a notification.
     */
    private static void recordSource(Uri uri, String sourceType, String sourceId) {
        // The flag defaults to false, so links without it are always logged.
        boolean linkedFromNotification = uri.getBooleanQueryParameter("LinkedFromNotification", false);
        if (!linkedFromNotification) {
            // An empty or null source type is logged as "deeplink".
            if (TextUtils.isEmpty(sourceType)) {
                sourceType = "deeplink";
            }
            DeviceIdentity.logSource(sourceType, sourceId);
            LiveStubs.logLiveAction(sourceId, sourceType);
        }
    }
}
