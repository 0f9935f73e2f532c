package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PfPagingArrayAdapter;
import com.torletro.beautycircle.controller.fragment.PagingListFragment;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.stub.BcApiServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.utility.ImageUtils;
import com.pf.common.PfCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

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
        server = new BcApiServer().start();
        System.setProperty(ApiClient.ServerNameProvider.URL_PROPERTY, server.getBaseUrl());
        AccountManager.clearAccount();
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiClient.ServerNameProvider.URL_PROPERTY);
        server.stop();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 400 && !ok; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ok = done.getAsBoolean();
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

    /** The page that a web screen shows: its link, as the web view follows it, opens in the app. */
    private static boolean follow(WebView page, String link) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
    }

    /** Signs up on the register page that the join screen opens, and in through the login link it ends on. */
    private long signUp(String email, String password) throws Exception {
        BCRegisterActivity join = next(link("ybc://signup"));
        join.findViewById(R.id.bc_email_login).performClick();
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

    /** How many items the list of the screen's page shows. */
    private static int listed(FragmentActivity screen) {
        android.support.v4.app.Fragment page = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
        return page instanceof PagingListFragment && ((PagingListFragment) page).getAdapter() != null
                ? ((PagingListFragment) page).getAdapter().getCount() : -1;
    }

    private static PfPagingArrayAdapter<?, ?> list(FragmentActivity screen) {
        return ((PagingListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel)).getAdapter();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void profilePostsPhotosAndLikesShowTheServersData() throws Exception {
        String starToken = server.createAccount("star@example.com", "pw");
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        NetworkFile.UploadInfo photo = NetworkFile.prepareUpload(bitmap, ImageUtils.CompressSetting.NoResize, null, null);
        Post withPhoto = new Post();
        withPhoto.content = "my look";
        withPhoto.attachments = new PostBase.PostAttachments();
        PostBase.PostAttachmentFile file = new PostBase.PostAttachmentFile();
        file.fileType = "Photo";
        file.fileId = NetworkFile.uploadFile(starToken, NetworkFile.FileType.Photo, photo.fileName, photo.checksum,
                photo.metadata.toString(), photo.data).get().fileId;
        withPhoto.attachments.files = new ArrayList<>(Collections.singletonList(file));
        long starPost = NetworkPost.createPost(starToken, "native_posting", "Normal", withPhoto, null).get().mainPost.postId;
        long star = NetworkUser.queryUserInfo(null, null, starToken).get().id;

        long me = signUp("me@example.com", "secret1");
        post(AccountManager.getAccountToken(), "first");
        post(AccountManager.getAccountToken(), "second");

        // The Me tab lists the user's own posts.
        MainActivity main = next(link("ybc://feed"));
        main.findViewById(R.id.bottom_bar_tab_me).performClick();
        waitFor("own posts", () -> listed(main) == 2);

        // Another profile's Posts tab lists that user's posts, whose photo the server serves.
        MeActivity profile = next(link("ybc://profile/" + star + "?tab=post"));
        waitFor("profile posts", () -> listed(profile) == 1);
        Post shown = (Post) list(profile).getItemAt(0);
        assertTrue(Arrays.equals(photo.data, read(new URL(shown.getImageUri().toString()).openStream())));

        // A post liked and opened again shows the like of the signed-in user.
        PostActivity detail = next(link("ybc://post/" + starPost));
        waitFor("post shown", () -> shows(detail.getWindow().getDecorView(), "my look"));
        detail.findViewById(R.id.issue_btn_like).performClick();
        waitFor("liked", () -> "1".equals(((TextView) detail.findViewById(R.id.like_text)).getText().toString()));
        PostActivity again = next(link("ybc://post/" + starPost));
        waitFor("shown liked", () -> again.findViewById(R.id.like_ico).isSelected());
        assertEquals(me, (long) AccountManager.getUserId());
    }
}
