/*
 * Builds LauncherActivity under Globals with permissions granted and the splash-init preference
 * set to the current version name, then clicks home tiles and checks which activity each one
 * starts. assertOpens clicks a tile, reads the intent it started, and pauses and resumes the
 * launcher before the next tile. The first test registers a back camera and walks every tile,
 * including the logo with developer mode on. The second test registers no camera and expects the
 * fun cam tile to start nothing while the photo tile still opens the picker.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.pf.common.android.DeveloperMode;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.widgetpool.about.BuildInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class LauncherActivityTest {

    @Test
    public void eachHomeTileOpensItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One back-facing camera at id 0 gives the fun cam tile a camera to open; the second test
        // leaves it out on purpose.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Set to the running version name before the launcher is built, as in the second test.
        PreferenceHelper.setString("KEY_APP_VERSION_SPLASH_INIT_DONE", BuildInfo.getVersionName());
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();

        // The collage tile of the tile pager keeps the launcher under the picker; memory running low while it is shown leaves the launcher working.
        shadowOf(Looper.getMainLooper()).idle();
        // Called before the collage tile's click; the isFinishing check after that click shows the
        // launcher survives both.
        launcher.get().onLowMemory();
        assertOpens(app, launcher, R.id.tileContainer, LibraryPickerActivity.class);
        assertFalse(launcher.get().isFinishing());
        assertOpens(app, launcher, R.id.funCamButton, FunCamActivity.class);
        assertOpens(app, launcher, R.id.photoFunButton, LibraryPickerActivity.class);
        assertOpens(app, launcher, R.id.cutoutButton, ExtraDownloadActivity.class);
        assertOpens(app, launcher, R.id.launcherExtra, ExtrasActivity.class);
        assertOpens(app, launcher, R.id.launcherRecommendBtn, RecommendationActivity.class);
        assertOpens(app, launcher, R.id.settingButton, SettingActivity.class);
        // With developer mode on, the logo opens expert settings.
        DeveloperMode.setEnabled(true);
        assertOpens(app, launcher, R.id.launcherCLLogo, ExpertSettingActivity.class);
    }

    @Test
    public void onADeviceWithoutCameraTheFunCamTileLeavesTheOtherTilesWorking() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceHelper.setString("KEY_APP_VERSION_SPLASH_INIT_DONE", BuildInfo.getVersionName());
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Idled once so the launcher's queued setup work runs before the tiles are clicked.
        shadowOf(Looper.getMainLooper()).idle();

        // No camera: the fun cam tile only says the device is unsupported.
        launcher.get().findViewById(R.id.funCamButton).performClick();
        // Null means no activity was started at all.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The photo tile still opens the picker.
        launcher.get().findViewById(R.id.photoFunButton).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LibraryPickerActivity.class.getName(), started.getComponent().getClassName());
    }

    /** A tile opens its screen; coming back to the launcher makes the tiles clickable again. */
    private static void assertOpens(Application app, ActivityController<LauncherActivity> launcher, int tile, Class<?> screen) {
        launcher.get().findViewById(tile).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call sees only the intent
        // this click started.
        assertEquals(screen.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Runs after the intent is read, so a return to the launcher is simulated before the next
        // tile is clicked.
        launcher.pause().resume();
    }
}
