package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.consultation.ConsultationModeUnit;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;

import apiserver.AppApiServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConsultationDeepLinkActivityTest {

    @Test
    public void aLicensedBrandTurnsBrandModeOnWhileUnknownAndExpiredBrandsShowTheirMessage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppApiServer server = ApiServerTestSupport.server();
        // until is now plus 30 × 86,400,000 = 2,592,000,000 ms, while OLDSHOP's end lies one day
        // in the past, so only SHOP1 is still licensed.
        long until = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30);
        server.addBrand("SHOP1", until, 3);
        server.addBrand("OLDSHOP", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1), 3);
        // The app's API domain is the server's from now on.
        new NetworkManager(app);

        // NOSUCH was never added to the server, so its dialog must carry the not-found message.
        Dialog unknown = open("NOSUCH");
        assertTrue(texts(unknown), texts(unknown).contains(app.getString(R.string.consultation_error_not_found)));

        Dialog expired = open("OLDSHOP");
        String since = app.getString(R.string.consultation_error_expired);
        // The expired message is a format string, so only its text before the first '%' is fixed
        // and compared; for a format "ended %s" that is "ended ". If the resource has no '%',
        // indexOf gives -1 and substring throws.
        assertTrue(texts(expired), texts(expired).contains(since.substring(0, since.indexOf('%'))));

        Dialog entered = open("SHOP1");
        assertTrue(texts(entered), texts(entered).contains(app.getString(R.string.close_app_after_enter_consultation)));
        // Only the valid brand leaves its id stored in ConsultationModeUnit and marked valid.
        assertEquals("SHOP1", ConsultationModeUnit.getBrandId());
        assertTrue(ConsultationModeUnit.hasValidBrandId());

        // OK restarts the app through its launcher, which then opens the camera in brand mode.
        entered.findViewById(R.id.alertDialog_buttonPositive).performClick();
        // The restart is an AlarmManager alarm; the saved intent of its PendingIntent shows which
        // activity the app relaunches with.
        Intent restart = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void theAppsOtherLinksReachTheirScreens() throws Exception {
        assertEquals(WebViewerExActivity.class.getName(), follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ycp://faq"))).getComponent().getClassName());
        assertEquals(NoticeActivity.class.getName(), follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ycp://notice_page"))).getComponent().getClassName());
    }

    /** Opens the link as a web page or another app sends it: a VIEW of ycp://consultation, resolved by the manifest. */
    private static Dialog open(String brandId) throws Exception {
        // Kept so that a dialog left showing by an earlier call to open is not mistaken for this
        // link's dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // The screen the manifest picks must itself start ConsultationDeepLinkActivity; that
        // started intent is then built and set up as the real activity.
        Intent checked = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ycp://consultation?BrandId=" + brandId)));
        assertEquals(ConsultationDeepLinkActivity.class.getName(), checked.getComponent().getClassName());
        Robolectric.buildActivity(ConsultationDeepLinkActivity.class, checked).setup();
        // The app's network thread may still be retrying an earlier start's init, so allow a minute.
        for (int i = 0; i < 6000; i++) {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a new, showing dialog of the app's own AlertDialog class counts; any other
            // dialog keeps the loop waiting.
            if (latest instanceof app.dialogs.AlertDialog && latest != before && latest.isShowing()) {
                return latest;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog for " + brandId);
    }

    /** The screen the manifest resolves the link to opens, and the screen that one starts. */
    private static Intent follow(Intent link) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Restricting the link to this package means only this app's manifest entries can match
        // it; setPackage and the later setClassName change the caller's intent in place.
        ResolveInfo target = app.getPackageManager().resolveActivity(link.setPackage(app.getPackageName()), 0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> screen = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        Robolectric.buildActivity(screen, link.setClassName(app, target.activityInfo.name)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the screen started nothing, which makes a caller's getComponent throw.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Joins the text of every TextView in the dialog's window, one per line; the same string
     * doubles as the assertion message, so a failure shows what the dialog said.
     */
    private static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons extend TextView, so button labels are collected along with messages, in
        // depth-first order.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
