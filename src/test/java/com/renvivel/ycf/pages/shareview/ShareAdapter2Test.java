/*
 * Checks ShareAdapter2's row order for a single JPEG: first the fixed actions, in the order
 * ShareActionProvider gives them, then one IntentActivity row for each app that takes the photo. A
 * fake gallery app is registered in the shadow package manager, so at least one app row exists.
 * The test shares a uri through the gallery's row and inspects the intent that was started.
 */
package com.renvivel.ycf.pages.shareview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class ShareAdapter2Test {

    @Test
    public void fixedActionsComeFirstThenTheAppsThatTakeThePhotoAndOneGetsIt() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.gallery";
        packages.installPackage(info);
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.SendActivity");
        packages.addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(gallery, filter);

        // As the share dialog builds it for a saved photo.
        ShareAdapter2 adapter = new ShareAdapter2(activity, "image/jpeg", ShareActionProvider.ShareFilterType.single);
        List<ShareActionProvider.ShareActionType> fixed =
                new ShareActionProvider(activity, ShareActionProvider.ShareFilterType.single, "image/jpeg").getShareTypes();
        // Row i for i below fixed.size() must hold exactly the provider's i-th action, so any
        // reordering fails here.
        for (int i = 0; i < fixed.size(); i++) {
            assertEquals(fixed.get(i), ((ShareItem) adapter.getItem(i)).getActionType());
        }
        int beautyCircle = fixed.indexOf(ShareActionProvider.ShareActionType.BeautyCircle);
        assertTrue(beautyCircle >= 0);
        // The fixed row inflates its label from the string resource, read from the shareItemLabel
        // view.
        assertEquals(activity.getString(R.string.Beauty_Circle),
                ((TextView) adapter.getView(beautyCircle, null, null).findViewById(R.id.shareItemLabel)).getText().toString());
        // After them, each app that takes the photo.
        int galleryRow = -1;
        // Every row after the fixed ones must be an app row, and the gallery's row is found by its
        // activity class name.
        for (int i = fixed.size(); i < adapter.getCount(); i++) {
            ShareItem app = (ShareItem) adapter.getItem(i);
            assertEquals(ShareItem.ShareItemType.IntentActivity, app.getItemType());
            if (gallery.getClassName().equals(app.getResolveInfo().activityInfo.name)) {
                galleryRow = i;
            }
        }
        assertTrue(galleryRow >= fixed.size());

        ArrayList<Uri> photo = new ArrayList<>();
        photo.add(Uri.parse("file:///sdcard/Pictures/YCF/YCF_20260101_120000.jpg"));
        // The future from shareAt yields the same uri list that was handed in.
        assertEquals(photo, adapter.shareAt(galleryRow, photo).get());
        // The next started activity must be an ACTION_SEND aimed at the gallery component, with
        // the photo as EXTRA_STREAM.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(gallery, sent.getComponent());
        assertEquals(photo.get(0), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
