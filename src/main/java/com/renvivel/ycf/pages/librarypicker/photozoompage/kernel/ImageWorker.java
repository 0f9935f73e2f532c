package com.renvivel.ycf.pages.librarypicker.photozoompage.kernel;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.widget.ImageView;

import com.renvivel.ycf.pages.librarypicker.photozoompage.util.FeatureSupport;
import com.renvivel.ycf.pages.librarypicker.photozoompage.drawable.CompatBitmapDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an
 * ImageView. It handles things like using an image cache, running the work in a background
 * thread and setting a placeholder image.
 */
public abstract class ImageWorker {
    /**
     * Fade-in length in milliseconds, passed to TransitionDrawable.startTransition.
     */
    private static final int FADE_IN_TIME = 200;

    private ImageCache imageCache;
    private ImageCache.PhotoZoomConfig cacheParams;
    private Bitmap loadingBitmap;
    private Drawable loadingBackground;
    private boolean fadeInBitmap = true;
    private boolean exitTasksEarly = false;
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    final Resources resources;
	/**
	 * Shared by every ImageWorker. Each view maps to the placeholder that links it to its loading
	 * task. Keys are weakly held, so a view that is garbage collected drops out of the map. This
	 * map, not the view's current drawable, decides which task owns a view.
	 */
	private static final Map<ImageView, TaskBitmapDrawable> drawableCache = Collections.synchronizedMap(new WeakHashMap<ImageView, TaskBitmapDrawable>());

    public ImageWorker(Context context) {
        resources = context.getResources();
    }

    /**
     * Load an image specified by the data parameter into an ImageView (override
     * {@link ImageWorker#processBitmap(Object, boolean)} to define the processing logic). The image
     * cache will be used if an {@link ImageCache} has been set using
     * {@link ImageWorker#addImageCache(android.app.FragmentManager, ImageCache.PhotoZoomConfig)}. If the
     * image is found in the cache, it is set immediately, otherwise an {@link AsyncTask}
     * will be created to asynchronously load the bitmap.
     *
     * @param 	data       The data identifying the image to load.
     * @param  	imageView  The ImageView to bind the loaded image to.
     * @param   isFullSize Whether the full size image should be loaded.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void loadImage(Object data, ImageView imageView, Object isFullSize) {
        // Null data loads nothing and leaves the view and any running task untouched.
        if (data == null) {
            return;
        }

        BitmapDrawable value = null;

        if (imageCache != null) {
            // The key includes the file's last-modified time, so a file changed on disk misses the
            // cache.
            value = imageCache.getBitmapDrawable(getCacheKey(String.valueOf(data)));
        }

        if (value != null) {
            // Bitmap found in cache
            cancelWork(imageView);
            // Set the loading background if specified;
            if (loadingBackground != null) {
            	// setBackground exists from API 16; older devices use setBackgroundDrawable.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            		imageView.setBackground(loadingBackground);
            	} else {
            		imageView.setBackgroundDrawable(loadingBackground);
            	}
            }
            imageView.setImageDrawable(value);
            // Dropping the map entry detaches any task still running for this view, so its later
            // result is not drawn over the cached image.
            drawableCache.remove(imageView);
        } else if (cancelPotentialWork(data, imageView)) {
            // The map entry must be in place before the task starts. Otherwise the task's
            // getAttachedImageView finds no link and the task skips loading.
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final TaskBitmapDrawable taskBitmapDrawable = new TaskBitmapDrawable(resources, loadingBitmap, task);
            drawableCache.put(imageView, taskBitmapDrawable);
            // The view shows the plain loading bitmap. The task link lives only in drawableCache.
            imageView.setImageBitmap(loadingBitmap);
            // isFullSize must be a Boolean. processInBackground casts it, so another type throws
            // ClassCastException and null throws NullPointerException.
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, data, isFullSize);
        }
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is running.
     *
     * @param bitmap
     */
    public void setLoadingImage(Bitmap bitmap) {
        loadingBitmap = bitmap;
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is running.
     *
     * @param resId The resource id of the desired bitmap
     */
    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Initializes the image cache and starts its background initialization.
     *
     * @param fragmentManager The fragment manager to bind the cache to.
     * @param cacheParams     The cache parameters to use for the image cache.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.PhotoZoomConfig cacheParams) {
        this.cacheParams = cacheParams;
        // Replaces any cache set earlier. Command 1 then initializes the disk cache through
        // ControlTask.
        imageCache = ImageCache.getInstance(fragmentManager, this.cacheParams);
        new ControlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
    }

