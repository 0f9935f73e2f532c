/*
 * Robolectric tests of the app's start-up path through SplashActivity, with Globals as the
 * application. The first test follows a first start: permissions asked through PermissionActivity,
 * a relaunch from its success intent, the GPU benchmark screen, the template copies, the opening
 * tutorial and finally the camera. The second covers a later start that goes straight to the
 * camera, and an upgrade where a screen finds an older init version, schedules an alarm that
 * restarts through the splash, and is returned to once the splash has redone its work. Because the
 * splash does its work in background tasks, awaitStarted polls for the next started screen.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.funcam.FunStickerPreferences;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.widgetpool.about.BuildInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class SplashActivityTest {
    /**
     * The permissions the splash needs before going on; granting all three lets it skip
     * PermissionActivity.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    @Test
    public void firstStartAsksPermissionsCopiesDataAndShowsTheTutorialThatOpensTheCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms @Config installed Globals as the application and that its static getInstance
        // returns the same object.
        assertSame(app, Globals.getInstance());
        // The app's preferences live in statics that outlast one test: start from a first start's values.
        PreferenceHelper.setBoolean("HAD_SHOWN_OPENING_TUTORIAL_V_1_0_0", false);
        PreferenceHelper.setBoolean("HAD_RUN_GPU_BENCHMARK_1_2", false);
        // Mounted storage keeps the tutorial page from raising its storage dialog later in the
        // test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without the permissions, the splash starts PermissionActivity and finishes itself.
        Activity asking = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), permission.getComponent().getClassName());
        assertTrue(asking.isFinishing());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // The PermissionSuccessIntent extra is what PermissionActivity would start on success;
        // building the splash from it replays that step.
        Intent relaunch = permission.getParcelableExtra("PermissionSuccessIntent");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, relaunch).setup().get();
        // With the benchmark key false, the next screen is FunCamBenchmarkActivity, and by then
        // both template copies must be done.
        Intent benchmark = awaitStarted(app);
        assertEquals(FunCamBenchmarkActivity.class.getName(), benchmark.getComponent().getClassName());
        assertFalse(FunStickerPreferences.needsFunStickerTemplateCopy());
        assertFalse(PreferenceHelper.isSceneTemplateCopyNeeded());

        // A RESULT_OK from the benchmark moves the splash on to the tutorial, since the tutorial
        // key was reset to false.
        shadowOf(splash).receiveResult(benchmark, Activity.RESULT_OK, null);
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        assertEquals(OpeningTutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(OpeningTutorialActivity.class, tutorial).setup().get();
        // With the phone's storage mounted, the page shows no "storage not available" dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        page.findViewById(R.id.funStickerVideoView).performClick();
        assertEquals(FunCamActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening the camera from the tutorial records that it was shown, so a later start skips
        // it.
        assertTrue(PreferenceHelper.getBoolean("HAD_SHOWN_OPENING_TUTORIAL_V_1_0_0", false));
    }

    @Test
    public void laterStartGoesStraightToTheCameraAndAnUpgradeRestartsThroughTheSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All permissions granted and both first-run keys true, so the splash should start
        // FunCamActivity directly.
        shadowOf(app).grantPermissions(PERMISSIONS);
        PreferenceHelper.setBoolean("HAD_SHOWN_OPENING_TUTORIAL_V_1_0_0", true);
        PreferenceHelper.setBoolean("HAD_RUN_GPU_BENCHMARK_1_2", true);

        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(FunCamActivity.class.getName(), awaitStarted(app).getComponent().getClassName());

        // An upgraded app finds the init of an older version: its screens restart through the splash,
        // which runs the first-run work again and then goes on to the screen that asked.
        PreferenceHelper.setString("KEY_APP_VERSION_SPLASH_INIT_DONE", "0.0");
        // Only create() runs; the restart is scheduled as an alarm instead of started, so it is
        // read from AlarmManager's shadow.
        Robolectric.buildActivity(OpeningTutorialActivity.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // getSavedIntent returns the Intent wrapped in the alarm's PendingIntent.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Drops intents left by earlier steps, so awaitStarted sees only what the relaunched
        // splash starts.
        shadowOf(app).clearNextStartedActivities();

        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        assertEquals(OpeningTutorialActivity.class.getName(), awaitStarted(app).getComponent().getClassName());
        // After its run, the splash stores the current version name as the one whose init is done.
        assertEquals(BuildInfo.getVersionName(), PreferenceHelper.getString("KEY_APP_VERSION_SPLASH_INIT_DONE", ""));
    }

    /** Runs the main looper (and so the splash's background tasks' results) until a screen is started. */
    static Intent awaitStarted(Application app) throws InterruptedException {
        // At most 600 rounds of 50 ms looper time plus a 10 ms real sleep, so about 30 s of looper
        // time before it fails.
        for (int i = 0; i < 600; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        throw new AssertionError("no screen started");
    }
}
