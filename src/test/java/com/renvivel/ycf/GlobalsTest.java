/*
 * Checks two effects of the application's start under Robolectric. An ACTION_MEDIA_EJECT broadcast
 * reaches the listener set on StorageMonitor with the storage URI, and the default template
 * categories get inserted.
 */
package com.renvivel.ycf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.renvivel.ycf.database.more.template.CategoryItem;
import com.renvivel.ycf.database.more.template.TemplateCategoryDb;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.utility.StorageMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {

    /** What the application's start sets going in the main process: the storage watch and the database upgrade. */
    @Test
    public void theStartWatchesTheStorageAndUpgradesTheTemplateDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda store the URI it receives.
        final Uri[] ejected = new Uri[1];
        StorageMonitor.getInstance().setListener(uri -> ejected[0] = uri);
        Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, storage));
        // Idling the main looper delivers the broadcast before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(storage, ejected[0]);

        // The insert finishes asynchronously; this polls the preference flag every 10 ms, up to
        // 6000 times.
        for (int i = 0; i < 6000 && !PreferenceHelper.isInsertDefaultTemplateCategory(); i++) {
            Thread.sleep(10);
        }
        CategoryItem category = TemplateCategoryDb.getInstance().findCategory(7420029, "ENU");
        assertNotNull(category);
        assertEquals("New", category.getName());
    }
}