    /**
     * Adds an additional fade in transition to applied to the images
     *
     * @param fadeInBitmap True, default to use a fade-in transition
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    public void setImageFadeIn(boolean fadeInBitmap) {
        this.fadeInBitmap = fadeInBitmap;
    }

    /**
     * Set the loading background for image views.
     *
     * @param drawable
     */
    public void setLoadingBackground(Drawable drawable) {
        loadingBackground = drawable;
    }

    protected ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Cancels any pending work attached to the provided ImageView.
     *
     * @param imageView
     */
    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Returns true if the current work has been canceled or if there was no work in progress on this image view. Returns false if the work in progress is for the same data.
     *
     * @param data The data of the image that is being loaded.
     * @param imageView The ImageView associated with the task.
     * @return true if the running work was cancelled or none was running
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = ImageWorker.getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.key;
            // key is only written once processInBackground runs. Until then it is null, so a
            // queued task is cancelled and replaced even when the data is equal.
            if (bitmapData == null || !bitmapData.equals(data)) {
            	bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled.
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
    	if (imageView != null) {
    		final TaskBitmapDrawable taskBitmapDrawable = drawableCache.get(imageView);
    		if (taskBitmapDrawable != null) {
    			final BitmapWorkerTask task = taskBitmapDrawable.getBitmapWorkerTask();
    			// A task whose isCancelled() returns true, or one already collected, counts as no task.
    			return (task != null && !task.isCancelled()) ? task : null;
    		}
    	}
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask {
        /**
         * Written in processInBackground and read by cancelPotentialWork to detect a duplicate
         * load.
         */
        private Object key;
        /**
         * Weak, so a pending task does not keep the view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private Object fullSize;

        @Override
        protected Object doInBackground(Object[] params) {
            return processInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            displayDrawable((BitmapDrawable) result);
        }

        @Override
        protected void onCancelled(Object result) {
            onCancelledDrawable((BitmapDrawable) result);
        }

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        protected BitmapDrawable processInBackground(Object... params) {
            key = params[0];
            fullSize = params[1];
            BitmapDrawable ret = null;
            Bitmap bitmap = null;
            String keyStr = String.valueOf(key);
            boolean isFullSize = (Boolean) fullSize && (cacheParams == null || cacheParams.decodeWithFullSize);
            // Wait here if work is paused and the task is not cancelled
            synchronized (pauseWorkLock) {
                // The loop rechecks after every wake-up and swallows interrupts. Only pauseWork
                // turning false or isCancelled() turning true ends the wait. onCancelledDrawable sends
                // notifyAll.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Check the image cache in background thread
            final ImageCache lookupCache = imageCache;
            if (lookupCache != null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                // These checks repeat before each costly step. A task that was detached from its
                // view, replaced, or told to exit early stops without doing the work.
                bitmap = lookupCache.getBitmap(getCacheKey(keyStr));
            }

            // If the bitmap was not found in the cache, then process it
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                bitmap = processBitmap(params[0], isFullSize);
            }

            // If the bitmap was processed, then add the processed
            // bitmap to the cache for future use.
            if (bitmap != null) {
            	if (FeatureSupport.isSupported()) {
            		ret = new BitmapDrawable(resources, bitmap);
            	} else {
            		ret = new CompatBitmapDrawable(resources, bitmap);
            	}
                final ImageCache cache = imageCache;
                if (cache != null) {
                    // Stored under the same path-plus-modified-time key used for lookups.
                    cache.addBitmapToCache(getCacheKey(keyStr), ret);
                }
            }
            // Null when nothing was produced; the placeholder then stays in the view.
            return ret;
        }

        protected void displayDrawable(BitmapDrawable value) {
            // if cancelled or tasks should exit early
            if (isCancelled() || exitTasksEarly) {
                value = null;
            }

            final ImageView imageView = getAttachedImageView();
            // Drawn only if this task is still the one mapped to the view, so a newer load for the
            // same view wins.
            if (value != null && imageView != null) {
                ImageWorker.this.fadeInDrawable(imageView, value);
            }
        }

        protected void onCancelledDrawable(BitmapDrawable value) {
            super.onCancelled(value);
            synchronized (pauseWorkLock) {
                // Wakes tasks waiting on pauseWorkLock so they can recheck and leave the wait.
                pauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            // Identity check. If the view was rebound to another task, or its entry was removed,
            // this task is detached and returns null.
            if (this == bitmapWorkerTask) {
                return imageView;
            }
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void fadeInDrawable(ImageView imageView, Drawable drawable) {
        // Transition drawable with a transparent drawable and the final drawable
        if (fadeInBitmap) {
            // Fades from a fully transparent color to the image; the background shows through
            // during the fade.
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), drawable});
            
            Drawable background;
            if (loadingBackground != null) {
            	background = loadingBackground;
            } else {
            	// Without a loading background, the loading bitmap stays visible underneath the
            	// fading image.
            	background = new BitmapDrawable(resources, loadingBitmap);
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            	imageView.setBackground(background);
            } else {
            	imageView.setBackgroundDrawable(background);
            }
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            if (loadingBackground != null) {
            	imageView.setBackgroundDrawable(loadingBackground);
            }
            imageView.setImageDrawable(drawable);
        }
        // postInvalidate may be called from any thread.
        imageView.postInvalidate();
    }

    /**
     * Called in the background thread to produce the bitmap for the given data.
     *
     * @param data
     * @param isFullSize
     */
    protected abstract Bitmap processBitmap(Object data, boolean isFullSize);

    /**
     * Placeholder drawable that keeps a weak reference to the task loading the image.
     */
	private static class TaskBitmapDrawable extends BitmapDrawable {
		/**
		 * Weak, so the placeholder never keeps a finished task alive.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public TaskBitmapDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

    /**
     * Builds the cache key from the path and the file's last modified time.
     *
     * @param data The file path.
     */
    protected static String getCacheKey(String data){
        // For example, "a.jpg" last modified at 1500000000000 ms gives "a.jpg_1500000000000". For
        // a missing file, lastModified returns 0, so the key ends in "_0".
        return data + "_" + new File(data).lastModified();
    }

    protected void initDiskCacheInternal() {
        if (imageCache != null) {
            imageCache.initDiskCache();
        }
    }

    protected void flushCacheInternal() {
        if (imageCache != null) {
            imageCache.flushCache();
        }
    }

    protected void clearCacheInternal() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    protected void closeCacheInternal() {
        if (imageCache != null) {
            imageCache.closeCache();
            // Once cleared, loads skip the cache and the other *Internal methods do nothing.
            imageCache = null;
        }
    }

    public void flushCache() {
        new ControlTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, 0);
    }

    public void closeCache() {
        new ControlTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, 3);
    }

    /**
     * Runs cache commands in the background.
     */
    protected class ControlTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return runCommand(params);
        }

        protected Void runCommand(Object... params) {
            // Command codes are 0 flush, 1 init disk cache, 2 clear, 3 close. Any other code does
            // nothing. params[0] must be an Integer.
            switch ((Integer) params[0]) {
                case 0: flushCacheInternal(); break;
                case 1: initDiskCacheInternal(); break;
                case 2: clearCacheInternal(); break;
                case 3: closeCacheInternal(); break;
            }
            return null;
        }
    }
}
