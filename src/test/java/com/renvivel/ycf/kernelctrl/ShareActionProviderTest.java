package com.renvivel.ycf.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pf.common.PfCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {
    /**
     * Registers the package, its activity and a default-category ACTION_SEND filter for any image
     * type; without the filter the activity would not answer an image share query.
     */
    private static void installShareTarget(ShadowPackageManager packages, String packageName, String activityName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        ComponentName component = new ComponentName(packageName, activityName);
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME string is fixed, so this exception can only come from a broken test and is
            // turned into a test failure.
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void listsTheInstalledShareTargetsAndStartsOne() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // PfCommon is set up with the activity as its context before any provider is built.
        PfCommon.init(activity, Collections.<String>emptyList());
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        installShareTarget(packages, "com.whatsapp", "com.whatsapp.ContactPicker");
        installShareTarget(packages, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");

        // Image MIME type with the single filter: the two installed packages are expected to
        // produce three listed types, and a type whose package is not installed is left out.
        ShareActionProvider provider = new ShareActionProvider(activity, ShareActionProvider.ShareFilterType.single, "image/jpeg");
        List<ShareActionProvider.ShareActionType> types = provider.getShareTypes();
        assertTrue(types.contains(ShareActionProvider.ShareActionType.WhatsApp));
        assertTrue(types.contains(ShareActionProvider.ShareActionType.WeChat));
        assertTrue(types.contains(ShareActionProvider.ShareActionType.WechatMoments));
        assertFalse(types.contains(ShareActionProvider.ShareActionType.Facebook));
        // No share to the beauty circle or WeChat Moments for a video.
        List<ShareActionProvider.ShareActionType> videoTypes =
                new ShareActionProvider(activity, ShareActionProvider.ShareFilterType.single, "video/mp4").getShareTypes();
        // The same setup with a video MIME type: two types that are listed for images must be
        // missing.
        assertFalse(videoTypes.contains(ShareActionProvider.ShareActionType.BeautyCircle));
        assertFalse(videoTypes.contains(ShareActionProvider.ShareActionType.WechatMoments));

        // The app's own editor takes shared photos too; it is left out like WeChat here.
        List<ResolveInfo> targets = provider.queryShareTargets("image/*", ShareActionProvider.ShareFilterType.single,
                new String[]{"com.tencent.mm", activity.getPackageName()});
        assertEquals(1, targets.size());
        assertEquals("com.whatsapp", targets.get(0).activityInfo.packageName);

        ArrayList<Uri> files = new ArrayList<Uri>();
        files.add(Uri.parse("file:///sdcard/photo.jpg"));
        // Sending starts an ACTION_SEND aimed at the chosen activity class, with the first Uri of
        // the list as EXTRA_STREAM.
        provider.sendImageToTarget(targets.get(0).activityInfo, files);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp.ContactPicker", sent.getComponent().getClassName());
        assertEquals(files.get(0), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // WeChat and Facebook go through their own entries.
        File photo = new File(activity.getCacheDir(), "share.png");
        // A real 300x200 PNG is written into the cache directory, because the direct share entries
        // below are handed a file Uri.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The direct image share with the false flag must report true for this file.
        assertTrue(ShareActionProvider.shareImageToWeChat(activity, Uri.fromFile(photo), false));
        // This entry starts an activity whose class name ends with the suffix checked below and
        // passes the file Uri as the contentUri extra.
        ShareActionProvider.shareToFacebook(activity, Uri.fromFile(photo), "image/png");
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertTrue(facebook.getComponent().getClassName().endsWith("FacebookSharingActivity"));
        assertEquals(Uri.fromFile(photo), facebook.getParcelableExtra("contentUri"));
    }
}
