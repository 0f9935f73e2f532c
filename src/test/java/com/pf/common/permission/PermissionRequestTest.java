/*
 * Checks PermissionRequest for the camera permission inside a Robolectric activity. When the
 * permission is already granted, observing emits true at once and no RxPermissions fragment is
 * added. Otherwise the request waits on that fragment, and the answer fed to its
 * onRequestPermissionsResult reaches subscribers as false or true.
 */
package com.pf.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.branefen.RxPermissionsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private Activity activity;
    private final List<Boolean> results = new ArrayList<>();
    /**
     * Appends each emitted result, so the tests can check both the values and the order in which
     * they arrived.
     */
    private final Action1<Boolean> collect = new Action1<Boolean>() {
        @Override
        public void call(Boolean granted) {
            results.add(granted);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a new request on every call, so a second subscribe within a test starts a separate
     * request.
     */
    private PermissionRequest request() {
        return PermissionRequest.with(activity)
                .permissions(Arrays.asList(CAMERA))
                .hintText("hint")
                .goToSettingsText("settings")
                .leaveText("leave")
                .build();
    }

    private RxPermissionsFragment fragment() {
        // Returns null when no fragment with the tag "RxPermissions" has been added, which the
        // first test relies on.
        return (RxPermissionsFragment) activity.getFragmentManager().findFragmentByTag("RxPermissions");
    }

    @Test
    public void grantedPermissionsAnswerTrueWithoutAsking() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        request().observe().subscribe(collect);
        assertEquals(Arrays.asList(true), results);
        assertEquals(null, fragment());
    }

    @Test
    public void theSystemAnswerIsPassedOnThroughTheFragment() {
        request().observe().subscribe(collect);
        // Nothing is emitted until the system answers; meanwhile the fragment holds a pending
        // subject for CAMERA.
        assertTrue(results.isEmpty());
        assertTrue(fragment().hasSubject(Manifest.permission.CAMERA));

        // Stands in for the system's reply with a denial, which is passed on as false.
        fragment().onRequestPermissionsResult(42, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(false), results);

        request().observe().subscribe(collect);
        // The grant is applied to the shadow application before the reply, so the permission state
        // agrees with the GRANTED result.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        fragment().onRequestPermissionsResult(42, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(false, true), results);
    }
}
