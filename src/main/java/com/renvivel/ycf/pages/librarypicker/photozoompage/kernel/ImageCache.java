package com.renvivel.ycf.pages.librarypicker.photozoompage.kernel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.LruCache;

/**
 * The memory cache of the image loaders, kept by a retained fragment so that it outlives a
 * configuration change of its Activity. Only bitmaps are kept in memory; no caller names a disk
 * cache, so getBitmap finds nothing there.
 */
public final class ImageCache {
    private static final String TAG = "ImageCache";

    public static final class PhotoZoomConfig {
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;
        /** False: images load at their thumbnail size even when the full size is asked for. */
        public boolean decodeWithFullSize = true;
        int memCacheSizeKb = 5 * 1024;

        public PhotoZoomConfig(Context context, String uniqueName) {
        }

        /** Sizes the memory cache as this share (0.01 to 0.8) of the VM's memory. */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private LruCache<String, BitmapDrawable> memoryCache;

    private ImageCache(PhotoZoomConfig config) {
        if (config.memoryCacheEnabled) {
            memoryCache = new LruCache<String, BitmapDrawable>(config.memCacheSizeKb) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    final Bitmap bitmap = value.getBitmap();
                    return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
                }
            };
        }
    }

    /** The cache kept for this FragmentManager's Activity, made with config the first time. */
    public static ImageCache getInstance(FragmentManager fragmentManager, PhotoZoomConfig config) {
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(config);
        }
        return fragment.cache;
    }

    public void addBitmapToCache(String key, BitmapDrawable value) {
        if (key != null && value != null && memoryCache != null && memoryCache.get(key) == null) {
            memoryCache.put(key, value);
        }
    }

    public BitmapDrawable getBitmapDrawable(String key) {
        return memoryCache == null ? null : memoryCache.get(key);
    }

    /** The bitmap from the disk cache; there is none, see the class comment. */
    public Bitmap getBitmap(String key) {
        return null;
    }

    public void initDiskCache() {
    }

    public void flushCache() {
    }

    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    public void closeCache() {
    }

    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
