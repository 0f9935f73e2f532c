/*
 * Runs the hidden test and expert settings screens with Globals as the application and checks that
 * changes reach TestConfigHelper or PreferenceHelper. It also checks that a restart is scheduled
 * through RestartService. scheduledRestartReason scans AlarmManager's alarms for a saved intent
 * that carries a restart reason and asserts that it targets the launch activity. Each test flips
 * the test-server switch relative to its current value, because that setting persists in the
 * process, and the @After method puts it back to production.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;
import com.pf.common.restart.RestartService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class ExpertAndTestSettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Moves the main looper clock on by 500 ms, running every task that falls due in that span.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The restart that RestartService scheduled: the launcher, with the reason it was given. */
    private String scheduledRestartReason() {
        // Scans every scheduled alarm, not just the next one, and skips alarms without a
        // PendingIntent; null means no restart with a reason was scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent launch = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (launch != null && RestartService.getReason(launch) != null) {
                // The restart must open the package's launch activity, the same component the
                // launcher would start.
                assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), launch.getComponent());
                return RestartService.getReason(launch);
            }
        }
        return null;
    }

    @After
    public void backToTheProductionServer() {
        // The test settings outlive the test in this process; later tests use the server they set up.
        TestConfigHelper.getInstance().setUseTestServer(false);
        TestConfigHelper.getInstance().commit();
    }

    @Before
    public void allowTheTestConfigFile() {
        // The test settings are a file in external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void testSettingsAreStoredOnApplyAndTheAppRestarts() {
        // The starting value is read, not assumed, since earlier tests may have left the test
        // server on; the expected result is its inverse.
        boolean wasTestServer = TestConfigHelper.getInstance().isUseTestServer();
        TestSettingActivity activity = Robolectric.buildActivity(TestSettingActivity.class,
                new Intent(app, TestSettingActivity.class)).setup().get();

        activity.findViewById(R.id.isTestServerBtn).performClick();
        // The Yes/No label flips on the click itself, before anything is applied.
        assertEquals(wasTestServer ? "No" : "Yes", ((TextView) activity.findViewById(R.id.isTestServerText)).getText().toString());
        ((EditText) activity.findViewById(R.id.countryText)).setText("JP");
        idle();
        // Neither the toggle nor the typed country schedules a restart, even after 500 ms of
        // looper time.
        assertNull(scheduledRestartReason());
        activity.findViewById(R.id.testSettingApplyBtn).performClick();

        // Apply stores both the switched server and the country, then schedules the restart with
        // this exact reason.
        assertEquals(!wasTestServer, TestConfigHelper.getInstance().isUseTestServer());
        assertEquals("JP", TestConfigHelper.getInstance().getCountry());
        assertEquals("New setting applied!", scheduledRestartReason());
    }

    @Test
    public void expertSwitchesAreStoredAndTheServerSwitchRestarts() {
        // As the launcher's hidden expert entry opens it.
        ExpertSettingActivity activity = Robolectric.buildActivity(ExpertSettingActivity.class,
                new Intent(app, ExpertSettingActivity.class)).setup().get();

        activity.findViewById(R.id.ExpertShowTutorial).performClick();
        // The tutorial switch is stored at once under FORCE_ENABLE_TUTORIAL_MODE.
        assertTrue(PreferenceHelper.getBoolean("FORCE_ENABLE_TUTORIAL_MODE", false));

        boolean wasTestServer = TestConfigHelper.getInstance().isUseTestServer();
        // The server switch is stored at once, but the restart waits for the confirmation dialog's
        // first button. Its reason starts with the direction of the switch, and the activity then
        // finishes.
        activity.findViewById(R.id.ExpertTestingServer).performClick();
        idle();
        assertEquals(!wasTestServer, TestConfigHelper.getInstance().isUseTestServer());
        activity.findViewById(R.id.MessageDialogButton1).performClick();
        idle();
        assertTrue(scheduledRestartReason().startsWith(wasTestServer ? "Switch to Production Server" : "Switch to Testing Server"));
        assertTrue(activity.isFinishing());
    }
}
