/*
 * Sends FunCamActivity an ACTION_IMAGE_CAPTURE request as another app would, once with an output
 * file on external storage and once with one in the app's files directory. It checks the result
 * code and whether a file was written. capture opens the screen through FunCamTestSupport.open,
 * takes the shot, polls until the activity finishes and then destroys it, so each call starts from
 * a new activity.
 */
package com.renvivel.ycf.funcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FunCamActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Another app's capture request: the shot goes to its EXTRA_OUTPUT, never into this app's own data. */
@RunWith(RobolectricTestRunner.class)
public class FunCamOutputTest {

    @Test
    public void writesTheShotWhereTheCallerAsksUnlessThatIsInsideTheAppsData() throws Exception {
        FunCamTestSupport.prepareDevice();
        // A path on external storage; its parent folder is created beforehand so that it exists
        // when the shot is written.
        File allowed = new File(Environment.getExternalStorageDirectory(), "caller/shot.jpg");
        allowed.getParentFile().mkdirs();
        assertEquals(Activity.RESULT_OK, capture(allowed));
        assertTrue(allowed.length() > 0);

        // This path is inside getFilesDir(), the app's own data, so the request ends with
        // RESULT_CANCELED and no file appears.
        File refused = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.jpg");
        assertEquals(Activity.RESULT_CANCELED, capture(refused));
        assertFalse(refused.exists());
    }

    private static int capture(File output) throws Exception {
        Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output))
                .setClass(RuntimeEnvironment.getApplication(), FunCamActivity.class);
        ActivityController<FunCamActivity> controller = Robolectric.buildActivity(FunCamActivity.class, request);
        FunCamTestSupport.open(controller);
        // Here a plain performClick takes the shot, rather than a finger tap.
        controller.get().findViewById(R.id.focusCircleView).performClick();
        for (int i = 0; i < 3000 && !controller.get().isFinishing(); i++) {
            FunCamTestSupport.idle();
        }
        assertTrue(controller.get().isFinishing());
        // Read before destroy, so the value returned is the code the activity set when it
        // finished.
        int result = shadowOf(controller.get()).getResultCode();
        controller.pause().stop().destroy();
        return result;
    }
}
