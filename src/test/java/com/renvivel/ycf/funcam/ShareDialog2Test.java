/*
 * Opens the camera's result page on a frame held by the view engine, then opens the share dialog
 * through Share and then More. It checks that a known target gets its own button while other apps
 * that accept image sends are listed, and that tapping a listed app sends ACTION_SEND with a
 * stream to that package. The test fakes two send targets in Robolectric's package manager: the
 * dialog gives one a button and lists the other.
 */
package com.renvivel.ycf.funcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FunGifActivity;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/** Issue-8 job 9: the share dialog lists the targets and sends an Intent to the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialog2Test {
    /**
     * A made-up package with no button of its own, so it is the one expected in the list.
     */
    private static final String NOTES = "com.example.notes";

    @Test
    public void listsTheTargetsAndSendsTheMediaToTheChosenOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // External storage reads as mounted and the storage permissions are granted before the
        // page is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreTestSupport.install();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both targets are installed before the page opens, so they are already present when the
        // dialog looks for targets.
        installSendTarget("com.instagram.android");
        installSendTarget(NOTES);

        // The camera's result page, with the captured frame as view-engine image -7; "More" opens the dialog.
        ImageBuffer buffer = new ImageBuffer();
        buffer.setBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // getInstance() gives the shared engine, so the page built next finds this buffer.
        ViewEngine.getInstance().setImageBuffer(-7L, buffer);
        Activity page = Robolectric.buildActivity(FunGifActivity.class, new Intent(app, FunGifActivity.class)).setup().get();
        page.findViewById(R.id.shareButton).performClick();
        // Advances the main looper clock by a second before More is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.findViewById(R.id.moreButton).performClick();
        // The dialog may appear only after other work, so this polls up to 1000 times, advancing
        // 50 ms and sleeping 10 ms each time, until the latest dialog is a ShareDialog2.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof ShareDialog2); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        ShareDialog2 dialog = (ShareDialog2) ShadowDialog.getLatestDialog();

        // A known target gets its own button; the other apps are listed below it.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.instagramButton).getVisibility());
        RecyclerView apps = (RecyclerView) dialog.findViewById(R.id.shareRecyclerView);
        // Exactly one row, the notes app; the instagram package, which has its own button, is not
        // in the list.
        assertEquals(1, apps.getAdapter().getItemCount());
        apps.measure(0, 0);
        // Laying the list out at 1080x600 binds row 0, so findViewHolderForAdapterPosition returns
        // it.
        apps.layout(0, 0, 1080, 600);
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Runs the work that the tap posted, so the started Intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(NOTES, sent.getComponent().getPackageName());
        // Only the presence of EXTRA_STREAM is checked, not the URI it holds.
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Registers packageName as an installed app with one activity, packageName + ".ShareActivity",
     * that accepts ACTION_SEND for any image type.
     */
    private static void installSendTarget(String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        // The activity is added first so that the filter has a registered component to attach to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // CATEGORY_DEFAULT lets the activity match implicit intents that are resolved with
        // MATCH_DEFAULT_ONLY.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, filter);
    }
}
