/*
 * Loads a thumbnail bitmap for one photo in the background and shows it in an item view.
 * doInBackground tries three sources in order: a scaled copy from the ViewEngine (only when
 * fromCache is set), the MediaStore mini thumbnail transformed by the stored orientation, and a
 * tiny thumbnail buffer from the ViewEngine sized by the kind of view. The chosen bitmap is parked
 * in resultBitmap. On the UI thread, onPostExecute drops it if the view now holds another photo;
 * otherwise it sets the item state, shows the bitmap and reports to the callback. Cancelling marks
 * the item Canceled and calls onCancel instead.
 */
package com.renvivel.ycf.pages.librarypicker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.database.ContentDatabase;
import com.renvivel.ycf.database.ImageDao;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.kernelctrl.ImageBufferHelper;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.pages.librarypicker.albumpage.AlbumItemView;
import com.renvivel.ycf.pages.librarypicker.photopage.PhotoItemView;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.pf.common.android.DeveloperMode;
import com.pf.common.utility.Log;

public class ThumbnailLoader extends NativeAsyncTask<Void, Void, Boolean> {

    private final ItemView itemView;
    private final CompletionCallback callback;
    private final long photoId;
    /**
     * Written on the background thread by whichever source succeeds, then read in onPostExecute on
     * the UI thread.
     */
    private Bitmap resultBitmap;
    private boolean fromCache;

    /**
     * Static, so one DAO is shared by every loader.
     */
    private static final ImageDao imageDao = DatabaseProvider.getImageDao();
    private final ViewEngine viewEngine = ViewEngine.getInstance();

    public ThumbnailLoader(ItemView itemView, long photoId, CompletionCallback callback, boolean fromCache) {
        this.itemView = itemView;
        this.photoId = photoId;
        this.callback = callback;
        this.fromCache = fromCache;
    }

