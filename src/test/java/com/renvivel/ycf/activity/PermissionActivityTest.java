/*
 * Drives PermissionActivity under Robolectric through each way a single camera permission can turn
 * out: granted up front, denied while it can still be asked again, denied for good and sent to the
 * app's settings, and denied for good with the dialog dismissed. Before each test, a throwaway
 * caller runs the RuntimePermissions builder, and the intent it starts is kept as the request that
 * every test launches PermissionActivity with. Each test then pops the next started intent and
 * compares its class with SuccessTarget or FailureTarget to tell the outcome apart.
 */
package com.renvivel.ycf.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renvivel.ycf.utility.RuntimePermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * Empty activities whose class names are handed to the builder as the places to go; the tests
     * only compare the next started intent's class with these names.
     */
    public static class SuccessTarget extends Activity {
    }

    public static class FailureTarget extends Activity {
    }

    /**
     * Set before each test, so it carries what the builder put on the intent: the must-have CAMERA
     * list, both target classes and the hint text.
     */
    private Intent request;

    @Before
    public void buildRequest() {
        // The intent that the screens send through RuntimePermissions.
        Activity caller = Robolectric.setupActivity(Activity.class);
        // The intent that start() leaves with the caller is read back below rather than run, so
        // each test can launch PermissionActivity with it on its own terms.
        RuntimePermissions.with(caller)
                .withMustHaveList(new ArrayList<>(Collections.singletonList(Manifest.permission.CAMERA)))
                .withSuccessClass(SuccessTarget.class)
                .withFailClass(FailureTarget.class)
                .withHintString("camera needed")
                .start();
        // getNextStartedActivity removes the intent from the shadow's queue as it returns it.
        request = shadowOf(caller).getNextStartedActivity();
    }

    /**
     * Pops the activity's next started intent and returns its target class name; if nothing was
     * started, the call chain throws and the test fails.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Launches without the permission, checks that exactly CAMERA was requested, then answers that
     * request as denied using the activity's own request code. The rationale flag is left at its
     * default of false, so the denial reads as permanent and the settings dialog is expected.
     */
    private PermissionActivity deniedOnce() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        return activity;
    }

    @Test
    public void grantedGoesOnToSuccessTarget() {
        // Granted before the activity is created, so setup alone must start SuccessTarget.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();

        assertEquals(SuccessTarget.class.getName(), nextStarted(activity));
        // isFinishing shows the activity called finish() once it had routed the user on.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedThatCanBeAskedAgainGoesToFailureTarget() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The system would still explain it: no settings dialog, straight to failure.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The rationale flag is set before the result arrives, since the denial is judged when the
        // result is handled.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(FailureTarget.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedForGoodOffersSettingsAndComesBackGranted() {
        PermissionActivity activity = deniedOnce();
        // The dialog's message is the hint string that was given to the builder.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("camera needed", shadowOf(dialog).getMessage().toString());

        // AlertDialog delivers button clicks through a Handler message, so the main looper is
        // idled before the settings intent is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started for a result, which is how the activity hears that the
        // user came back.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // The grant comes before the result to model the user enabling it in settings; the result
        // code is RESULT_CANCELED, so the activity has to decide from the permission state, not
        // from the code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(SuccessTarget.class.getName(), nextStarted(activity));
    }

    @Test
    public void refusedForGoodAndLeftGoesToFailureTarget() {
        PermissionActivity activity = deniedOnce();
        // The negative button leads to the failure target instead of settings; its click also
        // needs the looper idled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(FailureTarget.class.getName(), nextStarted(activity));
    }
}
