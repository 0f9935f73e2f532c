/*
 * Tests the screen that shows a captured picture. Each test plants a 64x48 magenta frame in the
 * ViewEngine and builds FunGifActivity on it, then presses Save or Share. A successful save is
 * measured by the file count of the exporter's save folder growing by exactly one. A denied
 * storage permission must leave that count unchanged and start PermissionActivity again. The
 * static helpers mountStorage, assertShareOffered, awaitFinishing and count are also called from
 * FunPlayActivityTest, so changing them changes both tests.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.renvivel.ycf.R;
import com.renvivel.ycf.funcam.ShareDialog2;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FunGifActivityTest {

    @Test
    public void theCapturedPictureIsSavedAsANewFileAndOffersTheShareTargets() throws Exception {
        // Runs before any screen is built, so the save has mounted storage, a media store and
        // granted permissions to write through.
        mountStorage();

        // What the camera hands over: the captured frame as view-engine image -7, then the screen.
        Activity saving = capturedThenOpened();
        File folder = new File(Exporter.getSaveFolderPath());
        // Counted just before the click, so the assert checks for one new file whatever earlier
        // runs left in the folder.
        int before = count(folder);
        saving.findViewById(R.id.saveButton).performClick();
        awaitFinishing(saving);
        assertEquals(before + 1, count(folder));

        // A fresh screen on a newly planted frame, because the first one is finishing after its
        // save.
        Activity sharing = capturedThenOpened();
        assertShareOffered(sharing);
    }

    @Test
    public void aSaveAfterADeniedStoragePermissionAsksAgainAndSavesNothing() throws Exception {
        // Unlike mountStorage, this grants no storage permission, so the save click starts
        // PermissionActivity instead of writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreTestSupport.install();
        Activity saving = capturedThenOpened();
        File folder = new File(Exporter.getSaveFolderPath());
        int before = count(folder);

        saving.findViewById(R.id.saveButton).performClick();
        // The intent that the save click started is replayed to build the permission screen by
        // hand, because Robolectric does not launch started activities itself.
        Intent request = shadowOf(saving).getNextStartedActivity();
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(permission).getLastRequestedPermission();
        // Configured before the denied result is delivered, so the permission screen handles that
        // result with the rationale flag already set.
        shadowOf(permission.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        permission.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Hands the permission screen's result code and data back to the saving screen, as the
        // framework would for a started-for-result activity.
        shadowOf(saving).receiveResult(request, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A second press after the denial must write nothing and must not finish the screen; it
        // must start PermissionActivity once more, which the last assert reads from the queue.
        saving.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(before, count(folder));
        assertFalse(saving.isFinishing());
        assertEquals(PermissionActivity.class.getName(), shadowOf(saving).getNextStartedActivity().getComponent().getClassName());
    }

    /** The photo storage and the media store that the result screens save into. */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreTestSupport.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Share, then "More": it saves first, then opens the share dialog with the app targets. */
    static void assertShareOffered(Activity sharing) throws InterruptedException {
        sharing.findViewById(R.id.shareButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sharing.findViewById(R.id.moreButton).performClick();
        // Polls up to 1000 rounds until the latest dialog is a ShareDialog2, since the save that
        // precedes sharing may finish off the main thread.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof ShareDialog2); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Plants a new 64x48 bitmap under image id -7 on every call, before the activity is built, so
     * each screen starts on its own picture.
     */
    private static Activity capturedThenOpened() {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.MAGENTA);
        ImageBuffer buffer = new ImageBuffer();
        buffer.setBitmap(frame);
        ViewEngine.getInstance().setImageBuffer(-7L, buffer);
        return Robolectric.buildActivity(FunGifActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FunGifActivity.class)).setup().get();
    }

    /**
     * Up to 1000 rounds of 50 ms looper time and 10 ms real sleep; the activity fails the assert
     * if it is still not finishing after them.
     */
    static void awaitFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
    }

    static int count(File folder) {
        String[] names = folder.list();
        // folder.list() gives null when the folder does not exist yet, which counts as zero. A
        // first save that creates the folder therefore goes from 0 to 1 and passes.
        return names == null ? 0 : names.length;
    }
}
