package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PfPagingArrayAdapter;
import com.torletro.beautycircle.controller.fragment.PagingListFragment;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.CountryItem;
import com.torletro.beautycircle.model.DiscoverTabItem;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.SubPost;
import com.torletro.beautycircle.model.SubscribeMail;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.stub.BcApiServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.HoroscopeUtils;
import com.renvivel.utility.ImageUtils;
import com.renvivel.utility.LogSender;
import com.renvivel.ycf.activity.FunCamActivity;
import com.renvivel.ycf.funcam.FunCamTestSupport;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;
import com.pf.common.PfCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * The beauty-circle screens as a user reaches them: ybc:// links resolved through the manifest,
 * the main tabs and the screens' own buttons, against the API server replacement, with the user
 * signed up on its register page and signed in through its login link.
 */
@RunWith(RobolectricTestRunner.class)
public class BcScreensTest {
    private BcApiServer server;
    private final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        PfCommon.init(app, Collections.<String>emptyList());
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = new BcApiServer().start();
        System.setProperty(ApiClient.ServerNameProvider.URL_PROPERTY, server.getBaseUrl());
        AccountManager.clearAccount();
        // The app's start reaches the server named by the setting (as the start command does).
        ApiClient.getInstance().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiClient.ServerNameProvider.URL_PROPERTY);
        server.stop();
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        boolean ok = done.call();
        for (int i = 0; i < 3000 && !ok; i++) {
            Thread.sleep(20);
            // The screen's clock goes on as the user waits (a saved note shows for a second, then the share goes on).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ok = done.call();
        }
        assertTrue(what, ok);
    }

    /** Opens a link as Android does: the manifest picks the screen that views it. */
    private <T extends Activity> T link(String uri) throws Exception {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            assertNotNull(intent.toString(), info);
            intent.setClassName(app, info.activityInfo.name);
        }
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The screen that the activity starts next (a link it opens goes through the manifest). */
    private <T extends Activity> T next(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("a screen opened from " + from.getClass().getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return open(started[0]);
    }

    /** Sends a page's form as the web view does, and gives the redirect it answers or else the page. */
    private static String submit(String page, String... fields) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        conn.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        return conn.getResponseCode() == 302 ? conn.getHeaderField("Location") : new String(read(conn.getInputStream()), StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Follows a link of a web screen's page, as its web view does: true when the app opens it itself. */
    private static boolean follow(WebView page, String link) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
    }

    /** Signs up on the register page that the join screen opens, and in through the login link it ends on. */
    private long signUp(String email, String password) throws Exception {
        return join(R.id.bc_email_login, email, password);
    }

    /** Goes the join screen's way (sign up, or sign in to an account the user has) on the server's page. */
    private long join(int way, String email, String password) throws Exception {
        BCRegisterActivity join = next(link("ybc://signup"));
        press(join.findViewById(way));
        BcWebViewerActivity page = next(join);
        String login = submit(shadowOf(page.webView).getLastLoadedUrl(), "email", email, "password", password);
        assertTrue(login, login.startsWith("ybc://login/"));
        assertTrue(follow(page.webView, login));
        next(page);
        waitFor("signed in", () -> AccountManager.getUserInfo() != null && email.equals(AccountManager.getUserInfo().email));
        return AccountManager.getUserId();
    }

    private static long post(String token, String content) throws Exception {
        Post post = new Post();
        post.content = content;
        return NetworkPost.createPost(token, "native_posting", "Normal", post, null).get().mainPost.postId;
    }

    /** A red photo made ready to upload, as the app's post screen makes it. */
    private static NetworkFile.UploadInfo photo() {
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return NetworkFile.prepareUpload(bitmap, ImageUtils.CompressSetting.NoResize, null, null);
    }

    /** Whether the view shows the photo of these bytes (a photo of one colour, at any size), not a placeholder. */
    private static boolean showsPhoto(ImageView view, byte[] data) {
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
        Bitmap shown = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return shown != null && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
    }

    /** Uploads the file as the app does, and gives its id. */
    private static long upload(String token, NetworkFile.FileType type, NetworkFile.UploadInfo file) throws Exception {
        return NetworkFile.uploadFile(token, type, file.fileName, file.checksum, file.metadata.toString(), file.data).get().fileId;
    }

    /** Posts the text with an uploaded file (a "Photo", or a "Video" with its size in the metadata). */
    private static long post(String token, String content, String fileType, long fileId, String metadata) throws Exception {
        Post post = new Post();
        post.content = content;
        post.attachments = new PostBase.PostAttachments();
        PostBase.PostAttachmentFile file = new PostBase.PostAttachmentFile();
        file.fileType = fileType;
        file.fileId = fileId;
        file.metadata = metadata;
        post.attachments.files = new ArrayList<>(Collections.singletonList(file));
        return NetworkPost.createPost(token, "native_posting", "Normal", post, null).get().mainPost.postId;
    }

    /** How many items the list of the screen's page shows. */
    private static int listed(FragmentActivity screen) {
        android.support.v4.app.Fragment page = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
        return page instanceof PagingListFragment && ((PagingListFragment) page).getAdapter() != null
                ? ((PagingListFragment) page).getAdapter().getCount() : -1;
    }

    private static PfPagingArrayAdapter<?, ?> list(FragmentActivity screen) {
        return ((PagingListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel)).getAdapter();
    }

    /** The first view below (or at) the given one that matches. */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        return find(view, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) != null;
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    /** Taps the row or button that shows the text, scrolled to on screen. */
    private static void tap(Activity screen, String text) throws Exception {
        View view = find(screen.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        scrollAndPress(view);
    }

    /** Taps the view, scrolled to on screen. */
    private static void scrollAndPress(View view) throws Exception {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        press(view);
    }

    /** The device's Back key on the screen. */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The Me tab of the main screen, for the signed-in user. */
    private MainActivity meTab() throws Exception {
        MainActivity main = next(link("ybc://feed"));
        press(main.findViewById(R.id.bottom_bar_tab_me));
        return main;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePostsPhotosAndLikesShowTheServersData() throws Exception {
        String starToken = server.createAccount("star@example.com", "pw");
        NetworkFile.UploadInfo photo = photo();
        long starPost = post(starToken, "my look", "Photo", upload(starToken, NetworkFile.FileType.Photo, photo), null);
        long star = NetworkUser.queryUserInfo(null, null, starToken).get().id;

        signUp("me@example.com", "secret1");
        long first = post(AccountManager.getAccountToken(), "first");
        post(AccountManager.getAccountToken(), "second");

        // The Me tab lists the user's own posts.
        MainActivity main = meTab();
        waitFor("own posts", () -> listed(main) == 2);
        // One deleted meanwhile (on another device): its row, its link and a link with no post id open the post's page,
        // which says that the post doesn't exist.
        NetworkPost.deletePost(AccountManager.getAccountToken(), first).get();
        RecyclerView mine = main.findViewById(R.id.bc_list_view);
        assertEquals(first, (long) ((Post) list(main).getItemAt(1)).postId);
        waitFor("row of first on screen", () -> row(mine, 1) != null && onScreen(row(mine, 1)));
        row(mine, 1).performClick();
        for (PostActivity gone : new PostActivity[]{next(main), next(link("ybc://post/" + first)), next(link("ybc://post/first"))}) {
            waitFor("no post", () -> shows(gone.findViewById(R.id.empty_layout), gone.getString(R.string.bc_dialog_message_post_not_existed)));
        }

        // Another profile's Posts tab lists that user's posts, whose photo the server serves.
        MeActivity profile = next(link("ybc://profile/" + star + "?tab=post"));
        waitFor("profile posts", () -> listed(profile) == 1);
        Post shown = (Post) list(profile).getItemAt(0);
        assertTrue(Arrays.equals(photo.data, read(new URL(shown.getImageUri().toString()).openStream())));

        // A post's page shows its photo on screen; liked by its button on screen, the server counts the like, and
        // opened again, the page shows the like of the signed-in user.
        PostActivity detail = next(link("ybc://post/" + starPost));
        waitFor("post shown", () -> shows(detail.getWindow().getDecorView(), "my look"));
        waitFor("photo shown", () -> showsPhoto(detail.findViewById(R.id.bc_post_item_photo), photo.data));
        waitFor("photo on screen", () -> onScreen(detail.findViewById(R.id.bc_post_item_photo)));
        press(detail.findViewById(R.id.issue_btn_like));
        waitFor("liked", () -> "1".equals(((TextView) detail.findViewById(R.id.like_text)).getText().toString()));
        waitFor("like counted", () -> Long.valueOf(1).equals(NetworkPost.queryCompletePost(null, starPost, null).get().mainPost.likeCount));
        PostActivity again = next(link("ybc://post/" + starPost));
        waitFor("shown liked", () -> again.findViewById(R.id.like_ico) != null && again.findViewById(R.id.like_ico).isSelected());
    }

    @Test
    public void searchTabAndProfileCirclesNameTheServersCircles() throws Exception {
        String starToken = server.createAccount("star@example.com", "pw");
        long star = NetworkUser.queryUserInfo(null, null, starToken).get().id;
        server.createAccount("fan@example.com", "pw");
        server.addTile("SHOP_TILE_L", photo().data, "ybc://shop");
        signUp("me@example.com", "secret1");

        // The Search tab lists the circle types by name, its grid holds the shop with its large
        // tile's picture, and it recommends the people the user doesn't follow yet.
        MainActivity main = next(link("ybc://feed"));
        main.findViewById(R.id.bottom_bar_tab_search).performClick();
        waitFor("circle types", () -> listed(main) == 2);
        waitFor("recommended", () -> main.findViewById(R.id.bc_view_search_recommend_outter).isShown());
        assertEquals("Makeup", ((CircleType) list(main).getItemAt(0)).circleTypeName);
        assertEquals("Skincare", ((CircleType) list(main).getItemAt(1)).circleTypeName);
        GridView categories = main.findViewById(R.id.bc_search_tutorial_review);
        assertEquals("FAKE_SHOP", ((CircleType) categories.getAdapter().getItem(0)).defaultType);
        waitFor("shop tile", () -> ((ImageView) categories.getChildAt(0).findViewById(R.id.search_category_img)).getDrawable() instanceof BitmapDrawable);
        shadowOf(categories).performItemClick(0);
        PfWebShopActivity shop = next(main);
        assertTrue(shadowOf(findWebView(shop.getWindow().getDecorView())).getLastLoadedUrl().startsWith(ApiClient.config.store.home));

        // A profile's Circles tab lists that user's circles by name, each name on screen.
        MeActivity profile = next(link("ybc://profile/" + star));
        profile.findViewById(R.id.explore_tab_circles).performClick();
        RecyclerView circles = profile.findViewById(R.id.bc_list_view);
        waitFor("circles", () -> listed(profile) == 2 && row(circles, 0) != null && onScreen(row(circles, 0).findViewById(R.id.circle_name)));
        assertEquals("Makeup", ((TextView) row(circles, 0).findViewById(R.id.circle_name)).getText().toString());
        assertEquals(star, (long) ((CircleDetail) list(profile).getItemAt(1)).circleCreatorId);
        // Its Products tab lists the catalogue.
        profile.findViewById(R.id.explore_tab_products).performClick();
        waitFor("products", () -> listed(profile) == 2);
    }

    private static WebView findWebView(View view) {
        return (WebView) find(view, v -> v instanceof WebView);
    }

    @Test
    public void accountSettingsRowsOpenTheirPages() throws Exception {
        String starToken = server.createAccount("star@example.com", "pw");
        long postId = post(starToken, "my look");
        String annToken = server.createAccount("ann@example.com", "pw");
        like(annToken, postId);
        long me = signUp("me@example.com", "secret1");
        like(AccountManager.getAccountToken(), postId);
        NetworkUser.followUser(annToken, me).get();
        NetworkUser.followUser(annToken, NetworkUser.queryUserInfo(null, null, starToken).get().id).get();
        MainActivity main = meTab();
        main.findViewById(R.id.explore_settings).performClick();
        UserProfileActivity settings = next(main);

        // User ID: with none chosen yet, its row opens the page to choose one.
        waitFor("no user ID", () -> shows(settings.getWindow().getDecorView(), settings.getString(R.string.bc_user_profile_userid_hint_choose)));
        tap(settings, settings.getString(R.string.bc_user_profile_user_id));
        assertEquals(BCRegisterActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Change password: the server's page refuses a wrong password, and takes the right one.
        tap(settings, settings.getString(R.string.bc_user_profile_change_password));
        BcWebViewerActivity change = next(settings);
        String page = shadowOf(change.webView).getLastLoadedUrl();
        assertTrue(submit(page, "email", "me@example.com", "password", "wrong", "newPassword", "secret2").contains("Wrong password"));
        assertTrue(submit(page, "email", "me@example.com", "password", "secret1", "newPassword", "secret2").contains("Password changed"));
        assertEquals(me, (long) NetworkUser.signIn("me@example.com", "secret2").get().userInfo.id);
        // A web link loads in the page (the app's own links open through the deep-link screen, as signing in does).
        assertFalse(follow(change.webView, page));

        // E-mail subscriptions: the newsletter switched on reaches the server.
        tap(settings, settings.getString(R.string.bc_user_profile_email_subscriptions));
        ViewGroup mails = ((Activity) next(settings)).findViewById(R.id.email_subscriptions_list);
        waitFor("subscriptions shown", () -> mails.getChildCount() > 0);
        mails.getChildAt(0).findViewById(R.id.item_switch).performClick();
        waitFor("newsletter kept", () -> {
            SubscribeMail kept = NetworkUser.queryUserInfo(me, me, null).get().subscribeMail;
            return kept != null && Boolean.TRUE.equals(kept.isNewsLetter);
        });

        // Notification setting: the screen loads the account's setting (its one switch, the chat's, is read in UmoduleControllerTest).
        tap(settings, settings.getString(R.string.bc_edit_notify_title));
        EditNotificationActivity notify = next(settings);
        waitFor("setting loaded", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(notify.isFinishing());

        // Invite friends: the copied link carries the invitation.
        tap(settings, settings.getString(R.string.bc_invite_title));
        InviteFriendsActivity invite = next(settings);
        press(invite.findViewById(R.id.bc_invite_via_copy_link));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("me invites you"));

        // Cloud album backup: turned on, it backs up on Wi-Fi only until all networks are chosen.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(settings, settings.getString(R.string.bc_setting_cloud_album_title));
        CloudAlbumSettingActivity backup = next(settings);
        ((w.PreferenceView) ((ViewGroup) backup.findViewById(R.id.option_list)).getChildAt(0)).setChecked(true);
        assertTrue(CloudAlbumSettingActivity.isCloudAlbumEnabled() && CloudAlbumSettingActivity.isWifiOnlyMode());
        ((ViewGroup) backup.findViewById(R.id.bc_auto_backup_timing)).getChildAt(1).performClick();
        assertFalse(CloudAlbumSettingActivity.isWifiOnlyMode());

        // Delete account: the server's page, for this account, deletes it; leaving it signs out and opens the feed.
        tap(settings, settings.getString(R.string.bc_user_delete_account));
        DeleteAccountActivity delete = next(settings);
        String deletePage = shadowOf(delete.webView).getLastLoadedUrl();
        assertTrue(deletePage, deletePage.endsWith("token=" + AccountManager.getAccountToken()));
        assertTrue(follow(delete.webView, submit(deletePage, "token", AccountManager.getAccountToken(), "confirm", "yes")));
        delete.onBackPressed();
        waitFor("signed out", () -> AccountManager.getAccountToken() == null);
        assertTrue(next(next(delete)) instanceof MainActivity);
        // The address is free again.
        server.createAccount("me@example.com", "another");
        // Its like went with it: the post it liked lists its other liker, and counts one like.
        EngagementListActivity likers = next(link("ybc://engagement_list/Like_" + postId));
        ViewGroup rows = likers.findViewById(R.id.like_list_layout);
        waitFor("likers", () -> rows.getChildCount() == 1 && shows(rows, "ann") && onScreen(rows.getChildAt(0))
                && onScreen(rows.getChildAt(0).findViewById(R.id.avatar_image)));
        // All on one page: there is no more to ask for.
        assertEquals(View.GONE, likers.findViewById(R.id.more_like_list_btn).getVisibility());
        PostActivity liked = next(link("ybc://post/" + postId));
        waitFor("like count", () -> liked.findViewById(R.id.like_text) != null
                && "1".equals(((TextView) liked.findViewById(R.id.like_text)).getText().toString()));
        // Its follow went with it: its follower's profile counts the one account she still follows.
        MeActivity ann = next(link("ybc://profile/" + NetworkUser.queryUserInfo(null, null, annToken).get().id));
        waitFor("following count", () -> "1".equals(((TextView) ann.findViewById(R.id.explore_following_count)).getText().toString()));
    }

    @Test
    public void theAvatarsCameraOptionLetsTheCameraWriteThePhotoThroughTheAppsProvider() throws Exception {
        signUp("me@example.com", "secret1");
        MainActivity main = meTab();
        main.findViewById(R.id.explore_settings).performClick();
        UserProfileActivity settings = next(main);
        press(settings.findViewById(R.id.profile_avatar));
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent camera = shadowOf(settings).getNextStartedActivity();
        // The camera app gets a content address it may write (a file address throws on Android 7 and later).
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // It writes the photo there and answers; the crop screen opens on that photo.
        byte[] shot = photo().data;
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(shot);
        }
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        ArrayList<Uri> cropped = shadowOf(settings).getNextStartedActivity().getParcelableArrayListExtra("Uris");
        assertTrue(Arrays.equals(shot, read(app.getContentResolver().openInputStream(cropped.get(0)))));
    }

    @Test
    public void signOutThenForgotPasswordFromTheJoinScreen() throws Exception {
        signUp("me@example.com", "secret1");
        MainActivity main = meTab();
        main.findViewById(R.id.explore_settings).performClick();
        UserProfileActivity settings = next(main);
        settings.findViewById(R.id.bc_log_out_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.pf.common.widget.R.id.alertDialog_buttonNegative).performClick();
        waitFor("signed out", () -> AccountManager.getAccountToken() == null && settings.isFinishing());

        BCRegisterActivity join = next(link("ybc://signup"));
        press(join.findViewById(R.id.bc_forget_password));
        RegisterForgetPasswordActivity forgot = next(join);
        // A request that fails otherwise (no address given) is told, online and offline alike.
        forgot.findViewById(R.id.register_continue_btn).performClick();
        waitFor("failed online", () -> dialogShows(forgot.getString(R.string.bc_error_network_off)));
        ShadowDialog.getLatestDialog().dismiss();
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        forgot.findViewById(R.id.register_continue_btn).performClick();
        waitFor("failed offline", () -> dialogShows(forgot.getString(R.string.bc_error_network_off)));
        shadowOf(network).setActiveNetworkInfo(online);
        // An address with no account is answered by the screen's own check.
        ((EditText) forgot.findViewById(R.id.register_email_id)).setText("nobody@example.com");
        forgot.findViewById(R.id.register_continue_btn).performClick();
        waitFor("no account", () -> dialogShows(forgot.getString(R.string.bc_register_forgetpassword_invalid_account)));
        ((EditText) forgot.findViewById(R.id.register_email_id)).setText("me@example.com");
        forgot.findViewById(R.id.register_continue_btn).performClick();
        waitFor("mail sent", () -> dialogShows(forgot.getString(R.string.bc_register_forgetpassword_alert_message)));
        ShadowDialog.getLatestDialog().findViewById(com.pf.common.widget.R.id.alertDialog_buttonPositive).performClick();
        assertTrue(forgot.isFinishing());
        // The mail sent closes the join screen too.
        shadowOf(join).receiveResult(new Intent(join, RegisterForgetPasswordActivity.class), shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
        assertTrue(join.isFinishing());
    }

    @Test
    public void developerScreenOpensEachDeveloperScreen() throws Exception {
        signUp("dev@example.com", "secret1");
        MainActivity main = next(link("ybc://feed?campaign=spring"));
        View meTab = main.findViewById(R.id.bottom_bar_tab_me);
        for (int i = 0; i < 5; i++) {
            meTab.performLongClick();
        }
        DeveloperActivity developer = next(main);

        developer.findViewById(R.id.bc_developer_deep_link_history).performClick();
        DeepLinkHistoryActivity links = next(developer);
        ListView linkList = links.findViewById(R.id.bc_log_browser_list_view);
        assertEquals(DeepLinkActivity.recentUris.size(), linkList.getAdapter().getCount());
        // A link of the history opens as a web page, by its button on screen.
        press(linkList.getChildAt(0).findViewById(R.id.launch_by_web));
        assertTrue(next(links) instanceof BcWebViewerActivity);
        developer.findViewById(R.id.bc_developer_connection_history).performClick();
        ConnectionHistoryActivity connections = next(developer);
        assertTrue(((ListView) connections.findViewById(R.id.bc_log_browser_list_view)).getAdapter().getCount() > 0);
        developer.findViewById(R.id.bc_developer_preferences).performClick();
        PreferenceListActivity preferences = next(developer);
        // The app's preference files; one opened shows its values. (The app keeps some preferences in
        // singletons, so the files that earlier tests of this JVM made through them are not in this test's folder.)
        ViewGroup files = preferences.findViewById(R.id.filtered_list);
        assertTrue(files.getChildCount() > 0);
        press(files.getChildAt(0));
        PreferenceInfoActivity file = next(preferences);
        assertTrue(((ViewGroup) file.findViewById(R.id.filtered_list)).getChildCount() > 0);
        developer.findViewById(R.id.bc_developer_key_values).performClick();
        KeyValueInfoActivity values = next(developer);
        assertTrue(shows(values.findViewById(R.id.filtered_list), "spring"));
        LogSender.initialize();
        assertTrue(new File(LogSender.getLogFolder(true), "log_1.txt").createNewFile());
        developer.findViewById(R.id.bc_developer_log_browser).performClick();
        LogBrowserActivity logs = next(developer);
        assertEquals(1, ((ListView) logs.findViewById(R.id.bc_log_browser_list_view)).getAdapter().getCount());
        // A log opened in a viewer is a copy with its lines.
        java.nio.file.Files.write(new File(LogSender.getLogFolder(true), "log_1.txt").toPath(), "started".getBytes(StandardCharsets.UTF_8));
        shadowOf((ListView) logs.findViewById(R.id.bc_log_browser_list_view)).performItemClick(0);
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals("started", new String(read(new java.io.FileInputStream(shadowOf(logs).getNextStartedActivity().getData().getPath())), StandardCharsets.UTF_8));
        // A log sent goes out as a zip that the receiving app may read through its content address.
        shadowOf((ListView) logs.findViewById(R.id.bc_log_browser_list_view)).performItemClick(0);
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent sent = shadowOf(logs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue("content".equals(zip.getScheme()) && (sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        java.util.zip.ZipInputStream entries = new java.util.zip.ZipInputStream(app.getContentResolver().openInputStream(zip));
        assertEquals("log_1.txt", entries.getNextEntry().getName());
        assertEquals("started", new String(read(entries), StandardCharsets.UTF_8));
        // The device information, from the expert settings the launcher opens.
        Activity expert = open(new Intent(app, com.renvivel.ycf.activity.ExpertSettingActivity.class));
        expert.findViewById(com.renvivel.ycf.R.id.ExpertDeviceInfo).performClick();
        SystemInfoActivity system = next(expert);
        assertTrue(((ViewGroup) system.findViewById(R.id.list_device_info)).getChildCount() > 0);
        developer.findViewById(R.id.bc_developer_chat_log_browser).performClick();
        assertTrue(next(developer) instanceof com.torletro.you.activity.LogBrowserActivity);
    }

    @Test
    public void developerSettingsKeepTheAutoplayChoiceAndShowTheAvatar() throws Exception {
        // An account with an avatar, signed in on the join screen's sign-in page.
        String token = server.createAccount("me@example.com", "secret1");
        NetworkFile.UploadInfo avatar = photo();
        NetworkUser.updateUser(token, null, -1, upload(token, NetworkFile.FileType.Avatar, avatar), null, null, null, null, null,
                null, null, null, null, null, null).get();
        join(R.id.bc_have_an_account, "me@example.com", "secret1");
        // Five long taps on the Me tab turn the developer rows of the settings on.
        MainActivity main = meTab();
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.bottom_bar_tab_me).performLongClick();
        }
        assertTrue(next(main) instanceof DeveloperActivity);
        main.findViewById(R.id.explore_settings).performClick();
        UserProfileActivity settings = next(main);

        // Video autoplay: the choice is shown when the screen opens again.
        tap(settings, settings.getString(R.string.bc_setting_video_autoplay));
        AutoPlaySettingActivity autoplay = next(settings);
        tap(autoplay, autoplay.getString(R.string.bc_auto_play_never_auto_play));
        tap(settings, settings.getString(R.string.bc_setting_video_autoplay));
        AutoPlaySettingActivity again = next(settings);
        assertTrue(again.neverOption.isSelected() && !again.wifiOption.isSelected());
        // The avatar's row opens the photo viewer on the avatar the server keeps.
        tap(settings, settings.getString(R.string.bc_user_profile_avatarurl));
        PhotoViewerActivity viewer = next(settings);
        assertTrue(Arrays.equals(avatar.data, read(new URL(viewer.photos.get(0).uri.toString()).openStream())));
    }

    @Test
    public void aVideoPostPlaysAndTheSeenPartIsGivenBack() throws Exception {
        String token = server.createAccount("star@example.com", "pw");
        long postId = post(token, "my tutorial", "Video", upload(token, NetworkFile.FileType.Photo, photo()), "{\"width\":16,\"height\":9}");
        signUp("me@example.com", "secret1");
        PostActivity detail = next(link("ybc://post/" + postId));
        waitFor("post shown", () -> shows(detail.getWindow().getDecorView(), "my tutorial"));
        // The device's player knows the clip that the server serves: five seconds long, loaded in a second.
        String clip = NetworkPost.queryCompletePost(null, postId, null).get().mainPost.getVideoUri().toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(5000, 1000));

        // Tapped, the post's video loads in the player's frame on screen, below the loading status, and plays; closed after
        // two seconds of it, the player gives back where it stopped.
        press(detail.findViewById(R.id.bc_post_item_photo));
        VideoPlayActivity player = next(detail);
        long opened = SystemClock.uptimeMillis();
        assertEquals(clip, player.getIntent().getParcelableExtra("MP4VideoUri").toString());
        assertTrue(player.findViewById(R.id.status_view).isShown() && onScreen(player.findViewById(R.id.video_frame)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        press(player.findViewById(R.id.closeButton));
        assertTrue(player.isFinishing());
        // (The tap on Close takes a moment of the screen's clock too.)
        int seen = shadowOf(player).getResultIntent().getIntExtra("MP4VideoStartTime", -1);
        assertTrue(String.valueOf(seen), seen >= 2000 && seen <= SystemClock.uptimeMillis() - opened);
        // Left for a moment and come back to, the player keeps the screen on again.
        VideoPlayActivity again = Robolectric.buildActivity(VideoPlayActivity.class, player.getIntent()).setup().pause().resume().get();
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aCameraPhotoSharedToWeiboIsAnsweredAsFailedWithoutWeibosSignIn() throws Exception {
        // A phone in China with the Weibo app, whose sign-in the app can't reach.
        FunCamTestSupport.prepareDevice();
        MediaStoreTestSupport.install();
        PackageInfo weiboApp = new PackageInfo();
        weiboApp.packageName = "com.sina.weibo";
        weiboApp.applicationInfo = new ApplicationInfo();
        weiboApp.applicationInfo.packageName = weiboApp.packageName;
        shadowOf(app.getPackageManager()).installPackage(weiboApp);
        ComponentName weiboShare = new ComponentName(weiboApp.packageName, weiboApp.packageName + ".ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(weiboShare);
        IntentFilter photos = new IntentFilter(Intent.ACTION_SEND);
        photos.addCategory(Intent.CATEGORY_DEFAULT);
        photos.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(weiboShare, photos);

        // A photo taken, then shared to Weibo from the result page the camera opens.
        ActivityController<FunCamActivity> camera = FunCamTestSupport.build();
        FunCamTestSupport.open(camera);
        camera.get().findViewById(com.renvivel.ycf.R.id.focusCircleView).performClick();
        Activity result = next(camera.get());
        result.findViewById(com.renvivel.ycf.R.id.shareButton).performClick();
        // The user's next tap, a moment later (the page ignores taps in quick succession).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(result.findViewById(com.renvivel.ycf.R.id.weiboButton).isShown());
        result.findViewById(com.renvivel.ycf.R.id.weiboButton).performClick();
        WbShareActivity weibo = next(result);
        waitFor("answered", () -> weibo.isFinishing() && weibo.getString(R.string.bc_share_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A tile of the discover page's tabs, by its type, as shown. */
    private static View tile(Activity main, String type) throws Exception {
        View[] found = new View[1];
        waitFor(type, () -> (found[0] = find(main.getWindow().getDecorView(),
                v -> v.getTag() instanceof DiscoverTabItem && type.equals(((DiscoverTabItem) v.getTag()).type) && v.isShown())) != null);
        return found[0];
    }

    /** The horoscope card titled by the sign (null while the pager holds none). */
    private static View card(Activity screen, String sign) {
        String title = screen.getString(HoroscopeUtils.SIGN_TITLE_IDS[HoroscopeUtils.getSignIndex(sign)]);
        return find(screen.findViewById(R.id.daily_horo_viewpager), v -> v.getParent() == screen.findViewById(R.id.daily_horo_viewpager)
                && find(v, t -> t.getId() == R.id.daily_horo_constellation_name && ((TextView) t).getText().toString().equals(title)) != null);
    }

    /** The row a list shows on screen for an item (null while it shows none). */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder shown = list.findViewHolderForAdapterPosition(position);
        return shown == null ? null : shown.itemView;
    }

    /** The names of the photos the list of the screen's page holds (not its date headers), in order. */
    private static ArrayList<String> photos(FragmentActivity screen) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list(screen).getCount(); i++) {
            Cloud.CloudFile file = (Cloud.CloudFile) list(screen).getItemAt(i);
            if (file.downloadUrl != null) {
                names.add(file.fileName);
            }
        }
        return names;
    }

    /** The screen's clock goes on a while, as the user looks. */
    private static void idle() throws Exception {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * A finger's slow drag up the list from its centre, dispatched on the window's root: a scroll of up to 100 px lifts
     * where the list ends, a pull goes on 200 px.
     */
    private static void drag(RecyclerView list, boolean pull) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f, y = at[1] + list.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis(), t = t0;
        list.getRootView().dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int moved = 0; moved < (pull ? 200 : 100) && (pull || list.canScrollVertically(1)); ) {
            moved += 5;
            t += 50;
            y -= 5;
            list.getRootView().dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.getRootView().dispatchTouchEvent(MotionEvent.obtain(t0, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Whether the view is shown with a size, inside the screen. */
    private static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        View screen = view.getRootView();
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= screen.getWidth() && at[1] + view.getHeight() <= screen.getHeight();
    }

    /** Taps the view with a finger at its centre once it is shown with a size on screen (a dialog's too), as a user can tap it. */
    public static void press(View view) throws Exception {
        waitFor((view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId())) + " on screen", () -> onScreen(view));
        finger(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger's tap at the point of the view (from its top left), dispatched on the window's root. */
    private static void finger(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        // A list shows the tapped row pressed for a moment before it acts on the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void like(String token, long postId) throws Exception {
        NetworkPost.likePost(token, "Post", postId).get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void discoverStoreTileOpensTheShopsCatalogue() throws Exception {
        NetworkFile.UploadInfo picture = photo();
        server.addTile("SHOP_TILE_S", picture.data, "ybc://shop");
        signUp("me@example.com", "secret1");
        MainActivity main = next(link("ybc://discover"));

        // The store shows the server's small shop tile, and opens the shop's home page, which lists the server's
        // catalogue.
        View store = tile(main, "STORE");
        waitFor("store tile's picture", () -> showsPhoto(store.findViewById(R.id.bc_beauty_option_full_image), picture.data));
        store.performClick();
        DiscoverWebShopActivity shop = next(main);
        String home = shadowOf(findWebView(shop.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(home, home.startsWith(ApiClient.config.store.home));
        String page = new String(read(new URL(home).openStream()), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Sample Brand Matte Lipstick") && page.contains("Other Brand Glow Serum"));
        // The page's web links load in it; its cart links ("Add") are taken by the shop.
        WebView shopPage = findWebView(shop.getWindow().getDecorView());
        // The page fills the store below its bars. (A web view's frame is set by the browser engine, which Robolectric
        // lacks: the page is read at the size its parent measures it to, where it lies.)
        int[] at = new int[2];
        shopPage.getLocationOnScreen(at);
        assertTrue("shop page on screen", shopPage.isShown() && shopPage.getMeasuredWidth() > 0 && shopPage.getMeasuredHeight() > 0
                && at[0] + shopPage.getMeasuredWidth() <= shopPage.getRootView().getWidth()
                && at[1] + shopPage.getMeasuredHeight() <= shopPage.getRootView().getHeight());
        assertFalse(follow(shopPage, home));
        String add = page.substring(page.indexOf("ybc://shop_cart/"), page.indexOf('"', page.indexOf("ybc://shop_cart/")));
        assertTrue(add, follow(shopPage, add));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void followingFeedShowsWhoLikedAPostAndTheirListAndCirclesItIn() throws Exception {
        String starToken = server.createAccount("star@example.com", "pw");
        String annToken = server.createAccount("ann@example.com", "pw");
        String bobToken = server.createAccount("bob@example.com", "pw");
        NetworkFile.UploadInfo photo = photo();
        long postId = post(starToken, "new palette", "Photo", upload(starToken, NetworkFile.FileType.Photo, photo), photo.metadata.toString());
        like(annToken, postId);
        like(bobToken, postId);
        long me = signUp("me@example.com", "secret1");
        for (String token : new String[]{starToken, annToken, bobToken}) {
            NetworkUser.followUser(AccountManager.getAccountToken(), NetworkUser.queryUserInfo(null, null, token).get().id).get();
        }
        // The star's avatar, set after the post.
        NetworkFile.UploadInfo avatar = photo();
        NetworkUser.updateUser(starToken, null, -1, upload(starToken, NetworkFile.FileType.Avatar, avatar), null, null, null, null, null,
                null, null, null, null, null, null).get();

        MainActivity main = next(link("ybc://feed"));
        press(main.findViewById(R.id.bc_home_following));
        waitFor("following feed", () -> listed(main) == 1);
        // The top bar's tabs read whole, each label on one line, and the chosen one is underlined in one plain colour
        // across its label (the other's is not).
        View bar = main.findViewById(R.id.bc_discover_top_bar);
        TextView trending = bar.findViewById(R.id.bc_home_trending_text);
        TextView following = bar.findViewById(R.id.bc_home_following_text);
        for (TextView label : new TextView[]{trending, following}) {
            assertTrue(label.getText() + " on one line", onScreen(label) && label.getLineCount() == 1
                    && label.getLayout().getLineWidth(0) <= label.getWidth());
        }
        waitFor("Following underlined", () -> {
            Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
            bar.draw(new android.graphics.Canvas(drawn));
            // The bar's bottom row under each end of Trending's label, then of Following's.
            int y = bar.findViewById(R.id.DiscoverToolBarSelector).getBottom() - 1;
            int[] barAt = new int[2], at = new int[2], under = new int[4];
            bar.getLocationOnScreen(barAt);
            for (int i = 0; i < 4; i++) {
                TextView label = i < 2 ? trending : following;
                label.getLocationOnScreen(at);
                under[i] = drawn.getPixel(at[0] - barAt[0] + (i % 2) * (label.getWidth() - 1), y);
            }
            return Color.alpha(under[2]) == 255 && under[2] == under[3] && under[0] != under[2] && under[1] != under[2];
        });
        // Its row shows the star's avatar, as the star's record stands now; its note names one who liked it and links
        // the others to the list of all.
        RecyclerView feed = main.findViewById(R.id.bc_list_view);
        waitFor("avatar shown", () -> row(feed, 0) != null && showsPhoto(row(feed, 0).findViewById(R.id.post_avatar), avatar.data));
        assertTrue("avatar on screen", onScreen(row(feed, 0).findViewById(R.id.post_avatar)));
        View row = row(feed, 0);
        TextView note = row.findViewById(R.id.post_engagement_text);
        String others = null;
        for (android.text.style.URLSpan span : ((android.text.Spanned) note.getText()).getSpans(0, note.length(), android.text.style.URLSpan.class)) {
            others = span.getURL().contains("engagement_list") ? span.getURL() : others;
        }
        assertNotNull(note.getText().toString(), others);
        EngagementListActivity likers = next(link(others));
        ViewGroup rows = likers.findViewById(R.id.like_list_layout);
        waitFor("likers", () -> rows.getChildCount() == 2);
        assertTrue(shows(rows, "ann") && shows(rows, "bob"));

        // Its circle-it button opens the post's photo page, with the post's photo and text.
        row.findViewById(R.id.issue_btn_circle_it).performClick();
        PostPhotoViewerActivity circleIt = next(main);
        assertTrue(shows(circleIt.getWindow().getDecorView(), "new palette"));
        assertTrue(Arrays.equals(photo.data, read(new URL(circleIt.photos.get(0).uri.toString()).openStream())));

        // Seen in the feed, the post is new no more; a later post of one followed shows the feed's badge on the discover page.
        assertEquals(0, CircleRequestApi.getNotificationNew(me).get().newFeed);
        post(annToken, "my first look");
        MainActivity discover = next(link("ybc://discover"));
        waitFor("feed badge", () -> discover.findViewById(R.id.bc_discover_top_bar).findViewById(R.id.bc_alert_following).isShown());
    }

    @Test
    public void aPostsPhotoViewerOpensAtTheSelectedSubPost() throws Exception {
        String token = server.createAccount("star@example.com", "pw");
        ArrayList<PostBase> subPosts = new ArrayList<>();
        for (long id = 11; id <= 13; id++) {
            NetworkFile.UploadInfo photo = photo();
            SubPost subPost = new SubPost();
            subPost.subPostId = id;
            subPost.content = "photo " + id;
            subPost.attachments = new PostBase.PostAttachments();
            PostBase.PostAttachmentFile file = new PostBase.PostAttachmentFile();
            file.fileType = "Photo";
            file.metadata = "{\"originalUrl\":\"" + NetworkFile.uploadFile(token, NetworkFile.FileType.Photo, photo.fileName, photo.checksum,
                    photo.metadata.toString(), photo.data).get().originalUrl + "\"}";
            subPost.attachments.files = new ArrayList<>(Collections.singletonList(file));
            subPosts.add(subPost);
        }
        PostPhotoViewerActivity.currentPost = new Post();
        PostPhotoViewerActivity.currentPostList = subPosts;
        // The second sub-post chosen: the viewer opens at its photo and caption.
        PostPhotoViewerActivity viewer = open(new Intent(app, PostPhotoViewerActivity.class).putExtra("SelectedSubPostId", 12L));
        assertEquals(1, viewer.viewPager.getCurrentItem());
        assertTrue(shows(viewer.getWindow().getDecorView(), "photo 12"));
    }

    @Test
    public void looksEventAndHoroscopePostsAreListedByTheirTags() throws Exception {
        String starToken = server.createAccount("star@example.com", "pw");
        long star = NetworkUser.queryUserInfo(null, null, starToken).get().id;
        server.setUserType(starToken, "Brand");
        long eventId = NetworkEvent.listBrandEvents("en_US", 0, 10).get().results.get(0).id;
        Post look = new Post();
        look.content = "fan look";
        look.tags = new Tags();
        look.tags.lookTag = "YMK";
        NetworkPost.createPost(server.createAccount("fan@example.com", "pw"), "native_posting", "Normal", look, null).get();
        look.content = "party look";
        long party = NetworkPost.createPost(starToken, "native_posting", "Normal", look, null).get().mainPost.postId;
        Post entry = new Post();
        entry.content = "my entry";
        entry.tags = new Tags();
        Tags.SpecEvt event = new Tags.SpecEvt();
        event.id = eventId;
        entry.tags.specEvts = new ArrayList<>(Collections.singletonList(event));
        NetworkPost.createPost(starToken, "native_posting", "Normal", entry, null).get();
        long plainPost = post(starToken, "plain post");
        // Today's horoscope is partial: the sign after today's has no post.
        String today = HoroscopeUtils.getSignNameByMillis(System.currentTimeMillis());
        String unread = HoroscopeUtils.SIGN_NAMES[(HoroscopeUtils.getSignIndex(today) + 1) % 12];
        // Today's reading unlocks the party look, whose Try it opens the look salon, and the plain post, which has no look.
        Tags.RelatedPosts unlock = new Tags.RelatedPosts();
        unlock.id = party;
        NetworkFile.UploadInfo picture = photo();
        unlock.url = NetworkFile.uploadFile(starToken, NetworkFile.FileType.Photo, picture.fileName, picture.checksum, picture.metadata.toString(),
                picture.data).get().originalUrl;
        unlock.lookUrl = Uri.parse("ybc://look_salon");
        Tags.RelatedPosts plain = new Tags.RelatedPosts();
        plain.id = plainPost;
        plain.url = unlock.url;
        for (String sign : HoroscopeUtils.SIGN_NAMES) {
            if (sign.equals(unread)) {
                continue;
            }
            Post horoscope = new Post();
            horoscope.content = "today for " + sign;
            horoscope.tags = new Tags();
            horoscope.tags.horoscopeTag = new Tags.HoroscopeTag();
            horoscope.tags.horoscopeTag.horoscopeType = sign;
            horoscope.tags.horoscopeTag.relatedPosts = sign.equals(today) ? new ArrayList<>(Arrays.asList(unlock, plain)) : null;
            NetworkPost.createPost(starToken, "native_posting", "Normal", horoscope, null).get();
        }
        signUp("me@example.com", "secret1");

        // The Discover strip's horoscope tile, scrolled to, shows the day's post of the sign of today under its title, and the
        // next sign's card under its own title with no reading.
        MainActivity discover = next(link("ybc://discover"));
        View tile = tile(discover, "HOROSCOPE");
        View strip = tile;
        while (!(strip instanceof HorizontalScrollView)) {
            strip = (View) strip.getParent();
        }
        strip.scrollTo(tile.getLeft(), 0);
        press(tile);
        FreeSampleListActivity horoscope = next(discover);
        waitFor(today, () -> card(horoscope, today) != null && onScreen(card(horoscope, today).findViewById(R.id.daily_horo_description))
                && ((TextView) card(horoscope, today).findViewById(R.id.daily_horo_description)).getText().toString().equals("today for " + today));
        waitFor(unread, () -> card(horoscope, unread) != null
                && ((TextView) card(horoscope, unread).findViewById(R.id.daily_horo_description)).getText().toString().isEmpty());

        // Today's card unlocks both posts; the party look's tile alone has a Try it, which opens the salon, which lists both
        // makeup looks, and among its brands the brand account alone.
        ViewGroup unlocked = card(horoscope, today).findViewById(R.id.daily_horo_imgs);
        View[] tryIts = {unlocked.getChildAt(0).findViewById(R.id.daily_horo_unlock_post_try_it),
                unlocked.getChildAt(1).findViewById(R.id.daily_horo_unlock_post_try_it)};
        assertTrue(tryIts[0].isShown() != tryIts[1].isShown());
        press(tryIts[0].isShown() ? tryIts[0] : tryIts[1]);
        PostListActivity salon = next(next(horoscope));
        waitFor("looks", () -> listed(salon) == 2);
        assertEquals("party look", ((Post) list(salon).getItemAt(0)).content);
        ViewGroup brands = salon.findViewById(R.id.bc_looks_brands_list);
        waitFor("brands", () -> brands.getChildCount() == 1);
        assertTrue(shows(brands, "star"));
        MeActivity profile = next(link("ybc://profile/" + star));
        profile.findViewById(R.id.explore_tab_looks).performClick();
        waitFor("profile looks", () -> listed(profile) == 1);
        EventPostsActivity entries = next(link("ybc://special_event/" + eventId));
        waitFor("event posts", () -> listed(entries) == 1);
        assertEquals("my entry", ((Post) list(entries).getItemAt(0)).content);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cloudAlbumPhotosAreListedOpenedAndDeleted() throws Exception {
        signUp("album@example.com", "secret1");
        MainActivity main = meTab();
        scrollAndPress(main.findViewById(R.id.explore_tab_photos));
        // With no photos the album shows its empty message and Reload once its loads are done (before and after the
        // album's version came in).
        View empty = main.findViewById(R.id.empty_layout);
        waitFor("empty album", () -> onScreen(empty.findViewById(R.id.empty_reload)) && shows(empty, main.getString(R.string.bc_explore_empty)));
        idle();
        assertTrue(onScreen(empty.findViewById(R.id.empty_reload)) && shows(empty, main.getString(R.string.bc_explore_empty)));

        // 65 photos backed up, the newest first as the server lists them; Reload lists its first page of 20, and the
        // empty layout goes.
        byte[] jpeg = photo().data;
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < 65; i++) {
            names.add(0, server.addCloudFile(AccountManager.getAccountToken(), jpeg, 1000L + i * 60000L));
        }
        press(empty.findViewById(R.id.empty_reload));
        waitFor("first page listed", () -> photos(main).equals(names.subList(0, 20)));
        RecyclerView rows = main.findViewById(R.id.bc_list_view);
        waitFor("cell shows the photo", () -> row(rows, 0) != null && showsPhoto(row(rows, 0).findViewById(R.id.imageViewPhoto), jpeg));
        idle();
        assertFalse(empty.isShown());

        // Scrolled to its end and pulled up there, the list asks the server for its next page and lists photos 21-40, and
        // so on (each page asked once, by the cursor the last answer gave) for photos 41-60 and 61-65, each shown in its
        // cell as the list scrolls on to its end; then it asks no more.
        int listings = server.received("cloud/listFiles");
        Set<String> seen = new HashSet<>();
        for (int page = 1; page <= 4; page++) {
            for (int i = 0; i < 100 && rows.canScrollVertically(1); i++) {
                drag(rows, false);
                for (int position = 0; position < list(main).getCount(); position++) {
                    View cell = row(rows, position);
                    if (cell != null && cell.isShown() && cell.getTop() >= 0 && cell.getBottom() <= rows.getHeight()) {
                        seen.add(((Cloud.CloudFile) list(main).getItemAt(position)).fileName);
                    }
                }
            }
            if (page < 4) {
                drag(rows, true);
                int listed = Math.min(20 * (page + 1), 65);
                waitFor("page " + (page + 1) + " listed", () -> photos(main).equals(names.subList(0, listed)));
            }
        }
        assertTrue(seen.toString(), seen.containsAll(names.subList(20, 65)));
        int last = list(main).getCount() - 1;
        waitFor("last cell shows the photo", () -> row(rows, last) != null && onScreen(row(rows, last))
                && showsPhoto(row(rows, last).findViewById(R.id.imageViewPhoto), jpeg));
        idle();
        assertEquals(names, photos(main));
        assertEquals(listings + 3, server.received("cloud/listFiles"));
        assertFalse(empty.isShown());

        Cloud.CloudFile photo = (Cloud.CloudFile) list(main).getItemAt(last);
        assertEquals(names.get(64), photo.fileName);
        assertTrue(Arrays.equals(jpeg, read(new URL(photo.downloadUrl.toString()).openStream())));
        press(row(rows, last));
        CloudAlbumDetailActivity detail = next(main);
        // Save without storage permission asks the system for it.
        press(detail.findViewById(R.id.cloud_album_detail_save));
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(detail).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        assertTrue(Arrays.asList(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        press(detail.findViewById(R.id.cloud_album_detail_delete));
        ShadowDialog.getLatestDialog().findViewById(com.pf.common.widget.R.id.alertDialog_buttonPositive).performClick();
        waitFor("deleted", detail::isFinishing);
        // Opened again by the photo's intent, the deleted photo is not found.
        CloudAlbumDetailActivity gone = open(new Intent(detail.getIntent()));
        waitFor("not found", () -> dialogShows(gone.getString(R.string.bc_cloud_album_file_not_found)));
    }

    @Test
    public void freeSampleIsAppliedForOnItsFormAndTheApplicantKept() throws Exception {
        server.createAccount("other@example.com", "pw");
        signUp("fan@example.com", "secret1");
        MainActivity main = next(link("ybc://discover"));
        // Only the store tile has a picture slot; this one shows its icon and name.
        assertFalse(tile(main, "FREE_SAMPLE").findViewById(R.id.bc_beauty_option_full_image).isShown());
        tile(main, "FREE_SAMPLE").performClick();
        FreeSampleListActivity samples = next(main);
        waitFor("samples", () -> listed(samples) == 1);
        long eventId = ((Event.BrandEvent) list(samples).getItemAt(0)).id;

        // The event's page links its form; the form, filled in, closes as done.
        FreeSampleActivity event = next(link("ybc://free_sample/" + eventId));
        String page = new String(read(new URL(shadowOf(event.webView).getLastLoadedUrl()).openStream()), StandardCharsets.UTF_8);
        String apply = page.substring(page.indexOf("ybc://free_sample_apply/"), page.indexOf('"', page.indexOf("ybc://free_sample_apply/")));
        assertTrue(follow(event.webView, apply));
        FreeSampleFillDataActivity form = next(next(next(event)));
        String done = submit(shadowOf(form.webView).getLastLoadedUrl(), "name", "Fan", "address", "1 Main St");
        assertTrue(follow(form.webView, done));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The server took the applicant: the event's list of selected users shows them (not the one who
        // didn't apply; an unknown event's shows nobody), and the event's beauty-buzz page counts them.
        FragmentActivity selected = next(link("ybc://free_sample_listuser/" + eventId));
        waitFor("selected users", () -> listed(selected) == 1 && shows(selected.findViewById(R.id.bc_list_view), "fan"));
        FragmentActivity unknown = next(link("ybc://free_sample_listuser/" + (eventId + 1000)));
        waitFor("no selected users", () -> shows(unknown.getWindow().getDecorView(), unknown.getString(R.string.bc_explore_empty)));
        BeautyBuzzActivity buzz = next(link("ybc://beauty_index/" + eventId));
        waitFor("buzz page", () -> shadowOf(buzz.webView).getLastLoadedUrl() != null);
        String buzzPage = new String(read(new URL(shadowOf(buzz.webView).getLastLoadedUrl()).openStream()), StandardCharsets.UTF_8);
        assertTrue(buzzPage, buzzPage.contains("1 applied"));
    }

    @Test
    public void weeklyStarsCelebritiesAndRecommendationsListTheirUsersOnly() throws Exception {
        // The app's first open, signed out, before the server's init is in (the server, started as the tests start it, is
        // not answering yet) and with no tabs kept from an earlier init: the Discover strip shows the tiles once it is in.
        server.stop();
        server = new BcApiServer();
        System.setProperty(ApiClient.ServerNameProvider.URL_PROPERTY, server.getBaseUrl());
        BeautyCirclePreferences.getInstance().remove("BeautyOptoinList");
        MainActivity first = next(link("ybc://discover"));
        server.start();
        assertEquals(ApiClient.config.discoverTab.size(), ((ViewGroup) tile(first, "STAR_OF_WEEK").getParent()).getChildCount());

        String starToken = server.createAccount("star@example.com", "pw");
        long star = NetworkUser.queryUserInfo(null, null, starToken).get().id;
        like(server.createAccount("fan@example.com", "pw"), post(starToken, "my look"));
        server.setUserType(server.createAccount("ann@example.com", "pw"), "Expert");
        String brandToken = server.createAccount("brand@example.com", "pw");
        server.setUserType(brandToken, "Brand");
        post(brandToken, "new palette");
        String editorToken = server.createAccount("editor@example.com", "pw");
        server.setUserType(editorToken, "Publisher");
        post(editorToken, "spring trends");
        signUp("me@example.com", "secret1");
        for (String token : new String[]{brandToken, editorToken}) {
            NetworkUser.followUser(AccountManager.getAccountToken(), NetworkUser.queryUserInfo(null, null, token).get().id).get();
        }

        // The Discover strip has a tile for each kind the server names, in its order.
        MainActivity discover = next(link("ybc://discover"));
        ViewGroup tiles = (ViewGroup) tile(discover, "STAR_OF_WEEK").getParent();
        assertEquals(ApiClient.config.discoverTab.size(), tiles.getChildCount());
        for (int i = 0; i < tiles.getChildCount(); i++) {
            assertEquals(ApiClient.config.discoverTab.get(i), ((DiscoverTabItem) tiles.getChildAt(i).getTag()).type);
        }
        // The week's stars: the one whose post was liked, followed by a tap on the Follow of its row.
        scrollAndPress(tile(discover, "STAR_OF_WEEK"));
        FragmentActivity stars = next(discover);
        waitFor("weekly stars", () -> listed(stars) == 1 && shows(stars.findViewById(R.id.bc_list_view), "star")
                && row(stars.findViewById(R.id.bc_list_view), 0) != null);
        press(row(stars.findViewById(R.id.bc_list_view), 0).findViewById(R.id.follow));
        waitFor("star followed", () -> Boolean.TRUE.equals(NetworkUser.queryUserInfo(star, AccountManager.getUserId(), null).get().isFollowed));
        // Celebrities: the server's experts.
        tile(discover, "BEAUTYIST").performClick();
        FragmentActivity celebrities = next(discover);
        waitFor("celebrities", () -> listed(celebrities) == 1 && shows(celebrities.findViewById(R.id.bc_list_view), "ann"));
        // Brands and Editorial, tapped in the strip scrolled to them: the post of the brand's and of the editor's account,
        // its row naming its author.
        for (String[] kind : new String[][]{{"BRAND", "brand", "new palette"}, {"EDITORIAL", "editor", "spring trends"}}) {
            scrollAndPress(tile(discover, kind[0]));
            FragmentActivity posts = next(discover);
            RecyclerView list = posts.findViewById(R.id.bc_list_view);
            waitFor(kind[2], () -> listed(posts) == 1 && row(list, 0) != null && shows(row(list, 0), kind[1]));
            assertEquals(kind[2], ((Post) list(posts).getItemAt(0)).content);
        }
        // The Search tab's recommended strip: the people the user doesn't follow yet.
        MainActivity main = next(link("ybc://feed"));
        main.findViewById(R.id.bottom_bar_tab_search).performClick();
        waitFor("recommended", () -> main.findViewById(R.id.bc_view_search_recommend_outter) != null
                && main.findViewById(R.id.bc_view_search_recommend_outter).isShown());
        main.findViewById(R.id.bc_view_search_recommend_outter).performClick();
        FragmentActivity recommended = next(main);
        waitFor("recommended users", () -> listed(recommended) == 2);
        assertTrue(shows(recommended.findViewById(R.id.bc_list_view), "fan") && shows(recommended.findViewById(R.id.bc_list_view), "ann"));
    }

    @Test
    public void brandAndEditorialListsPageThroughEachAccountsPostsToItsLast() throws Exception {
        // Two brands and two editors: the first of each with 45 posts, more than two pages of 20; the second with 3.
        String[][] kinds = {{"BRAND", "Brand"}, {"EDITORIAL", "Publisher"}};
        ArrayList<Set<String>> posted = new ArrayList<>();
        for (String[] kind : kinds) {
            Set<String> contents = new HashSet<>();
            for (int account = 0; account < 2; account++) {
                String token = server.createAccount(kind[1] + account + "@example.com", "pw");
                server.setUserType(token, kind[1]);
                for (int i = 0; i < (account == 0 ? 45 : 3); i++) {
                    // Titled, as a post shows its title to tap.
                    Post post = new Post();
                    post.title = post.content = kind[1] + " " + account + " post " + i;
                    contents.add(post.content);
                    NetworkPost.createPost(token, "native_posting", "Normal", post, null).get();
                }
            }
            posted.add(contents);
        }
        signUp("me@example.com", "secret1");
        MainActivity discover = next(link("ybc://discover"));
        // Each list shows the first pages of each account; a post's page opened from it pages on past the list's posts;
        // back on the list, scrolled to its end, it lists all the first account's posts too, each post once; scrolled to
        // its end again it asks for nothing more.
        for (int k = 0; k < kinds.length; k++) {
            scrollAndPress(tile(discover, kinds[k][0]));
            FragmentActivity posts = next(discover);
            RecyclerView rows = posts.findViewById(R.id.bc_list_view);
            waitFor(kinds[k][0] + " first page", () -> listed(posts) >= 23 && !list(posts).isLoading());
            // The last but one post listed, scrolled to, opens its page, which asks the list's posts for the ones after them.
            int first = listed(posts);
            for (int i = 0; i < 100 && !(row(rows, first - 2) != null && onScreen(row(rows, first - 2))); i++) {
                drag(rows, false);
            }
            press(row(rows, first - 2).findViewById(R.id.post_title));
            Activity detail = next(posts);
            waitFor("post page's next posts", () -> detail.findViewById(R.id.post_view_pager) != null
                    && ((ViewPager) detail.findViewById(R.id.post_view_pager)).getAdapter().getCount() == Math.min(48, first + 20));
            back(detail);
            for (int i = 0; i < 100 && (rows.canScrollVertically(1) || list(posts).isLoading()); i++) {
                drag(rows, false);
            }
            waitFor(kinds[k][0] + " all posts", () -> listed(posts) == 48);
            Set<String> listed = new HashSet<>();
            for (int i = 0; i < 48; i++) {
                listed.add(((Post) list(posts).getItemAt(i)).content);
            }
            assertEquals(posted.get(k), listed);
            int asked = server.received("post/listPostByUser");
            for (int i = 0; i < 100 && rows.canScrollVertically(1); i++) {
                drag(rows, false);
            }
            waitFor("last post on screen", () -> row(rows, 47) != null && onScreen(row(rows, 47)));
            idle();
            assertEquals(asked, server.received("post/listPostByUser"));
            assertEquals(48, listed(posts));
        }
    }

    @Test
    public void seeAllShowsEveryBrandOverTheListUntilATapOutsideOrBack() throws Exception {
        // Six brands, each with a makeup look.
        for (int i = 0; i < 6; i++) {
            String token = server.createAccount("brand" + i + "@example.com", "pw");
            server.setUserType(token, "Brand");
            Post look = new Post();
            look.content = "look " + i;
            look.tags = new Tags();
            look.tags.lookTag = "YMK";
            NetworkPost.createPost(token, "native_posting", "Normal", look, null).get();
        }
        signUp("me@example.com", "secret1");
        MainActivity discover = next(link("ybc://discover"));
        // The brand list's top bar "See all", and the look salon's brands header and its "See all": the first press shows
        // the grid of all six over the list; a tap on its background outside the cells, or Back, closes it and the screen
        // stays; a cell opens its brand's page; Back with the grid closed leaves.
        for (String kind : new String[]{"BRAND", "LOOK"}) {
            scrollAndPress(tile(discover, kind));
            PostListActivity screen = next(discover);
            View popup = screen.findViewById(R.id.bc_user_grid_popup);
            GridView grid = screen.findViewById(R.id.bc_user_grid_view);
            TextView topBarSeeAll = screen.findViewById(R.id.top_bar_right_text_btn);
            View[] toggles = kind.equals("BRAND") ? new View[]{topBarSeeAll, topBarSeeAll}
                    : new View[]{screen.findViewById(R.id.bc_looks_brands_header), screen.findViewById(R.id.bc_looks_brands_see_all)};
            waitFor(kind + " brands", () -> grid.getCount() == 6);
            assertFalse(popup.isShown());
            for (int close = 0; close < 2; close++) {
                scrollAndPress(toggles[close]);
                waitFor(kind + " grid", () -> grid.getChildCount() == 6 && onScreen(grid.getChildAt(5)));
                if (kind.equals("BRAND")) {
                    assertEquals(screen.getString(R.string.bc_top_bar_close_btn), topBarSeeAll.getText().toString());
                }
                if (close == 0) {
                    View cell = grid.getChildAt(0);
                    press(cell);
                    assertEquals((long) ((UserInfo) cell.getTag()).id, next(screen).getIntent().getLongExtra("UserId", 0));
                    finger(popup, popup.getWidth() / 2f, popup.getHeight() - 1);
                } else {
                    back(screen);
                }
                assertFalse(popup.isShown());
                assertFalse(screen.isFinishing());
            }
            if (kind.equals("BRAND")) {
                assertEquals(screen.getString(R.string.bc_top_bar_see_all_btn), topBarSeeAll.getText().toString());
            }
            back(screen);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void productPageListsReviewsAndTagsOne() throws Exception {
        String token = server.createAccount("reviewer@example.com", "pw");
        long skuId = server.getSkuIds().get(0);
        Post review = new Post();
        review.content = "lasts all day #matte #glow";
        review.tags = new Tags();
        review.tags.skuTag = new Tags.SkuTag();
        review.tags.skuTag.id = skuId;
        NetworkPost.createPost(token, "native_posting", "Normal", review, null).get();
        post(server.createAccount("fan@example.com", "pw"), "new shade #glow");
        signUp("me@example.com", "secret1");

        // Me -> Products lists the server's products, the first one's row with its picture; its Try it opens its page,
        // which shows the picture too.
        MainActivity main = meTab();
        scrollAndPress(main.findViewById(R.id.explore_tab_products));
        RecyclerView products = main.findViewById(R.id.bc_list_view);
        waitFor("products", () -> listed(main) == 2 && row(products, 0) != null);
        byte[] picture = read(new URL(NetworkProduct.getSkuInfo(skuId, null).get().results.imgOri.toString()).openStream());
        ImageView thumb = row(products, 0).findViewById(R.id.product_thumb);
        waitFor("product's picture in its row", () -> onScreen(thumb) && showsPhoto(thumb, picture));
        scrollAndPress(row(products, 0).findViewById(R.id.try_it_icon));
        PfProductReviewActivity product = next(next(main));
        assertEquals(skuId, product.getIntent().getLongExtra("bcSkuId", -1));
        waitFor("brand", () -> shows(product.getWindow().getDecorView(), "Sample Brand"));
        waitFor("product's picture on its page", () -> onScreen(product.findViewById(R.id.product_image))
                && showsPhoto(product.findViewById(R.id.product_image), picture));
        RecyclerView reviews = product.findViewById(R.id.bc_list_view);
        waitFor("reviews", () -> ((PfPagingArrayAdapter<?, ?>) reviews.getAdapter()).getCount() == 1 && row(reviews, 0) != null);
        press(product.findViewById(R.id.product_btn_review));
        WriteProductReviewActivity write = next(product);
        assertEquals("Matte Lipstick", ((TextView) write.findViewById(R.id.product_name)).getText().toString());
        // Turned while only rating (its product given in the intent, as a caller may), the screen stays on its rating.
        Bundle state = new Bundle();
        write.onSaveInstanceState(state);
        WriteProductReviewActivity turned = Robolectric.buildActivity(WriteProductReviewActivity.class, new Intent(write.getIntent())
                .putExtra("skuInfo", NetworkProduct.getSkuInfo(skuId, null).get().results.toString())).setup(state).get();
        assertTrue(turned.findViewById(R.id.product_rating_only_panel).isShown());
        // Its promotion shows its banner picture, which opens the promoted page (the shop's catalogue) in the viewer for
        // pages outside the beauty circle, which leaves the page's app links to the page.
        byte[] banner = read(new URL(NetworkProduct.getSkuInfo(skuId, null).get().results.metadata.promotion.get(0).img720.toString()).openStream());
        waitFor("banner shown", () -> showsPhoto(product.findViewById(R.id.product_review_banner), banner));
        press(product.findViewById(R.id.product_review_banner));
        NonBcWebViewerActivity promoted = next(product);
        String promotion = new String(read(new URL(shadowOf(promoted.webView).getLastLoadedUrl()).openStream()), StandardCharsets.UTF_8);
        assertTrue(promotion, promotion.contains("Other Brand Glow Serum"));
        assertFalse(follow(promoted.webView, "ybc://shop_cart/update?id=sku-red&count=1"));

        // The review's tags: the tag editor offers the server's top tags, both rows on screen, the one of two posts
        // first, suggests the server's tags as they are typed, and the chosen ones come back to the review.
        press(write.findViewById(R.id.post_smart_tags));
        AddPostTagActivity tags = next(write);
        RecyclerView offered = tags.findViewById(R.id.suggestionTagsGridView);
        waitFor("top tags shown", () -> offered.getAdapter() != null && offered.getAdapter().getItemCount() == 2 && row(offered, 1) != null);
        assertEquals("glow", ((TextView) row(offered, 0).findViewById(R.id.name)).getText().toString());
        assertEquals("matte", ((TextView) row(offered, 1).findViewById(R.id.name)).getText().toString());
        ((EditText) tags.findViewById(R.id.tagEditBox)).setText("mat");
        waitFor("suggestions", () -> offered.getAdapter().getItemCount() == 1 && shows(row(offered, 0), "matte"));
        tags.findViewById(R.id.confirmBtn).performClick();
        shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivityForResult().intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        assertTrue(shows(write.findViewById(R.id.post_smart_tags_container), "mat"));
    }

    @Test
    public void linksOpenTheirScreensAfterConsentInAConsentRegion() throws Exception {
        long postId = post(server.createAccount("poster@example.com", "pw"), "linked");
        signUp("me@example.com", "secret1");
        // The country of the account settings is one where links wait for the user's consent.
        MainActivity main = meTab();
        main.findViewById(R.id.explore_settings).performClick();
        UserProfileActivity settings = next(main);
        tap(settings, settings.getString(R.string.bc_user_profile_country));
        CountryActivity country = next(settings);
        int germany = 0;
        while (!"DE".equals(CountryItem.LOCALE_ITEMS.get(germany).getLocaleCode())) {
            germany++;
        }
        shadowOf((ListView) country.findViewById(R.id.bc_country_list)).performItemClick(germany);
        assertEquals("DE", AccountManager.getRegion());

        DeepLinkActivity profileLink = link("ybc://profile/77");
        assertEquals(null, shadowOf(profileLink).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.agree_btn).performClick();
        Intent profile = shadowOf(profileLink).getNextStartedActivity();
        assertEquals(MeActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(77L, profile.getLongExtra("UserId", 0));

        String[][] routes = {
                {"ybc://circle/1?uid=3", GeneralWaterFallActivity.class.getName()},
                {"ybc://event/5", FreeSampleActivity.class.getName()},
                {"ybc://shop_list/4", EventPostsActivity.class.getName()},
                {"ybc://search_tag/matte", PostListActivity.class.getName()},
                {"ybc://beauty_index", FreeSampleListActivity.class.getName()},
                {"ybc://notifications?tab=you", MainActivity.class.getName()},
                {"ybc://post/" + postId, PostActivity.class.getName()},
        };
        for (String[] route : routes) {
            DeepLinkActivity routed = link(route[0]);
            assertEquals(route[0], route[1], next(routed).getClass().getName());
            assertTrue(route[0], routed.isFinishing());
        }
        // A circle link whose user id is no number opens nothing and closes.
        DeepLinkActivity badUser = link("ybc://circle/1?uid=me");
        assertTrue(badUser.isFinishing() && shadowOf(badUser).getNextStartedActivity() == null);
    }

    @Test
    public void mainTabsShowTheFeedSearchNotificationsAndFollowers() throws Exception {
        post(server.createAccount("star@example.com", "pw"), "hello #makeup");
        String fanToken = server.createAccount("fan@example.com", "pw");
        long me = signUp("me@example.com", "secret1");
        NetworkUser.followUser(fanToken, me).get();

        MainActivity discover = next(link("ybc://discover"));
        waitFor("trending", () -> listed(discover) == 1);
        PfSearchActivity search = next(link("ybc://search/makeup"));
        waitFor("found", () -> listed(search) == 1);
        MainActivity notifications = next(link("ybc://notifications?tab=you"));
        waitFor("notified", () -> listed(notifications) == 1);
        MainActivity meTab = meTab();
        waitFor("follower", () -> "1".equals(((TextView) meTab.findViewById(R.id.explore_follower_count)).getText().toString()));
        meTab.findViewById(R.id.explore_tab_followers).performClick();
        waitFor("followers listed", () -> listed(meTab) == 1);
        assertEquals("fan", ((UserInfo) list(meTab).getItemAt(0)).displayName);
    }

    @Test
    public void aPostPageMadeAnewAfterATurnGoesBack() throws Exception {
        long postId = post(server.createAccount("poster@example.com", "pw"), "look");
        PostActivity detail = next(link("ybc://post/" + postId));
        ActivityController<PostActivity> turned = Robolectric.buildActivity(PostActivity.class, detail.getIntent()).setup();
        // Turned, the screen is made anew with the page it saved, which then handles back.
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        turned.get().onBackPressed();
        assertTrue(turned.get().isFinishing());
    }

    @Test
    public void theTagBoxClearedOffersTheTopTagsAgain() throws Exception {
        post(server.createAccount("poster@example.com", "pw"), "look #matte");
        AddPostTagActivity tags = open(new Intent(app, AddPostTagActivity.class).putStringArrayListExtra("smartTags", new ArrayList<>()));
        RecyclerView offered = tags.findViewById(R.id.suggestionTagsGridView);
        waitFor("top tags shown", () -> offered.isShown() && offered.getAdapter().getItemCount() == 1);
        EditText box = tags.findViewById(R.id.tagEditBox);
        box.setText("ma");
        assertFalse(offered.isShown());
        box.setText("");
        assertTrue(offered.isShown());
    }

    @Test
    public void aPostIsCommentedAndFoundByItsTag() throws Exception {
        long postId = post(server.createAccount("poster@example.com", "pw"), "look #matte");
        signUp("me@example.com", "secret1");
        PostActivity detail = next(link("ybc://post/" + postId));
        waitFor("post shown", () -> shows(detail.getWindow().getDecorView(), "look #matte"));
        // An empty comment is not sent; one written in the comment box on screen is, and counted.
        press(detail.findViewById(R.id.bc_post_comment_send));
        press(detail.findViewById(R.id.bc_post_comment_input));
        ((EditText) detail.findViewById(R.id.bc_post_comment_input)).setText("so pretty");
        press(detail.findViewById(R.id.bc_post_comment_send));
        waitFor("commented", () -> "1".equals(((TextView) detail.findViewById(R.id.issue_btn_comment_text)).getText().toString()));
        assertEquals(Long.valueOf(1), NetworkPost.queryCompletePost(null, postId, null).get().mainPost.commentCount);

        PostListActivity tagged = next(link("ybc://search_tag/matte"));
        waitFor("tagged", () -> listed(tagged) == 1);
    }

    @Test
    public void createPostOptionsShowTheirItems() throws Exception {
        signUp("me@example.com", "secret1");
        WritePostOptionActivity options = next(link("ybc://create_post"));
        for (int item : new int[]{R.id.itemWritePost, R.id.itemAddLink}) {
            ViewGroup shown = options.findViewById(item);
            assertTrue(shown.isShown() && shown.getWidth() > 0 && shown.getHeight() > 0);
            assertNotNull(((ImageView) shown.getChildAt(0)).getDrawable());
            assertFalse(((TextView) shown.getChildAt(1)).getText().toString().isEmpty());
        }
        press(options.findViewById(R.id.itemWritePost));
        assertTrue(next(options) instanceof WritePostActivity);
        // A tap on the backdrop below the items closes the options.
        press(options.findViewById(R.id.bc_write_post_option_background));
        assertTrue(options.isFinishing());
        // So does a tap on Close, above them.
        WritePostOptionActivity closing = next(link("ybc://create_post"));
        press(closing.findViewById(R.id.bc_close_btn));
        assertTrue(closing.isFinishing());

        // The main screen's Post button centres them, without Close; a tap on the backdrop above them closes them too.
        MainActivity main = next(link("ybc://feed"));
        press(main.findViewById(R.id.bc_arc_menu_button));
        WritePostOptionActivity centred = next(main);
        View items = centred.findViewById(R.id.itemWritePost);
        assertTrue(onScreen(items) && items.getTop() > 0 && !centred.findViewById(R.id.bc_close_btn).isShown());
        finger(centred.findViewById(R.id.bc_write_post_option_background), items.getLeft() + items.getWidth() / 2f, items.getTop() / 2f);
        assertTrue(centred.isFinishing());
    }

}