    /**
     * Looks up the photo's MediaStore id and asks the platform for its MINI_KIND thumbnail.
     * Returns null when the photo has no database record or when all three attempts throw.
     */
    private Bitmap loadSystemThumbnail() {
        final int THUMBNAIL_KIND = MediaStore.Images.Thumbnails.MINI_KIND;

        Bitmap bitmap = null;
        PhotoRecord dbPhoto = imageDao.getPhoto(photoId);
        if (dbPhoto != null) {
            long imageId = dbPhoto.getMediaStoreId();
            ContentResolver cr = Globals.getInstance().getContentResolver();

            // Up to three attempts to read the system thumbnail
            try {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, THUMBNAIL_KIND, null);
            } catch (Exception e) {
                try {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, THUMBNAIL_KIND, null);
                } catch (Exception e1) {
                    try {
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, THUMBNAIL_KIND, null);
                    } catch (Exception e2) {
                        Log.e("BC_LOG", "trySystemThumbnail::cannot load thumbnail");
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Fits the engine's bitmap inside a 200-pixel box while keeping its aspect ratio, so 800x600
     * becomes 200x150. Returns true only when resultBitmap was set. Any exception is logged and
     * gives false, which lets the caller fall back to the other sources.
     */
    private boolean loadFromViewEngine(long photoId) {
        boolean ret = false;
        try {
            Bitmap bitmap = ImageBufferHelper.getBitmapFromViewEngine(photoId);
            if (bitmap != null) {
                int bw = bitmap.getWidth();
                int bh = bitmap.getHeight();
                final int THUMBNAIL_SIZE = 64;
                final int SHELL_VIEW_SIZE = 200;

                int width, height;
                // Only images whose longer side exceeds 200 are shrunk. A 100x50 image keeps its
                // size and is then rejected by the 64-pixel check below.
                if (Math.max(bw, bh) > SHELL_VIEW_SIZE) {
                    if (bw > bh) {
                        width = SHELL_VIEW_SIZE;
                        height = (int) ((float) bh / (float) bw * SHELL_VIEW_SIZE);
                    } else {
                        height = SHELL_VIEW_SIZE;
                        width = (int) ((float) bw / (float) bh * SHELL_VIEW_SIZE);
                    }
                } else {
                    width = bw;
                    height = bh;
                }

                // A scaled result whose shorter side is under 64 is refused. For example, 1000x200
                // scales to 200x40, and since 40 is under 64, nothing is set and false is
                // returned.
                if (Math.min(width, height) >= THUMBNAIL_SIZE) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    if (scaledBitmap != null) {
                        resultBitmap = scaledBitmap;
                        ret = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BC_LOG", "Can't get bitmap from ViewEngine");
        }
        return ret;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        // Bails out before touching the database if the task was cancelled before it started
        // running.
        if (isCancelled()) {
            return false;
        }

        final long photoId = this.photoId;

        // The ViewEngine copy is tried only on request. If it fails, loading falls through to the
        // database-backed sources.
        if (fromCache) {
            if (loadFromViewEngine(photoId)) {
                return true;
            }
        }

        // A missing record ends the load with failure before either the system step or the
        // tiny-thumbnail step runs.
        PhotoRecord dbPhoto = imageDao.getPhoto(photoId);
        if (dbPhoto == null) {
            return false;
        }

        // First, try load photo from system. if success, return it. if failed , try step 2.

        Bitmap bitmap = loadSystemThumbnail();
        if (bitmap != null) {
            Matrix matrix;
            // Maps the stored orientation to a transform. In the flip-and-rotate cases, setScale
            // mirrors first and postRotate turns afterwards. Any other orientation leaves matrix
            // null, and the thumbnail is used unchanged.
            switch (dbPhoto.getOrientation()) {
                case ImageRotate90:
                    matrix = new Matrix();
                    matrix.setRotate(90);
                    break;
                case ImageRotate180:
                    matrix = new Matrix();
                    matrix.setRotate(180);
                    break;
                case ImageRotate270:
                    matrix = new Matrix();
                    matrix.setRotate(270);
                    break;
                case ImageRotate90AndFlipHorizontal:
                    matrix = new Matrix();
                    matrix.setScale(-1, 1);
                    matrix.postRotate(90);
                    break;
                case ImageRotate270AndFlipHorizontal:
                    matrix = new Matrix();
                    matrix.setScale(-1, 1);
                    matrix.postRotate(270);
                    break;
                case ImageFlipHorizontal:
                    matrix = new Matrix();
                    matrix.setScale(-1, 1);
                    break;
                case ImageFlipVertical:
                    matrix = new Matrix();
                    matrix.setScale(1, -1);
                    break;
                default:
                    matrix = null;
                    break;
            }
            // Passes the full bounds together with the matrix, so the whole thumbnail is
            // transformed rather than cut.
            resultBitmap = matrix == null ? bitmap : BitmapUtils2.cropBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            Log.v("BC_LOG", "use systemThumbnail");
            return true;
        }

        // step 2
        Log.v("BC_LOG", "getTinyThumbBuffer()");

        // The requested size and database follow the view type: photo items ask for 256 from
        // PHOTO_THUMBNAIL, album items ask for 64 from ALBUM_THUMBNAIL, and any other view asks
        // for -1 from DEFAULT.
        long viewSize;
        ContentDatabase contentDatabase = ContentDatabase.DEFAULT;
        if (this.itemView instanceof PhotoItemView) {
            viewSize = 256L;
            contentDatabase = ContentDatabase.PHOTO_THUMBNAIL;
        } else if (this.itemView instanceof AlbumItemView) {
            viewSize = 64L;
            contentDatabase = ContentDatabase.ALBUM_THUMBNAIL;
        } else {
            viewSize = -1;
        }

        final int bw, bh;
        ImageBuffer imageBuffer = viewEngine.getTinyThumbBuffer(photoId, nativeProxy, viewSize, contentDatabase);
        if (imageBuffer == null) {
            return false;
        }
        // Once a buffer exists, every exit path releases it, including each cancellation check,
        // before returning.
        if (isCancelled()) {
            imageBuffer.release();
            return false;
        }


        bw = (int) imageBuffer.getWidth();
        bh = (int) imageBuffer.getHeight();
        // The bitmap takes the buffer's own dimensions so that copyToBitmap fills it exactly.
        final Bitmap tinyThumb = BitmapUtils2.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        if (isCancelled()) {
            imageBuffer.release();
            return false;
        }
        imageBuffer.copyToBitmap(tinyThumb);
        imageBuffer.release();
        if (tinyThumb != null)
            this.resultBitmap = tinyThumb;
        return true;
    }

    @Override
    protected void onCancelled() {
        // Runs on the UI thread in place of onPostExecute once the task is cancelled.
        itemView.getItem().setState(ItemState.Canceled);
        if (callback != null) {
            callback.onCancel();
        }
    }

    // this will be invoked on ui thread
    @Override
    protected void onPostExecute(Boolean result) {
        // photoId should be persist during whole life of ThumbnailLoader
        //sanity check base on bufferId here. bufferId should not change during the life of ThumbnailLoader
        final ItemModel item = itemView.getItem();
        // The view may have been reused for another photo during the load. In that case the bitmap
        // is not shown and the item's state is left alone; only onFailure is reported.
        final long itemViewPhotoId = item.getPhotoId();

        if (photoId != itemViewPhotoId) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // A failed load marks the item Error so the view can tell it apart from Loaded and
        // Canceled.
        if (!result) {
            item.setState(ItemState.Error);
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        item.setState(ItemState.Loaded);
        itemView.getImageView().setImageBitmap(resultBitmap);

        //==Show image size in DeveloperMode==
        if (DeveloperMode.isEnabled()) {
            // In developer mode, photo items also display the original photo's stored width and
            // height.
            if (itemView instanceof PhotoItemView) {
                PhotoRecord photo = imageDao.getPhoto(photoId);
                if (photo != null) {
                    ((PhotoItemView) itemView).showDebugSize(photo.getWidth(), photo.getHeight());
                }
            }
        }

        // The callback hears success only after the bitmap is on screen.
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
