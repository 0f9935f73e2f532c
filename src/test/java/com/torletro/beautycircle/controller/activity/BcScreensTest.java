package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.PagingListFragment;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.stub.BcApiServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.PfCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The beauty-circle screens, each opened as its callers open it, against the API server replacement. */
@RunWith(RobolectricTestRunner.class)
public class BcScreensTest {
    private BcApiServer server;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        PfCommon.init(ApplicationProvider.getApplicationContext(), Collections.<String>emptyList());
        server = new BcApiServer().start();
        System.setProperty(ApiClient.ServerNameProvider.URL_PROPERTY, server.getBaseUrl());
        AccountManager.clearAccount();
        AccountManager.setRegion("US", false);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApiClient.getInstance().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiClient.ServerNameProvider.URL_PROPERTY);
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(null, done);
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 300 && !ok; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ok = done.getAsBoolean();
        }
        assertTrue(what, ok);
    }

    private String signIn(String email) throws Exception {
        String token = server.createAccount(email, "pw");
        AccountManager.loginWith(token);
        waitFor(() -> AccountManager.getUserInfo() != null);
        return token;
    }

    /** The screen that the activity started last, created and shown. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens a screen through its opener, from the test's host screen. */
    private <T extends Activity> T open(Consumer<Activity> opener) throws Exception {
        opener.accept(host);
        return openNext(host);
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        return open(a -> a.startActivity(new Intent(a, screen)));
    }

    /** How many items the list in the screen's main panel shows; -1 before it has a list. */
    private static int listed(FragmentActivity screen) {
        android.support.v4.app.Fragment page = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
        return page instanceof PagingListFragment && ((PagingListFragment) page).getAdapter() != null
                ? ((PagingListFragment) page).getAdapter().getCount() : -1;
    }

    private static String nextScreen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static void clickDialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Whether the dialog shown last holds a text that starts with the given one. */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && holdsText(dialog.getWindow().getDecorView(), text);
    }

    private static boolean holdsText(android.view.View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holdsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private long createPost(String token, String content) throws Exception {
        Post post = new Post();
        post.content = content;
        return NetworkPost.createPost(token, "native_posting", "Normal", post, null).get().mainPost.postId;
    }

    @Test
    public void deepLinksRouteEachKindAfterConsentAndAreListed() throws Exception {
        String token = signIn("links@example.com");
        Post post = new Post();
        post.content = "linked";
        long postId = NetworkPost.createPost(token, "native_posting", "Normal", post, null).get().mainPost.postId;
        // A fresh install in a GDPR region: no consent kept yet.
        com.torletro.beautycircle.utility.Request.getInstance().edit().clear().commit();
        AccountManager.setRegion("DE", false);

        Intents.openDeepLink(host, Uri.parse("ybc://profile/77"), "test", null);
        DeepLinkActivity link = openNext(host);
        assertNull(shadowOf(link).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.agree_btn).performClick();
        Intent profile = shadowOf(link).getNextStartedActivity();
        assertEquals(MeActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(77L, profile.getLongExtra("UserId", 0));

        String[][] routes = {
                {"ybc://circle/1?uid=3", GeneralWaterFallActivity.class.getName()},
                {"ybc://event/5", FreeSampleActivity.class.getName()},
                {"ybc://product?bcSkuId=9", PfProductReviewActivity.class.getName()},
                {"ybc://shop_list/4", EventPostsActivity.class.getName()},
                {"ybc://search_tag/matte", PostListActivity.class.getName()},
                {"ybc://beauty_index", FreeSampleListActivity.class.getName()},
                {"ybc://notifications?tab=you", MainActivity.class.getName()},
                {"ybc://post/" + postId, PostActivity.class.getName()},
        };
        for (String[] route : routes) {
            Intents.openDeepLink(host, Uri.parse(route[0]), "test", null);
            final DeepLinkActivity routed = openNext(host);
            final Intent[] next = new Intent[1];
            waitFor(route[0], () -> (next[0] = shadowOf(routed).getNextStartedActivity()) != null);
            assertEquals(route[0], route[1], next[0].getComponent().getClassName());
            assertTrue(route[0], routed.isFinishing());
        }

        DeepLinkHistoryActivity history = Robolectric.buildActivity(DeepLinkHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.bc_log_browser_list_view);
        assertEquals(DeepLinkActivity.recentUris.size(), list.getAdapter().getCount());
        assertTrue(DeepLinkActivity.recentUris.contains(Uri.parse("ybc://event/5")));
        // A link of the history opens as a web page.
        list.getAdapter().getView(0, null, list).findViewById(R.id.launch_by_web).performClick();
        assertEquals(BcWebViewerActivity.class.getName(), nextScreen(history));
    }

    @Test
    public void registrationAndAccountSettings() throws Exception {
        BCRegisterActivity join = open(a -> Intents.openSignIn(a, "Join"));
        join.findViewById(R.id.bc_email_login).performClick();
        BcWebViewerActivity page = openNext(join);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith(ApiClient.config.user.registerPage + "?action=0"));
        // The sign-up page ends on the login link that carries the new account's token.
        String token = server.createAccount("new@example.com", "secret1");
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "ybc://login/" + token));
        openNext(page);
        waitFor(() -> AccountManager.getUserInfo() != null);
        assertEquals(token, AccountManager.getAccountToken());

        RegisterForgetPasswordActivity forgot = open(RegisterForgetPasswordActivity.class);
        ((EditText) forgot.findViewById(R.id.register_email_id)).setText("nobody@example.com");
        forgot.findViewById(R.id.register_continue_btn).performClick();
        waitFor(() -> dialogShows(forgot.getString(R.string.bc_register_forgetpassword_invalid_account)));

        RegisterVerifyActivity verify = open(a -> a.startActivity(new Intent(a, RegisterVerifyActivity.class)
                .putExtra("UserEmail", "new@example.com").putExtra("UserPassword", "secret1")));
        verify.findViewById(R.id.register_continue_btn).performClick();
        waitFor(() -> MainActivity.class.getName().equals(nextScreen(verify)));

        UserProfileActivity profile = open(UserProfileActivity.class);
        Intents.startEmailSubscriptions(profile);
        EmailSubscriptionsActivity mails = openNext(profile);
        waitFor(() -> ((android.view.ViewGroup) mails.findViewById(R.id.email_subscriptions_list)).getChildCount() > 0);
        Intents.startVideoAutoplaySetting(profile);
        AutoPlaySettingActivity autoplay = openNext(profile);
        assertTrue(((android.view.ViewGroup) autoplay.findViewById(R.id.bc_auto_play_timing)).getChildCount() >= 3);
        Intents.startProfileInfo(profile);
        assertTrue(!openNext(profile).isFinishing());
        assertTrue(!open(EditNotificationActivity.class).isFinishing());
        CountryActivity country = open(CountryActivity.class);
        ListView countries = country.findViewById(R.id.bc_country_list);
        shadowOf(countries).performItemClick(0);
        assertEquals(com.torletro.beautycircle.model.CountryItem.LOCALE_ITEMS.get(0).getLocaleCode(), AccountManager.getRegion());
        DeleteAccountActivity delete = open(a -> Intents.openWebPage(a, server.getBaseUrl() + "v5.7/user/deletePage.action", Intents.WEB_PAGE_DELETE_ACCOUNT));
        assertTrue(shadowOf(delete.webView).getLastLoadedUrl().endsWith("token=" + AccountManager.getAccountToken()));

        profile.findViewById(R.id.bc_log_out_btn).performClick();
        clickDialogButton(com.pf.common.widget.R.id.alertDialog_buttonNegative);
        // Signed out: the token is gone, the progress shown meanwhile is closed, and so is the screen.
        waitFor(() -> AccountManager.getAccountToken() == null && !ShadowDialog.getLatestDialog().isShowing() && profile.isFinishing());
    }

    @Test
    public void mainTabsShowFeedSearchNotificationsAndMe() throws Exception {
        String starToken = server.createAccount("star@example.com", "pw");
        createPost(starToken, "hello #makeup");
        String fanToken = server.createAccount("fan@example.com", "pw");
        signIn("me@example.com");
        Long me = AccountManager.getUserId();
        com.torletro.beautycircle.model.network.NetworkUser.followUser(fanToken, me).get();

        MainActivity discover = open(a -> Intents.openMainActivity(a, MainActivity.TabPage.DISCOVER));
        waitFor("feed", () -> listed(discover) == 1);
        PfSearchActivity search = open(a -> Intents.openSearch(a, "makeup", false));
        waitFor("search", () -> listed(search) == 1);
        MainActivity notifications = open(a -> Intents.openNotifications(a, Intents.NotificationTab.YOU));
        waitFor("notifications", () -> listed(notifications) == 1);
        MainActivity meTab = open(a -> Intents.openMainActivity(a, MainActivity.TabPage.ME));
        waitFor(() -> "1".equals(((TextView) meTab.findViewById(R.id.explore_follower_count)).getText().toString()));
    }

    @Test
    public void postScreensOpenFromTheirOpeners() throws Exception {
        String token = signIn("poster@example.com");
        long me = AccountManager.getUserId();
        long postId = createPost(token, "look #matte");
        Post post = Post.query(postId).get();

        PostActivity detail = open(a -> Intents.openPostDetail(a, postId, false, 0, null, null, null));
        waitFor(() -> holdsText(detail.getWindow().getDecorView(), "look #matte"));
        detail.findViewById(R.id.issue_btn_like).performClick();
        ((EditText) detail.findViewById(R.id.bc_post_comment_input)).setText("so pretty");
        detail.findViewById(R.id.bc_post_comment_send).performClick();
        waitFor("liked and commented", () -> "1".equals(((TextView) detail.findViewById(R.id.like_text)).getText().toString())
                && "1".equals(((TextView) detail.findViewById(R.id.issue_btn_comment_text)).getText().toString()));
        waitFor("kept by the server", () -> {
            try {
                Post kept = NetworkPost.queryCompletePost(token, postId, null).get().mainPost;
                return kept.likeCount == 1 && kept.commentCount == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        PostListActivity byTag = open(a -> Intents.openTagSearch(a, "matte", false));
        waitFor("tagged", () -> listed(byTag) == 1);
        PostListActivity liked = open(a -> Intents.openLikedPosts(a, me));
        waitFor("liked", () -> listed(liked) == 1);
        PostListActivity looks = open(a -> Intents.openLooksPage(a, "makeup", "Looks"));
        PostListActivity users = open(a -> Intents.openUserList(a, com.torletro.beautycircle.model.network.NetworkUser.UserListType.FOLLOWER, me, me));
        PostGroupActivity group = open(PostGroupActivity.class);
        GeneralWaterFallActivity waterfall = open(a -> Intents.openCircle(a, me, 1L));
        EventPostsActivity eventPosts = open(a -> Intents.openShopPage(a, 1L, "en_US", false, null, null, null, null));
        EngagementListActivity engagement = open(a -> Intents.openEngagementList(a, "like_" + postId, "Likes"));
        PhotoViewerActivity photo = open(a -> Intents.openImage(a, "file:///sdcard/look.jpg"));
        AddPostTagActivity tags = open(a -> a.startActivity(new Intent(a, AddPostTagActivity.class)
                .putStringArrayListExtra("smartTags", new java.util.ArrayList<>(Collections.singletonList("matte")))));
        SelectCategoryActivity category = open(SelectCategoryActivity.class);
        WritePostOptionActivity options = open(a -> Intents.openCreatePost(a));
        PostPhotoViewerActivity circleIt = open(a -> Intents.openCircleItPage(a, post));
        for (Activity screen : new Activity[] {detail, byTag, liked, looks, users, group, waterfall, eventPosts, engagement, photo, tags, category, options, circleIt}) {
            assertTrue(screen.getClass().getSimpleName(), !screen.isFinishing());
        }
    }

    @Test
    public void productReviewsAndWritingOne() throws Exception {
        String token = signIn("reviewer@example.com");
        long skuId = server.getSkuIds().get(0);
        Post review = new Post();
        review.content = "lasts all day";
        review.tags = new com.torletro.beautycircle.model.Tags();
        review.tags.skuTag = new com.torletro.beautycircle.model.Tags.SkuTag();
        review.tags.skuTag.id = skuId;
        NetworkPost.createPost(token, "native_posting", "Normal", review, null).get();

        PfProductReviewActivity product = open(a -> Intents.openProduct(a, skuId, "sku-red", false, null, null, null));
        waitFor(() -> holdsText(product.getWindow().getDecorView(), "Sample Brand"));
        android.support.v7.widget.RecyclerView reviews = product.findViewById(R.id.bc_list_view);
        waitFor(() -> ((com.torletro.beautycircle.controller.adapter.PfPagingArrayAdapter<?, ?>) reviews.getAdapter()).getCount() == 1);
        product.findViewById(R.id.product_btn_review).performClick();
        WriteProductReviewActivity write = openNext(product);
        assertEquals("Matte Lipstick", ((TextView) write.findViewById(R.id.product_name)).getText().toString());
    }

    @Test
    public void eventsWebPagesAndShop() throws Exception {
        String token = signIn("events@example.com");
        FreeSampleListActivity samples = open(a -> Intents.openEventList(a, Intents.EventListType.FREE_SAMPLE, false, "Samples", false));
        waitFor("samples", () -> listed(samples) == 1);
        long eventId = NetworkEvent.listBrandEvents("en_US", 0, 10).get().results.get(0).id;
        String detail = ApiClient.config.event.viewEventDetail + "?brandEventId=" + eventId;

        // Beauty buzz: the event's page, fetched by its id; the free sample's page.
        BeautyBuzzActivity buzz = open(a -> Intents.openEvent(a, eventId, null, false));
        waitFor(() -> detail.equals(shadowOf(buzz.webView).getLastLoadedUrl()));
        FreeSampleActivity sample = open(a -> Intents.openFreeSampleMessage(a, eventId));
        assertEquals(detail + "&token=" + token, shadowOf(sample.webView).getLastLoadedUrl());

        // The free sample's form: its page ends on the event link marked submitted, which closes the form as done.
        com.torletro.beautycircle.model.Event.BrandEventInfo info = new com.torletro.beautycircle.model.Event.BrandEventInfo();
        info.id = eventId;
        FreeSampleFillDataActivity form = open(a -> a.startActivity(new Intent(a, FreeSampleFillDataActivity.class)
                .putExtra("brandEventInfo", info.toString())));
        assertTrue(shadowOf(form.webView).getLastLoadedUrl().startsWith(ApiClient.config.event.loadFreeGiftAddressInputPage + "?brandEventId=" + eventId));
        assertTrue(shadowOf(form.webView).getWebViewClient().shouldOverrideUrlLoading(form.webView, "ybc://event/" + eventId + "?submitted=true"));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // A poll: its vote link is kept, and back tells the opener which item was voted.
        PollWebViewerActivity poll = open(a -> a.startActivity(new Intent(a, PollWebViewerActivity.class)
                .putExtra("RedirectUrl", detail).putExtra("Position", 2)));
        assertTrue(shadowOf(poll.webView).getWebViewClient().shouldOverrideUrlLoading(poll.webView, "ybc://live_vote/1"));
        poll.onBackPressed();
        assertEquals(2, shadowOf(poll).getResultIntent().getIntExtra("Position", -1));

        // The web viewers: web links load in the page, the app's links open through the deep-link screen.
        BcWebViewerActivity web = open(a -> Intents.openWebPage(a, detail, Intents.WEB_PAGE));
        assertEquals(detail, shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(!shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, detail));
        assertTrue(shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, "ybc://post/1"));
        assertEquals(DeepLinkActivity.class.getName(), nextScreen(web));
        NonBcWebViewerActivity outside = open(a -> Intents.openWebPage(a, detail, Intents.WEB_PAGE_OUTSIDE));
        assertEquals(detail, shadowOf(outside.webView).getLastLoadedUrl());

        // The shop: its home page, where the page's cart links are taken by the shop instead of loaded.
        PfWebShopActivity shop = open(a -> Intents.openShop(a, null, "test"));
        android.webkit.WebView shopPage = findWebView(shop.findViewById(R.id.launcher_web_container));
        assertTrue(shadowOf(shopPage).getLastLoadedUrl().startsWith(ApiClient.config.store.home));
        assertTrue(shadowOf(shopPage).getWebViewClient().shouldOverrideUrlLoading(shopPage, "ybc://shop_cart/update?id=sku-red&count=1"));
        for (Activity screen : new Activity[] {open(DiscoverWebShopActivity.class), open(ShopCheckoutActivity.class)}) {
            assertTrue(screen.getClass().getSimpleName(), !screen.isFinishing());
        }
    }

    private static android.webkit.WebView findWebView(android.view.View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void cloudAlbumVideoWeiboInviteAndMessages() throws Exception {
        String token = signIn("album@example.com");
        long me = AccountManager.getUserId();

        // A cloud album photo shows; deleting it removes it from the cloud, and then it is not found.
        android.os.Bundle extras = new android.os.Bundle();
        extras.putLong("UserId", me);
        extras.putString("fileName", server.addCloudFile(token, server.getBaseUrl() + "file/1.jpg", 1000L));
        extras.putLong("createdTime", 1000L);
        CloudAlbumDetailActivity photo = open(a -> Intents.openCloudPhotoViewer(a, extras));
        // Save without storage permission asks the system for it.
        photo.findViewById(R.id.cloud_album_detail_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(photo).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        assertTrue(Arrays.asList(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        photo.findViewById(R.id.cloud_album_detail_delete).performClick();
        clickDialogButton(com.pf.common.widget.R.id.alertDialog_buttonPositive);
        waitFor("deleted", photo::isFinishing);
        CloudAlbumDetailActivity gone = open(a -> Intents.openCloudPhotoViewer(a, extras));
        waitFor("not found", () -> dialogShows(gone.getString(R.string.bc_cloud_album_file_not_found)));

        // Backup settings: turned on, it backs up on Wi-Fi only until all networks are chosen.
        shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CloudAlbumSettingActivity backup = open(CloudAlbumSettingActivity.class);
        ((w.PreferenceView) ((android.view.ViewGroup) backup.findViewById(R.id.option_list)).getChildAt(0)).setChecked(true);
        assertTrue(CloudAlbumSettingActivity.isCloudAlbumEnabled() && CloudAlbumSettingActivity.isWifiOnlyMode());
        ((android.view.ViewGroup) backup.findViewById(R.id.bc_auto_backup_timing)).getChildAt(1).performClick();
        assertTrue(CloudAlbumSettingActivity.isCloudAlbumEnabled() && !CloudAlbumSettingActivity.isWifiOnlyMode());

        // The video player gives back where it stopped.
        VideoPlayActivity video = open(a -> Intents.openVideo(a, Uri.parse("file:///sdcard/clip.mp4"), null, null, 1, 1, 0, null));
        video.findViewById(R.id.closeButton).performClick();
        assertTrue(video.isFinishing());
        assertTrue(shadowOf(video).getResultIntent().hasExtra("MP4VideoStartTime"));

        // Weibo share: without the Weibo app the sign-in fails, the user is told and the screen closes.
        WbShareActivity weibo = open(a -> a.startActivity(new Intent(a, WbShareActivity.class).putExtra("wbShareText", "my look")));
        waitFor(() -> weibo.isFinishing() && weibo.getString(R.string.bc_share_fail).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        // Invite friends: the copied link carries the invitation.
        InviteFriendsActivity invite = open(InviteFriendsActivity.class);
        invite.findViewById(R.id.bc_invite_via_copy_link).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) invite.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("album invites you"));

        // Follower messages: a new follower is listed.
        NetworkUser.followUser(server.createAccount("fan@example.com", "pw"), me).get();
        FollowerMessageActivity messages = open(FollowerMessageActivity.class);
        waitFor("follower listed", () -> listed(messages) == 1);
    }
}
