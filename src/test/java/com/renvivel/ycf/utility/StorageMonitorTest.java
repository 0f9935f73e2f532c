package com.renvivel.ycf.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.TestSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class StorageMonitorTest {

    @Test
    public void ejectOfThePrimaryStorageEndsTheOpenScreenAndOtherVolumesDoNot() {
        Application app = RuntimeEnvironment.getApplication();
        TestSettingActivity screen = Robolectric.buildActivity(TestSettingActivity.class,
                new Intent(app, TestSettingActivity.class)).setup().get();

        Dialog shown = ShadowDialog.getLatestDialog();
        // The system's eject broadcasts, as the receiver that Globals registers gets them.
        StorageMonitor.getInstance().onReceive(app, new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/usb_storage")));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowDialog.getLatestDialog());

        StorageMonitor.getInstance().onReceive(app, new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.common_error_no_external_storage),
                ((TextView) error.findViewById(com.pf.common.widget.R.id.alertDialog_text)).getText().toString());
        error.findViewById(com.pf.common.widget.R.id.alertDialog_buttonPositive).performClick();
        assertTrue(screen.isFinishing());
    }
}
