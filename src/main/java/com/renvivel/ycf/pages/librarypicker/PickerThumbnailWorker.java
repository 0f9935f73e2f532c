/*
 * Builds small bitmaps for the library picker from an image id, as the processBitmap step of the
 * inherited ImageWorker. One worker is kept per activity in a static map, and create attaches an
 * image cache, with its memory cache switched off, only while that activity is alive.
 * processBitmap tries up to three sources in turn: an engine bitmap capped at 200 pixels on its
 * longer side (only when the request asks for it), then the MediaStore mini thumbnail turned by
 * the record's orientation, then a native tiny-thumb buffer. Callers describe what they want
 * through ThumbRequestBuilder, whose thumb type fixes the size and source database.
 */
package com.renvivel.ycf.pages.librarypicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.util.weak.collect.IdentityWeakMap;
import com.torletro.youcammakeup.jniproxy.NativeBridge;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.database.ContentDatabase;
import com.renvivel.ycf.database.ImageDao;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.kernelctrl.ImageBufferHelper;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageWorker;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.util.Map;

public final class PickerThumbnailWorker extends ImageWorker {
    private static final Map<Activity, PickerThumbnailWorker> instances = new IdentityWeakMap<>();
    private final ImageDao imageDao = DatabaseProvider.getImageDao();

    private PickerThumbnailWorker(Context context) {
        super(context);
    }

    /**
     * The view's context must itself be an Activity; a wrapped context makes the cast throw
     * ClassCastException.
     */
    public static PickerThumbnailWorker getInstance(View view) {
        return getInstance((Activity) view.getContext());
    }

    public static PickerThumbnailWorker getInstance(Activity activity) {
        PickerThumbnailWorker instance = instances.get(ObjectUtils.requireNonNull(activity));
        // The first call for an activity creates and stores a worker, and later calls for the same
        // activity return that stored worker.
        if (instance == null) {
            instance = create(activity);
            instances.put(activity, instance);
        }
        return instance;
    }

    /**
     * Calling this directly skips the map, so each call yields a new worker that getInstance will
     * not return.
     */
    public static PickerThumbnailWorker create(Activity activity) {
        final PickerThumbnailWorker instance = new PickerThumbnailWorker(activity);

        // For an activity that is no longer alive the worker is returned with no cache added.
        if (ActivityChecker.of(activity).isAlive()) {
            ImageCache.PhotoZoomConfig cacheConfig = new ImageCache.PhotoZoomConfig(activity, null);
            cacheConfig.memoryCacheEnabled = false;
            cacheConfig.setMemCacheSizePercent(0.15f);
            instance.addImageCache(activity.getFragmentManager(), cacheConfig);
        }
        return instance;
    }

    @Override
    protected Bitmap processBitmap(Object data, boolean needVideoCaption) {
        Bitmap bitmap = null;
        // data must be a ThumbRequest, or this cast throws ClassCastException.
        PickerThumbnailWorker.ThumbRequest request = (PickerThumbnailWorker.ThumbRequest) data;
        final long imageID = request.imageId;

        // A null engine result, including one rejected as too small, falls through to the
        // record-based sources below.
        if (request.useSystemThumb) {
            if ((bitmap = loadEngineThumb(imageID)) != null) {
                return bitmap;
            }
        }

        // Without a PhotoRecord neither the MediaStore nor the native source is tried and the
        // result is null.
        PhotoRecord record = imageDao.getPhotoRecord(imageID);
        if (record != null) {

            if ((bitmap = loadSystemThumb(imageID)) != null) {

                // rotate
                Matrix matrix = new Matrix();
                // The two combined cases set a mirror scale and then fall through to postRotate,
                // so the flip is applied before the 90 or 270 degree turn.
                switch (record.getOrientation()) {
                    case ImageFlipHorizontal:
                        matrix.setScale(-1, 1);
                        break;
                    case ImageRotate180:
                        matrix.setRotate(180);
                        break;
                    case ImageFlipVertical:
                        matrix.setScale(1, -1);
                        break;
                    case ImageRotate90AndFlipHorizontal:
                        matrix.setScale(-1, 1);
                    case ImageRotate90:
                        matrix.postRotate(90);
                        break;
                    case ImageRotate270AndFlipHorizontal:
                        matrix.setScale(-1, 1);
                    case ImageRotate270:
                        matrix.postRotate(270);
                        break;
                    default:
                        // For any other orientation the matrix stays null and the MediaStore
                        // bitmap is returned as it is.
                        matrix = null;
                }

                Log.verbose("PickerThumbnailWorker", "use systemThumbnail");
                // The crop spans the whole bitmap, so only the matrix changes it.
                bitmap = matrix == null ? bitmap : BitmapUtils2.cropBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            } else {
                Log.verbose("PickerThumbnailWorker", "getTinyThumbBuffer()");
                // size is 64 when the builder was given a thumb type, and 0 with a null sourceType
                // when it was not.
                long size = request.size;
                ImageBuffer buffer = null;
                if ((buffer = ViewEngine.getInstance().getTinyThumbBuffer(imageID, new NativeBridge(), size, request.sourceType)) == null) {
                    bitmap = null;
                } else {
                    // Width and height are narrowed from long to int, and the buffer is released
                    // only after its pixels are copied into the new bitmap.
                    bitmap = BitmapUtils2.createBitmap((int) buffer.getWidth(), (int) buffer.getHeight(), Bitmap.Config.ARGB_8888);
                    buffer.copyToBitmap(bitmap);
                    buffer.release();
                }
            }

            return bitmap;
        }

        return null;
    }

