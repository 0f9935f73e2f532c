/*
 * Checks the media-eject handling that Globals registers. With SettingActivity in front of a
 * paused TestSettingActivity, an eject of another volume leaves the latest dialog unchanged. An
 * eject of the primary external storage shows the no-storage error dialog, and its positive button
 * finishes the front screen.
 */
package com.renvivel.ycf.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.SettingActivity;
import com.renvivel.ycf.activity.TestSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class StorageMonitorTest {

    @Test
    public void ejectOfThePrimaryStorageEndsTheScreenInFrontAndOtherVolumesDoNot() {
        Application app = RuntimeEnvironment.getApplication();
        // A NewBaseActivity screen, then Settings (a BaseActivity screen) opened over it.
        ActivityController<TestSettingActivity> behind = Robolectric.buildActivity(TestSettingActivity.class,
                new Intent(app, TestSettingActivity.class)).setup();
        // Paused, so the SettingActivity built next is the screen in front.
        behind.pause();
        Activity front = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();

        // The latest dialog before any eject, kept so the test can check that the first broadcast
        // adds none.
        Dialog shown = ShadowDialog.getLatestDialog();
        // The system's eject broadcasts, to the receiver that Globals registers.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/usb_storage")));
        // Broadcasts are delivered on the main looper, so it is idled before the dialogs are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowDialog.getLatestDialog());

        // The uri of the primary external storage directory, which must raise the error.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.common_error_no_external_storage),
                ((TextView) error.findViewById(com.pf.common.widget.R.id.alertDialog_text)).getText().toString());
        // Clicking the dialog's positive button has to finish the screen in front.
        error.findViewById(com.pf.common.widget.R.id.alertDialog_buttonPositive).performClick();
        assertTrue(front.isFinishing());
    }
}
