/*
 * Checks how the app's entry activities pass an outside photo on. PhotoEditorActivity forwards a
 * sent JPEG to EditViewActivity with the same action, type and stream, plus a CHECK_GDPR flag.
 * EmptyNoUIActivity takes a media-store URI from a PHOTO_URI extra, maps it to the app's own image
 * id, makes that the only id in StatusManager, starts CollageViewActivity and finishes. A third
 * test counts results for RateUsDialog's PHOTO_FUN_RESULT mode, then checks its title, its store
 * link and that it stays hidden once the app is rated.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.widgetpool.dialogs.RateUsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorHandOffTest {

    @Test
    public void photoEditorHandsAnOutsidePhotoToTheEditor() {
        Uri photo = Uri.parse("file:///sdcard/DCIM/outside.jpg");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
        // The manifest routes to the editor only what it handles: a sent photo, not an edit request.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // queryIntentActivities gives an empty list when no activity accepts the intent, so an
        // edit request of the same photo reaches nothing.
        assertTrue(packages.queryIntentActivities(new Intent(Intent.ACTION_EDIT).setDataAndType(photo, "image/jpeg"), 0).isEmpty());
        assertEquals(PhotoEditorActivity.class.getName(), packages.resolveActivity(send, 0).activityInfo.name);

        // Only created, never resumed, so the hand-off has to happen in onCreate for the next
        // assertion to see it.
        PhotoEditorActivity activity = Robolectric.buildActivity(PhotoEditorActivity.class, send).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("image/jpeg", started.getType());
        assertEquals(photo, started.getParcelableExtra(Intent.EXTRA_STREAM));
        // The default of false means a missing CHECK_GDPR extra fails the test.
        assertTrue(started.getBooleanExtra("CHECK_GDPR", false));
    }

    @Test
    public void emptyNoUiHandsAnOutsidePhotoToTheCollage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An 8 × 8 JPEG at quality 90 in DCIM, so the file exists for the photo that is registered
        // next.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/outside.jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The id MediaStoreTestSupport returns builds the content URI passed in PHOTO_URI.
        long mediaStoreId = MediaStoreTestSupport.install().addPhoto(file, 8, 8, 1000L);
        Intent open = new Intent().putExtra("PHOTO_URI",
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStoreId).toString());

        EmptyNoUIActivity activity = Robolectric.buildActivity(EmptyNoUIActivity.class, open).create().get();

        assertEquals(CollageViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // findMediaId maps the media-store id to the app's own image id; StatusManager must then
        // hold exactly that one id.
        long imageId = DatabaseProvider.getImageDao().findMediaId(mediaStoreId);
        assertEquals(Collections.singletonList(imageId), StatusManager.getInstance().getImageIds());
    }

    @Test
    public void rateUsShowsOnTheThirdResultAndOpensTheStore() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RateUsDialog.Mode mode = RateUsDialog.Mode.PHOTO_FUN_RESULT;
        // Two results are not enough; the third increment is what makes shouldShow true.
        mode.incrementCount();
        mode.incrementCount();
        assertFalse(mode.shouldShow());
        mode.incrementCount();
        assertTrue(mode.shouldShow());

        mode.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.rate_us_dialog_title_photo_fun_result),
                ((TextView) dialog.findViewById(R.id.MessageDialogTitle)).getText().toString());
        // Showing it starts every count again.
        assertEquals(0, PreferenceHelper.getResultPageCount());

        // The first button opens the store with an ACTION_VIEW intent and records that the app was
        // rated.
        dialog.findViewById(R.id.MessageDialogButton1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(PreferenceHelper.hasRatedThisApp());
        // After rating, three more results, the same number that showed it before, no longer show
        // the dialog.
        mode.incrementCount();
        mode.incrementCount();
        mode.incrementCount();
        assertFalse(mode.shouldShow());
    }
}
