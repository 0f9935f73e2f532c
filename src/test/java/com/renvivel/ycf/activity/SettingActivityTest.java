/*
 * Robolectric tests of SettingActivity against the local API server from ApiServerTestSupport,
 * with Globals as the application. The main test walks the page row by row: photo quality kept in
 * PhotoQuality, the location switch gated on PermissionActivity, the push switch that asks the
 * server and flips back when there is no network, and rows that start other screens, ending with
 * the FAQ address loaded in WebViewerExActivity. The other tests cover a blank page in the FAQ
 * viewer, the five-tap brand id prompt, and the About page offering a newer version that the
 * server's init announces. Every test constructs a NetworkManager before building the activity.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.consultation.ConsultationModeUnit;
import com.renvivel.ycf.consultation.ConsultationPreference;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.setting.PhotoQuality;
import com.renvivel.ycf.widgetpool.dialogs.InputTextDialog;

import apiserver.AppApiServer;
import app.dialogs.BusyIndicatorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class SettingActivityTest {
    /**
     * Started intents are read from this application's shadow throughout, which Robolectric shares
     * across all activities of the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * idleFor moves the main looper's clock ahead 500 ms and runs everything that comes due,
     * delayed posts included.
     */
    private static void idle() {
        // Long enough for the click throttle to let the next row through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Clicks a row, lets the looper run, and names where the next started intent points: its
     * component class when it targets a screen, otherwise its data string, as with the store link
     * of the rate row. A row that starts nothing gives a null intent here and the method throws.
     */
    private String clickOpens(Activity activity, int row) {
        activity.findViewById(row).performClick();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    /** How many "no network" alerts have been shown. */
    private int networkAlerts() {
        // Counts every dialog shown so far in the test, not just the latest one, so a repeated
        // alert would make the total 2.
        int alerts = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs without that text view, such as the busy indicator, add nothing to the
            // count.
            TextView text = dialog.findViewById(com.pf.common.widget.R.id.alertDialog_text);
            alerts += text != null && app.getString(R.string.network_not_available).contentEquals(text.getText()) ? 1 : 0;
        }
        return alerts;
    }

    @Test
    public void qualityLocationAndPushAreStoredAndTheRowsOpenTheirPages() throws Exception {
        // Kept so the test can later ask the server which push setting it stored for the phone.
        AppApiServer server = ApiServerTestSupport.server();
        // The app's API domain is the server's from now on.
        new NetworkManager(app);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();

        // Clicking the item at Normal's ordinal relies on the picker listing PhotoQuality values
        // in enum order.
        activity.findViewById(R.id.photoQualityBtn).performClick();
        AlertDialog qualities = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(qualities).clickOnItem(PhotoQuality.Normal.ordinal());
        idle();
        assertEquals(PhotoQuality.Normal, PhotoQuality.getCurrent());

        // Location goes on only once the permission screen grants it, and off at once.
        CompoundButton location = activity.findViewById(R.id.saveLocationBtn).findViewById(R.id.bc_selector_image);
        // The click starts PermissionActivity instead of turning GPS on, so the preference stays
        // false until the permission result comes back.
        location.performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(false, PreferenceHelper.isCameraSettingGps());
        // PermissionActivity is built after the grant, and whatever result it set is delivered to
        // SettingActivity against the same intent it started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PermissionActivity granted = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        shadowOf(activity).receiveResult(ask, shadowOf(granted).getResultCode(), shadowOf(granted).getResultIntent());
        assertEquals(true, PreferenceHelper.isCameraSettingGps() && location.isChecked());
        // Turning location off needs no permission round trip; the click alone clears the
        // preference.
        location.performClick();
        assertEquals(false, PreferenceHelper.isCameraSettingGps());

        // The push switch, on and off: a busy indicator while the server is asked, one phone id for both.
        CompoundButton push = activity.findViewById(R.id.PushNotificationBtn).findViewById(R.id.bc_selector_image);
        // Read from DeviceInfo on the first turn and reused on the second, so both turns check the
        // server's switch for the same channel id.
        String phoneId = null;
        for (int turn = 0; turn < 2; turn++) {
            // Each turn toggles from the state the previous one left, so the two turns check on
            // then off, or off then on, depending on the starting preference.
            boolean pushWasOn = PreferenceHelper.isEventsNotificationEnabled();
            push.performClick();
            // The busy indicator must already be showing right after the click, before any looper
            // time has passed.
            assertTrue(ShadowDialog.getLatestDialog() instanceof BusyIndicatorDialog && ShadowDialog.getLatestDialog().isShowing());
            // Polls up to 3000 rounds, each running 100 ms of main-looper time and sleeping 10 ms
            // of real time so the network thread can answer; it stops once the preference changes,
            // and the next assertion fails if it never does.
            for (int i = 0; i < 3000 && PreferenceHelper.isEventsNotificationEnabled() == pushWasOn; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            assertEquals(!pushWasOn, PreferenceHelper.isEventsNotificationEnabled());
            phoneId = phoneId != null ? phoneId : DeviceInfo.getChannelId(app, NetworkManager.getInstance());
            assertEquals(!pushWasOn, server.getPushSwitch(phoneId));
        }
        // With no network the switch flips back, once, and says so.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager report no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The switch's visible state before the click; once the request fails it must show this
        // again.
        boolean pushWasOn = push.isChecked();
        push.performClick();
        // The alert comes once the app's network thread gets to the request; a while later it is still the only one.
        for (int i = 0; i < 3000 && networkAlerts() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Thirty more rounds, about 3 s of looper time, give a second alert the chance to appear
        // before the count is checked.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(pushWasOn, push.isChecked());
        assertEquals(1, networkAlerts());
        // The network comes back as connected Wi-Fi for the rest of the test.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        assertEquals(NoticeActivity.class.getName(), clickOpens(activity, R.id.NoticesBtn));
        assertEquals(AboutActivity.class.getName(), clickOpens(activity, R.id.aboutBtn));
        // The rate row's intent has no component, so its market URI with the app's package name is
        // read from the data string.
        assertTrue(clickOpens(activity, R.id.rateUsBtn).startsWith("market://details?id=" + app.getPackageName()));
        // On a phone with neither a store app nor a browser, the row opens nothing and the page stays.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.rateUsBtn).performClick();
        idle();
        shadowOf(app).checkActivities(false);
        activity.findViewById(R.id.faqBtn).performClick();
        Intent faq = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewerExActivity.class.getName(), faq.getComponent().getClassName());

        // The FAQ page as the row sends it: its address loads under the given title.
        WebViewerExActivity viewer = Robolectric.buildActivity(WebViewerExActivity.class, faq).setup().get();
        // The WebView is picked from the refresh layout's direct children by type; with several
        // the last wins, and with none page stays null and the assertion throws.
        ViewGroup refresh = viewer.findViewById(com.torletro.beautycircle.R.id.bc_web_refresh_layout);
        WebView page = null;
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof WebView) {
                page = (WebView) refresh.getChildAt(i);
            }
        }
        // The RedirectUrl extra on the row's intent is the address the viewer has to load.
        assertEquals(faq.getStringExtra("RedirectUrl"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theFaqPageStaysWhenABlankPageFinishesLoading() throws Exception {
        // Only the server's setup is needed here, so its return value is dropped.
        ApiServerTestSupport.server();
        new NetworkManager(app);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        activity.findViewById(R.id.faqBtn).performClick();
        WebViewerExActivity viewer = Robolectric.buildActivity(WebViewerExActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewGroup refresh = viewer.findViewById(com.torletro.beautycircle.R.id.bc_web_refresh_layout);
        WebView page = null;
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof WebView) {
                page = (WebView) refresh.getChildAt(i);
            }
        }
        // A link on the page opens a blank page, which has no query to read.
        page.loadUrl("about:blank");
        // Robolectric's WebView runs no real page load, so the client's onPageFinished is called
        // by hand with the blank address.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        // A finished page with no query must not close the viewer.
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void fiveTapsOnTheTitleAskForTheBrandIdAndAnEmptyOneLeavesBrandMode() throws Exception {
        ApiServerTestSupport.server();
        new NetworkManager(app);
        // A brand id that expires thirty days from now puts the app in brand mode before the page
        // opens.
        ConsultationPreference.setBrandId("SHOP1");
        ConsultationPreference.setExpiredDate(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        // Five clicks in a row on the toolbar, with no looper time between them, are what opens
        // the input dialog.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.settingTopToolBar).performClick();
        }
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input instanceof InputTextDialog && input.isShowing());

        ((EditText) input.findViewById(R.id.inputEditText)).setText("");
        input.findViewById(R.id.dialogButtonText1).performClick();
        assertEquals("", ConsultationModeUnit.getBrandId());
    }

    @Test
    public void aboutOffersTheNewerVersionThatInitAnnounces() throws Exception {
        // The store has a newer version; the app learns of it from its own init.
        ApiServerTestSupport.server().setAppVersion("999.0.0");
        // Waiting on the init future makes sure the announced version is known before
        // SettingActivity and AboutActivity are built.
        ApiServerTestSupport.await(new NetworkManager(app).getInitFuture());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        settings.findViewById(R.id.aboutBtn).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        View latest = about.findViewById(R.id.latestVersionBtn);
        // The latest-version row becomes visible, shows the server's version text, and opens the
        // app's store page on click.
        assertEquals(View.VISIBLE, latest.getVisibility());
        assertEquals("999.0.0", ((TextView) latest.findViewById(R.id.bc_goto_right_text)).getText().toString());
        latest.performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://details?id=" + app.getPackageName()));
    }
}
