/*
 * Takes two photos through the camera screen, the second with the timer switched on in the
 * settings dialog, and checks that each photo is saved as exactly one new file in the export
 * folder. takeAndSave leaves the camera as it found it. It pauses and stops the camera while the
 * result page saves, then resumes it and waits for the surface and preview again, which the next
 * capture needs.
 */
package com.renvivel.ycf.funcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FunCamActivity;
import com.renvivel.ycf.activity.FunGifActivity;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** Issue-8 job 2: a photo is taken, with and without the timer, and saved as a new file. */
@RunWith(RobolectricTestRunner.class)
public class FunCamCaptureTest {

    @Test
    public void aPhotoTakenWithAndWithoutTheTimerIsSavedAsANewFile() throws Exception {
        FunCamTestSupport.prepareDevice();
        MediaStoreTestSupport.install();
        ActivityController<FunCamActivity> controller = FunCamTestSupport.build();
        FunCamCtrl ctrl = FunCamTestSupport.open(controller);
        File folder = new File(Exporter.getSaveFolderPath());

        takeAndSave(controller, ctrl, folder);

        // cameraSettingDialog is a private field read by reflection; the dialog is shown only so
        // its timer button can be clicked, then dismissed before the next shot.
        CameraSettingDialog settings = ReflectionHelpers.getField(ctrl, "cameraSettingDialog");
        settings.show();
        settings.findViewById(R.id.cameraTimerButton).performClick();
        settings.dismiss();
        takeAndSave(controller, ctrl, folder);
    }

    /** The shutter tapped twice in a row (the second tap is dropped), then the result page that the camera opens saves the picture. */
    private static void takeAndSave(ActivityController<FunCamActivity> controller, FunCamCtrl ctrl, File folder) throws Exception {
        // Counted before the taps, so the later check is for exactly one added file, whatever the
        // folder already held.
        int before = count(folder);
        EditorTestSupport.fingerTap(controller.get().findViewById(R.id.focusCircleView));
        // The second tap comes at once; the later check that no second activity was started shows
        // that this tap was dropped.
        EditorTestSupport.fingerTap(controller.get().findViewById(R.id.focusCircleView));
        Intent result = null;
        for (int i = 0; i < 3000 && result == null; i++) {
            FunCamTestSupport.idle();
            result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(result);
        assertEquals(FunGifActivity.class.getName(), result.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        controller.pause().stop();
        // The page is built from the very Intent the camera started, so it receives whatever
        // extras the camera put there.
        Activity page = Robolectric.buildActivity(FunGifActivity.class, result).setup().get();
        page.findViewById(R.id.saveButton).performClick();
        // Up to 1000 passes, each advancing the looper clock by 50 ms and sleeping 10 ms for work
        // off the main thread, until saving finishes the page.
        for (int i = 0; i < 1000 && !page.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(page.isFinishing());
        assertEquals(before + 1, count(folder));
        controller.start().resume();
        // Without this step, the next takeAndSave would tap a camera that is not previewing.
        FunCamTestSupport.surfaceReady(controller.get(), ctrl);
    }

    private static int count(File folder) {
        // list() returns null while the folder does not exist yet, and that counts as 0, so the
        // first capture may be the one that creates the folder.
        String[] names = folder.list();
        return names == null ? 0 : names.length;
    }
}
