/*
 * Robolectric tests of the beauty-circle library: GDPR consent in a UK locale, the parameters an
 * analytics event carries, notification counts from a local stub API server, and the one-time
 * clearing of the legacy cache. setUp runs before each test and gives it the application context,
 * an initialised common library and no signed-in account. The notification test points ApiClient
 * at the stub server through a system property and always clears it again. The cache test waits
 * for work it does not control by polling, with short sleeps and idling of the main looper.
 */
package com.torletro.beautycircle.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.torletro.beautycircle.CacheMaintenance;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.BcScreensTest;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.controller.activity.WritePostOptionActivity;
import com.torletro.beautycircle.controller.clflurry.Register;
import com.torletro.beautycircle.model.NotificationNew;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.stub.BcApiServer;
import com.pf.common.PfCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

/** Consent, analytics, notifications and cache upkeep of the beauty-circle library. */
@RunWith(RobolectricTestRunner.class)
public class BcLibraryTest {
    /**
     * Application context, set again by setUp before every test.
     */
    private Context context;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        // The common library is initialised with an empty list before any test calls into the
        // library.
        PfCommon.init(context, Collections.<String>emptyList());
        // Clears the account so no signed-in state carries over from an earlier test in the same
        // run.
        AccountManager.clearAccount();
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void gdprConsentIsAskedInTheRegionAndKept() throws Exception {
        // The en-rGB qualifier on this test puts the app in a UK locale, so consent is still to be
        // asked here.
        assertTrue(GdprManager.shouldShowGdpr());
        // A link opened in the UK asks first; its Terms of use and Privacy policy open their pages in the user's locale.
        Activity activity = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://create_post"))).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        BcScreensTest.press(dialog.findViewById(R.id.terms_of_use_btn));
        // getNextStartedActivity hands out each started intent once, so every assertion reads the
        // activity that the press just before it started.
        assertEquals("https://www.app-home.example/terms?locale=en_GB", shadowOf(activity).getNextStartedActivity().getStringExtra("RedirectUrl"));
        BcScreensTest.press(dialog.findViewById(R.id.privacy_policy_btn));
        assertEquals("https://www.app-home.example/privacy?locale=en_GB", shadowOf(activity).getNextStartedActivity().getStringExtra("RedirectUrl"));
        // Agreeing lets the create_post link go on to its own screen.
        BcScreensTest.press(dialog.findViewById(R.id.agree_btn));
        assertEquals(WritePostOptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After agreeing, the consent is remembered and is not asked again.
        assertFalse(GdprManager.shouldShowGdpr());

        // Moving the account to the US region takes it out of the GDPR regions.
        AccountManager.setRegion("US", false);
        assertFalse(RegionUtils.isGdprRegion());
    }

    @Test
    public void anAnalyticsEventCarriesItsParameters() {
        // sources is a static field, so it is set before the event is built and stays set for any
        // later test in the run.
        Register.sources = "input_review";
        Register event = new Register("42", "yes");
        assertEquals("42", event.getParameters().get("account"));
        assertEquals("input_review", event.getParameters().get("sources"));
        // The event adds this version parameter by itself; it is not passed to the constructor.
        assertEquals("19", event.getParameters().get("ver"));
    }

    @Test
    public void notificationsAreCountedAndListed() throws Exception {
        BcApiServer server = new BcApiServer().start();
        // ApiClient reads its base URL from this property, so every network call below goes to the
        // stub server.
        System.setProperty(ApiClient.ServerNameProvider.URL_PROPERTY, server.getBaseUrl());
        try {
            String ownerToken = server.createAccount("owner@example.com", "pw");
            String fanToken = server.createAccount("fan@example.com", "pw");
            Post post = new Post();
            post.content = "hello";
            long postId = NetworkPost.createPost(ownerToken, "native_posting", "Normal", post, null).get().mainPost.postId;
            // A like from a second account is what should give the owner exactly one notification.
            NetworkPost.likePost(fanToken, "Post", postId).get();
            // getNotificationNew takes the user id rather than a token, so the owner's id is
            // looked up first.
            Long ownerId = NetworkUser.queryUserInfo(null, null, ownerToken).get().id;
            NotificationNew counts = CircleRequestApi.getNotificationNew(ownerId).get();
            assertEquals(1, counts.countYou);
            assertEquals(1, CircleRequestApi.listNotifications(ownerToken, 0, 10).get().results.size());
        } finally {
            // Cleared in finally so a failed assertion does not leave later tests pointed at a
            // stopped server.
            System.clearProperty(ApiClient.ServerNameProvider.URL_PROPERTY);
            server.stop();
        }
    }

    @Test
    public void legacyCacheIsClearedOnce() throws Exception {
        // The app's start (BcLib) has cleared it once already; begin again as on a fresh install.
        com.pf.common.utility.NamedPreferences prefs = com.torletro.beautycircle.BeautyCirclePreferences.getInstance();
        // Waits up to 200 × 25 ms = 5 s for the app's own start-up clearing to set the flag, so
        // that it cannot run during the test and race it.
        for (int i = 0; i < 200 && !prefs.getBoolean("LegacyCacheCleared", false); i++) {
            Thread.sleep(25);
        }
        // Resetting the flag makes the next call behave as on a fresh install.
        prefs.putBoolean("LegacyCacheCleared", false);
        File stale = new File(context.getCacheDir(), "legacy.tmp");
        assertTrue(stale.createNewFile());
        CacheMaintenance.clearLegacyCache();
        // The call may finish its deletion after it returns, so the loop polls for up to 5 s and
        // idles the main looper each round so work posted there runs.
        for (int i = 0; i < 200 && stale.exists(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(stale.exists());

        File fresh = new File(context.getCacheDir(), "fresh.tmp");
        assertTrue(fresh.createNewFile());
        // The flag is now set, so a second call must leave a newly created file in place.
        CacheMaintenance.clearLegacyCache();
        // A fixed wait plus a looper idle gives any posted deletion time to run before the file is
        // checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fresh.exists());
    }
}