    public void loadImage(final ThumbRequest request, ImageView imageView) {
        loadImage(request, imageView, Boolean.FALSE);
    }

    /**
     * Holds the builder's values in final fields, so a built request no longer changes when the
     * builder does.
     */
    public static class ThumbRequest {
        private final long imageId;
        private final long size;
        private final boolean useSystemThumb;
        private final ContentDatabase sourceType;

        private ThumbRequest(ThumbRequestBuilder builder) {
            imageId = builder.imageId;
            size = builder.size;
            useSystemThumb = builder.useSystemThumb;
            sourceType = builder.sourceType;
        }

    }

    public enum ThumbType {
        PHOTO_THUMB,
        ALBUM_THUMB,
    }

    public static class ThumbRequestBuilder {
        private long imageId;
        private long size;
        private boolean useSystemThumb;
        private ContentDatabase sourceType;

        public ThumbRequestBuilder setImageId(long imageId) {
            this.imageId = imageId;
            return this;
        }

        public ThumbRequestBuilder setUseSystemThumb(boolean useSystemThumb) {
            this.useSystemThumb = useSystemThumb;
            return this;
        }

        /**
         * Both types give the same size and source today; a null thumbType throws
         * NullPointerException at the switch.
         */
        public ThumbRequestBuilder setThumbType(ThumbType thumbType) {
            switch (thumbType) {
                case PHOTO_THUMB:
                    size = 64L;
                    sourceType = ContentDatabase.DEFAULT;
                    break;
                case ALBUM_THUMB:
                    size = 64L;
                    sourceType = ContentDatabase.DEFAULT;
                    break;

                default:
                    break;
            }
            return this;
        }

        public ThumbRequest build() {
            return new ThumbRequest(this);
        }

    }

    private Bitmap loadEngineThumb(long imageID) {
        Bitmap bitmap = null;
        try {
            Bitmap source = ImageBufferHelper.getBitmapFromViewEngine(imageID);
            // scale image
            if (source != null) {
                // Example: a 400×300 source becomes 200×150 because (300/400)*200 = 150, which
                // passes the 64 minimum. A 300×80 source becomes 200×53 and is rejected, returning
                // null.
                int max = 200;
                int width = source.getWidth();
                int height = source.getHeight();
                int realWidth = 0, realHeight = 0;
                if (Math.max(width, height) > max) {
                    if (width > height) {
                        realWidth = max;
                        realHeight = (int) ((((float) height) / width) * max);
                    } else {
                        realWidth = (int) ((((float) width) / height) * max);
                        realHeight = max;
                    }

                } else {
                    // Sources already within 200 keep their size but are still rejected when their
                    // shorter side is under 64.
                    realWidth = width;
                    realHeight = height;
                }

                if (Math.min(realWidth, realHeight) < 64) {
                    bitmap = null;
                } else {
                    // Passing false turns off bilinear filtering, so the pixels are sampled
                    // without smoothing.
                    bitmap = Bitmap.createScaledBitmap(source, realWidth, realHeight, false);
                }
            }
        } catch (Exception e) {
            // Any exception from the engine or from scaling leaves bitmap as null, so
            // processBitmap goes on to the record-based sources.
            e.printStackTrace();
            Log.e("BC_LOG", "Can't get bitmap from ViewEngine");
        }
        return bitmap;
    }

    private Bitmap loadSystemThumb(long imageID) {
        Bitmap bitmap = null;
        PhotoRecord record = imageDao.getPhotoRecord(imageID);
        if (record != null) {
            // The record supplies the MediaStore row id used for the thumbnail lookup.
            long mediaId = record.getMediaStoreId();
            final ContentResolver contentResolver = Globals.getInstance().getContentResolver();
            try {
                // The same MINI_KIND request is made up to three times, each one after the
                // previous call threw. If all three throw, the failure is logged and null is
                // returned.
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch (Exception e1) {
                try {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                } catch (Exception e2) {
                    try {
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    } catch (Exception e3) {
                        Log.e("BC_LOG", "trySystemThumbnail::cannot load thumbnail");
                    }
                }
            }
        }
        return bitmap;
    }

}
