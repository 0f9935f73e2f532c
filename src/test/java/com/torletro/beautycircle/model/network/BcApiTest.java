/*
 * Runs the network layer end to end against a local stub API server that is started fresh for each
 * test. setUp initializes the common library, starts the server, points the API client at it
 * through a system property and clears any stored account, and tearDown undoes the property and
 * stops the server. Most tests sign a user up through the server's HTML form, log in with the
 * token from the form's redirect, then drive posts, follows, searches, circles and checkout
 * through the real request methods. They block on the returned tasks. Where results reach
 * listeners through the main looper, helpers poll with short sleeps while idling the Robolectric
 * main looper.
 */
package com.torletro.beautycircle.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.stub.BcApiServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.CircleActionHelper;
import com.torletro.beautycircle.utility.FollowClickHelper;
import com.torletro.beautycircle.utility.PointActions;
import com.renvivel.model.network.store.CheckoutResponse;
import com.renvivel.utility.ImageUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.PfCommon;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/** The beauty-circle network library against the API server replacement. */
@RunWith(RobolectricTestRunner.class)
public class BcApiTest {
    /**
     * A new server per test, started in setUp and stopped in tearDown, so no data carries over
     * between tests.
     */
    private BcApiServer server;

    @Before
    public void setUp() throws Exception {
        // Initializes the common library with the test application context before any request is
        // built.
        PfCommon.init(ApplicationProvider.getApplicationContext(), Collections.<String>emptyList());
        server = new BcApiServer().start();
        // The property is set only after start(), so getBaseUrl() is known, and it makes the API
        // client send every request to this test's server.
        System.setProperty(ApiClient.ServerNameProvider.URL_PROPERTY, server.getBaseUrl());
        // Clearing the account keeps a login from an earlier test out of this one.
        AccountManager.clearAccount();
    }

    @After
    public void tearDown() {
        // The property is cleared so that no later code reads the address of a server that is
        // about to stop.
        System.clearProperty(ApiClient.ServerNameProvider.URL_PROPERTY);
        server.stop();
    }

    /**
     * Blocks on the task's get(), so any failure surfaces as the exception get() throws.
     */
    private static <T> T await(PromisedTask<?, ?, T> task) throws Exception {
        return task.get();
    }

    /**
     * Gives 0 if the task succeeds. On failure it returns the error code of the first TaskError in
     * the cause chain, or -1 if no such cause exists.
     */
    private static int errorOf(PromisedTask<?, ?, ?> task) {
        try {
            task.get();
            return 0;
        } catch (Exception e) {
            // Example: an ExecutionException wrapping a TaskError with code 422 walks one step
            // down and returns 422.
            Throwable cause = e;
            while (cause != null && !(cause instanceof PromisedTask.TaskError)) {
                cause = cause.getCause();
            }
            return cause == null ? -1 : ((PromisedTask.TaskError) cause).errorCode;
        }
    }

