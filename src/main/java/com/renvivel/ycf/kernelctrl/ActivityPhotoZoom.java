/*
 * Loads images from the app's assets into ImageViews through an ImageWorker subclass. forActivity
 * returns one shared instance per Activity from a weak-keyed map and creates it through createFor
 * on a miss. createFor adds a memory-only image cache when the activity is alive; otherwise the
 * worker has no cache. Requests go through showAssetImage, and processBitmap turns each request's
 * data into an asset path for AssetUtils.loadBitmap.
 */
package com.renvivel.ycf.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageWorker;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.AssetUtils;

import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

public class ActivityPhotoZoom extends ImageWorker {
    /**
     * Keys are held weakly, so the map itself does not keep an Activity reachable.
     */
    private static final Map<Activity, ActivityPhotoZoom> instances = new WeakHashMap<Activity, ActivityPhotoZoom>();

    public static Bitmap decodeAssetBitmap(String assetFileName) {
        Bitmap bitmap = null;
        // Any failure while opening, decoding or closing is swallowed. The result is null unless
        // decoding had already produced a bitmap before close failed.
        try (InputStream stream = AssetUtils.openStream(assetFileName)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (Throwable e) {
            // do nothing
        }
        return bitmap;
    }

    public static ActivityPhotoZoom forActivity(Activity activity) {
        ActivityPhotoZoom photoZoom = instances.get(ObjectUtils.requireNonNull(activity));
        // Only a miss creates and stores a new worker; later calls with the same activity get the
        // stored one.
        if (photoZoom == null) {
            photoZoom = createFor(activity);
            instances.put(activity, photoZoom);
        }

        return photoZoom;
    }

    public static ActivityPhotoZoom createFor(Activity activity) {
        ActivityPhotoZoom photoZoom = new ActivityPhotoZoom(activity);
        final ActivityChecker.Checker checker = ActivityChecker.of(activity);

        // If the checker reports the activity as not alive, the worker is returned without any
        // image cache.
        if (checker.isAlive()) {
            ImageCache.PhotoZoomConfig photoZoomConfig = new ImageCache.PhotoZoomConfig(activity, null);
            // The cache is memory only: disk caching is off and the memory cache is sized by the
            // fraction 0.15.
            photoZoomConfig.diskCacheEnabled = false;
            photoZoomConfig.setMemCacheSizePercent(0.15f);
            photoZoom.addImageCache(activity.getFragmentManager(), photoZoomConfig);
        }
        return photoZoom;
    }

    private ActivityPhotoZoom(Activity activity) {
        super(activity);
    }

    @Override
    public Bitmap processBitmap(Object data, boolean useHighQuality) {
        // String.valueOf turns a null request into the text "null", which is then used as the
        // asset path.
        return AssetUtils.loadBitmap(String.valueOf(data));
    }

    /**
     * Since it's a asset loader, this method shall not be used. {@link ImageWorker#loadImage(Object,
     * android.widget.ImageView, Object)} is the general way to load image for image loader.
     */
    @Deprecated
    @Override
    public void loadImage(Object data, ImageView imageView, Object safeId) {
        super.loadImage(data, imageView, safeId);
    }

    /**
     * The only one legal method to load an asset for this class.
     *
     * @param assetPath target image file path
     * @param imageView target image view
     */
    public void showAssetImage(String assetPath, ImageView imageView) {
        loadImage(assetPath, imageView, false);
    }
}