    /** Signs up on the server's sign-up page as its form does, and gives the token of the login link it ends on. */
    private String signUp(String email, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + "v5.7/user/registerPage.action").openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read
        // directly.
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        // The body is form-encoded, but only the email is URL-encoded, so the passwords used here
        // are plain letters and digits.
        conn.getOutputStream().write(("action=0&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password)
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(302, conn.getResponseCode());
        String location = conn.getHeaderField("Location");
        assertTrue(location, location.startsWith("ybc://login/"));
        return location.substring("ybc://login/".length());
    }

    /** Signs in through the login link of the sign-up page, and waits until the account is kept. */
    private UserInfo signUpAndLogin(String email) throws Exception {
        final CountDownLatch saved = new CountDownLatch(1);
        // Counts down only on a non-null user, because sign-out notifies listeners with null.
        AccountManager.AccountChangeListener listener = new AccountManager.AccountChangeListener() {
            @Override
            public void onAccountChanged(UserInfo userInfo) {
                if (userInfo != null) {
                    saved.countDown();
                }
            }
        };
        AccountManager.addAccountChangeListener(listener);
        // Every test account gets the password "secret1", which the sign-in test relies on.
        AccountManager.loginWith(signUp(email, "secret1"));
        // Up to 400 rounds of 25 ms, about 10 seconds; each round idles the main looper so posted
        // listener calls can run.
        for (int i = 0; i < 400 && saved.getCount() > 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the account was never reported as saved.
        assertEquals(0, saved.getCount());
        // Removed so that later account changes in the test do not reach this latch.
        AccountManager.removeAccountChangeListener(listener);
        return AccountManager.getUserInfo();
    }

    @Test
    public void aCallBeforeTheInitWaitsForIt() throws Exception {
        // Each test has its own server, so this first call has to wait for that server's init.
        NetworkSearch.StringsResult tags = await(NetworkSearch.getDefaultTags());
        // Being ready after the awaited call shows that the call waited for the init.
        assertTrue(ApiClient.isReady());
        assertNotNull(tags.results);
        // The sign-in URL in the config from the init is rooted at this test's server.
        assertTrue(ApiClient.config.user.signIn.startsWith(server.getBaseUrl()));
    }

    @Test
    public void signUpSignInAndOutTellTheListeners() throws Exception {
        // Records each user the listeners are told of, including null on sign-out.
        final List<UserInfo> told = Collections.synchronizedList(new ArrayList<UserInfo>());
        AccountManager.AccountChangeListener listener = told::add;
        AccountManager.addAccountChangeListener(listener);
        UserInfo me = signUpAndLogin("ann@example.com");
        assertEquals("ann@example.com", me.email);
        assertNotNull(AccountManager.getAccountToken());

        // A wrong password is rejected with 422.
        assertEquals(422, errorOf(NetworkUser.signIn("ann@example.com", "wrong")));
        UserInfo.SignInResult result = await(NetworkUser.signIn("ann@example.com", "secret1"));
        assertEquals(me.id, result.userInfo.id);

        await(NetworkUser.signOut(AccountManager.getAccountToken()));
        // signOut tells the server, and closeSignIn drops the local account. The looper is then
        // idled so the null notification is delivered before the checks.
        await(AccountManager.closeSignIn(true, true, "PRODUCTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccountManager.getAccountToken());
        assertNull(told.get(told.size() - 1));
        // At least the login and the logout notifications have arrived, and the last one is null.
        assertTrue(told.size() >= 2);
        AccountManager.removeAccountChangeListener(listener);
    }

    @Test
    public void userInfoIsUpdatedFetchedAndKept() throws Exception {
        signUpAndLogin("bob@example.com");
        String token = AccountManager.getAccountToken();
        await(NetworkUser.updateUser(token, "Bobby", -1, -1, "hi", "Male", "DE", "2000-01-02", null, null, null, null, null, null, null));
        // Fetches the user again and stores it, so the new name shows in both the result and
        // AccountManager.
        UserInfo fresh = await(AccountManager.refreshUserInfo(true, false, "PRODUCTION"));
        assertEquals("Bobby", fresh.displayName);
        assertEquals("Bobby", AccountManager.getUserInfo().displayName);
        // An unknown token is refused with 420.
        assertEquals(420, errorOf(NetworkUser.updateUser("expired", "x", -1, -1, null, null, null, null, null, null, null, null, null, null, null)));
    }

    /**
     * Returns the id of the created post's main post.
     */
    private long createTextPost(String token, String content) throws Exception {
        Post post = new Post();
        post.content = content;
        return await(NetworkPost.createPost(token, "native_posting", "Normal", post, null)).mainPost.postId;
    }

    @Test
    public void feedIsPagedAndAPostIsLikedCommentedAndDeleted() throws Exception {
        UserInfo writer = signUpAndLogin("writer@example.com");
        String writerToken = AccountManager.getAccountToken();
        long first = createTextPost(writerToken, "one");
        createTextPost(writerToken, "two");
        createTextPost(writerToken, "three");

        // With three posts and a page size of 2, page 1 holds "three" and "two" with a total of 3.
        // seq2 is the cursor for page 2, which holds only "one", so the feed runs newest first.
        NetworkCommon.EventResultList<Post> page1 = await(Post.listFollowingPosts(writer.id, null, 2));
        assertEquals(2, page1.results.size());
        assertEquals(Integer.valueOf(3), page1.totalSize);
        NetworkCommon.EventResultList<Post> page2 = await(Post.listFollowingPosts(writer.id, page1.seq2, 2));
        assertEquals(1, page2.results.size());
        assertEquals("one", page2.results.get(0).content);

        // One like and one comment, so both counts read 1.
        await(PointActions.likePost(writerToken, "Post", first));
        await(NetworkPost.createComment(writerToken, "Post", first, "nice", null));
        CompletePost complete = await(NetworkPost.queryCompletePost(writerToken, first, null));
        assertEquals(Long.valueOf(1), complete.mainPost.likeCount);
        assertEquals(Long.valueOf(1), complete.mainPost.commentCount);
        // The liked state is the signed-in user's, known from the token alone.
        assertEquals(Boolean.TRUE, complete.mainPost.isLiked);

        await(NetworkPost.deletePost(writerToken, first));
        // A deleted post is no longer found and gives 404.
        assertEquals(404, errorOf(NetworkPost.queryCompletePost(writerToken, first, null)));
    }

    @Test
    public void aPhotoPostCarriesItsUploadedFile() throws Exception {
        signUpAndLogin("photo@example.com");
        String token = AccountManager.getAccountToken();
        // A small 16×8 bitmap is enough; prepareUpload gives the name, checksum, metadata and
        // bytes the upload call takes.
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        NetworkFile.UploadInfo info = NetworkFile.prepareUpload(bitmap, ImageUtils.CompressSetting.NoResize, null, null);
        NetworkFile.UploadFileResult uploaded = await(NetworkFile.uploadFile(token, NetworkFile.FileType.Photo, info.fileName,
                info.checksum, info.metadata.toString(), info.data));
        assertNotNull(uploaded.fileId);

        Post post = new Post();
        post.content = "my photo";
        post.attachments = new PostBase.PostAttachments();
        post.attachments.files = new ArrayList<>();
        PostBase.PostAttachmentFile file = new PostBase.PostAttachmentFile();
        // The post refers to the uploaded file only by its id and type.
        file.fileId = uploaded.fileId;
        file.fileType = "Photo";
        post.attachments.files.add(file);
        long postId = await(NetworkPost.createPost(token, "native_posting", "Normal", post, null)).mainPost.postId;

        Post stored = await(Post.query(postId));
        // The stored post's image is the original URL the upload returned.
        assertEquals(uploaded.originalUrl, stored.getImageUri());
    }

    @Test
    public void followAndUnfollowChangeTheLists() throws Exception {
        UserInfo star = signUpAndLogin("star@example.com");
        // Star's session is closed so that fan becomes the signed-in user; star's info stays in
        // the local variable.
        await(AccountManager.closeSignIn(true, true, "PRODUCTION"));
        UserInfo fan = signUpAndLogin("fan@example.com");

        final List<Boolean> states = new ArrayList<>();
        View button = new View(ApplicationProvider.getApplicationContext());
        // Each click's result reaches the callback, which records the new followed state.
        FollowClickHelper.setupFollowButton(button, null, star, (user, followed) -> states.add(followed));
        button.performClick();
        awaitState(states, 1);
        assertEquals(Boolean.TRUE, states.get(0));
        // After the follow, fan is star's first follower and star is fan's first followed user.
        assertEquals(fan.id, await(NetworkUser.listFollower(star.id, null, 0, 20)).results.get(0).id);
        assertEquals(star.id, await(NetworkUser.listFollowing(fan.id, null, "User", 0, 20)).users.results.get(0).id);

        // A second click on the same button unfollows.
        button.performClick();
        awaitState(states, 2);
        assertEquals(Boolean.FALSE, states.get(1));
        assertTrue(await(NetworkUser.listFollower(star.id, null, 0, 20)).results.isEmpty());
    }

    /**
     * Polls up to 200 rounds of 25 ms, about 5 seconds, idling the main looper each round. It then
     * asserts exactly count states.
     */
    private static void awaitState(List<Boolean> states, int count) throws InterruptedException {
        for (int i = 0; i < 200 && states.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, states.size());
    }

    @Test
    public void tagsAndUsersAreFoundAndACircleFollowed() throws Exception {
        UserInfo me = signUpAndLogin("carol@example.com");
        // The hashtags in the content make "makeup" and "matte" searchable.
        createTextPost(AccountManager.getAccountToken(), "new look #makeup #matte");

        // The prefix "mak" finds the tag "makeup".
        assertTrue(await(NetworkSearch.searchTags("mak")).results.contains("makeup"));
        assertEquals(1, await(NetworkSearch.searchPosts("matte", 0, 10, me.id)).results.size());
        // The prefix "caro" finds the user by name.
        assertEquals(me.id, await(NetworkSearch.searchUser("caro", null, 0, 10, false)).results.get(0).id);
        assertEquals("Makeup", await(NetworkCircle.listCircleTypes(0, 10)).results.get(0).circleTypeName);
        // The user's circles, one of each kind, found by name.
        CircleDetail mine = await(NetworkSearch.searchCircle("skin", null, 0, 10)).results.get(0);
        assertEquals(me.id, mine.circleCreatorId);
        assertEquals(mine.id, await(CircleRequestApi.listCircleDetails(mine.id, null, 0, 10)).results.get(0).id);
        // An unknown circle id gives 404.
        assertEquals(404, errorOf(CircleRequestApi.listCircleDetails(-5, null, 0, 10)));

        // A circle's follow button follows it.
        CircleDetail circle = mine;
        View button = new View(Robolectric.buildActivity(Activity.class).setup().get());
        // The same view serves as both arguments.
        CircleActionHelper.setupActionButton(button, button, circle);
        button.performClick();
        // The button is selected right after the click, before the server has recorded the follow,
        // so the loop below polls the follower list for up to about 5 seconds.
        assertTrue(button.isSelected());
        for (int i = 0; i < 200 && await(NetworkCircle.listCircleFollower(circle.id, null, null, 0, 10)).results.isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals(me.id, await(NetworkCircle.listCircleFollower(circle.id, null, null, 0, 10)).results.get(0).id);
    }

    @Test
    public void aCheckoutTheServerNamesNoEndpointForFails() throws Exception {
        // The server's init has no store checkout endpoint, so the cart's checkout is told it failed.
        ListenableFuture<CheckoutResponse> checkout = NetworkStore.INSTANCE.checkout(1L, null, "en_US", "", "");
        // Polls up to 400 rounds of 25 ms while idling the main looper, then requires the future
        // to be done.
        for (int i = 0; i < 400 && !checkout.isDone(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(checkout.isDone());
        try {
            checkout.get();
            fail();
        } catch (ExecutionException e) {
            // The failure's direct cause is a TaskError carrying the NOT_INITIALIZED code.
            assertEquals(NetTask.ErrorCode.NOT_INITIALIZED.getCode(), ((PromisedTask.TaskError) e.getCause()).errorCode);
        }
    }
}
