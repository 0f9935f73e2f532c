package com.renvivel.ycf.kernelctrl.viewengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.pf.common.utility.Log;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.database.ContentDatabase;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.kernelctrl.ROI;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.torletro.clgpuimage.Rotation;
import com.torletro.youcammakeup.jniproxy.NativeBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the photos being edited, by image id: the source pixels of each id and, once an edit is
 * put back, its current pixels. Buffers handed out are copies (scaled and cut to a region when
 * asked) that the caller owns and releases. Negative ids are reserved for temporary images.
 */
public class ViewEngine {
    private static final String TAG = "ViewEngine";

    private final Map<Long, ImageBuffer> sources = new HashMap<Long, ImageBuffer>();
    private final Map<Long, ImageBuffer> currents = new HashMap<Long, ImageBuffer>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicLong previewIds = new AtomicLong(ReservedIds.PREVIEW_BASE);

    private ViewEngine() {
    }

    private static class SingletonHolder {
        private static final ViewEngine INSTANCE = new ViewEngine();
    }

    public static ViewEngine getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static TaskParams getDefaultParam() {
        return new TaskParams(TaskRole.ROLE_DEFAULT);
    }

    /** Registers the source pixels of an image; the engine keeps its own copy. */
    public synchronized void setSourceBuffer(long imageId, ImageBuffer buffer) {
        replace(sources, imageId, buffer);
        replace(currents, imageId, null);
    }

    /** Puts the current (edited) pixels of an image; the engine keeps its own copy. */
    public synchronized void setImageBuffer(long imageId, ImageBuffer buffer) {
        if (sourceOf(imageId) == null) {
            replace(sources, imageId, buffer);
        } else {
            replace(currents, imageId, buffer);
        }
    }

    /** Registers a preview image under a new reserved id; null drops the last one. */
    public synchronized long setPreviewBuffer(ImageBuffer buffer) {
        if (buffer == null) {
            release(previewIds.get(), false);
            return -1;
        }
        long id = previewIds.decrementAndGet();
        setSourceBuffer(id, buffer);
        return id;
    }

    private static void replace(Map<Long, ImageBuffer> map, long imageId, ImageBuffer buffer) {
        ImageBuffer old = map.remove(imageId);
        if (old != null) {
            old.release();
        }
        if (buffer != null) {
            ImageBuffer copy = new ImageBuffer();
            copy.copyFrom(buffer);
            map.put(imageId, copy);
        }
    }

    public synchronized boolean hasImage(long imageId) {
        return sources.containsKey(imageId);
    }

    /** The current pixels of an image at the given scale and region, or null if unknown. */
    public synchronized ImageBuffer getImageBuffer(Long imageId, double scale, ROI roi) {
        if (imageId == null) {
            return null;
        }
        ImageBuffer current = currents.get(imageId);
        return copyOf(current != null ? current : sourceOf(imageId), scale, roi);
    }

    /** The source of an image; a library photo is decoded from its file the first time it is asked for. */
    private ImageBuffer sourceOf(long imageId) {
        ImageBuffer source = sources.get(imageId);
        if (source == null && imageId >= 0) {
            source = getImageBuffer(imageId, (NativeBridge) null);
            if (source != null) {
                sources.put(imageId, source);
            }
        }
        return source;
    }

    public ImageBuffer getImageBuffer(long imageId) {
        return getImageBuffer(imageId, 1.0, null);
    }

    /**
     * A small copy of a photo for the picker, decoded from its file so that its longer side is
     * about viewSize (-1: full size); null when the photo has no readable file.
     */
    public ImageBuffer getTinyThumbBuffer(long imageId, NativeBridge bridge, long viewSize, ContentDatabase database) {
        PhotoRecord photo = DatabaseProvider.getImageDao().getPhotoRecord(imageId);
        if (photo == null || photo.getPath() == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (bridge != null) {
            bridge.applyTo(options);
        }
        if (viewSize > 0) {
            options.inJustDecodeBounds = true;
            decodeFile(photo.getPath(), options);
            options.inSampleSize = Math.max(1, (int) (Math.max(options.outWidth, options.outHeight) / viewSize));
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = decodeFile(photo.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        // The record's orientation turns the decoded pixels upright, as the viewers take them.
        ImageBuffer buffer = new ImageBuffer();
        buffer.copyWithOrientation(new ImageBuffer(bitmap), photo.getOrientation());
        bitmap.recycle();
        return buffer;
    }

    /** The photo at full size, decoded from its file. */
    public ImageBuffer getImageBuffer(Long imageId, NativeBridge bridge) {
        return getTinyThumbBuffer(imageId, bridge, -1, ContentDatabase.DEFAULT);
    }

    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The pixels the image was opened with, before any edit. */
    public synchronized ImageBuffer getOriginalBuffer(long imageId, double scale, ROI roi) {
        return copyOf(sourceOf(imageId), scale, roi);
    }

    public ImageBuffer getOriginalBuffer(long imageId) {
        return getOriginalBuffer(imageId, 1.0, null);
    }

    /** The view size of an image: scaled so that its height is at most maxHeight. */
    public ImageBuffer getViewBuffer(long imageId, boolean current, TaskParams params, float maxHeight) {
        ImageBuffer full = current ? getImageBuffer(imageId, 1.0, params.roi) : getOriginalBuffer(imageId, 1.0, params.roi);
        if (full == null || maxHeight <= 0 || full.getHeight() <= maxHeight) {
            return full;
        }
        ImageBuffer view = full.scaled(maxHeight / full.getHeight());
        full.release();
        return view;
    }

    /**
     * The current pixels with the develop setting applied by the GL engine. Waits for the
     * render, so it must not run on the GL engine's own thread.
     */
    public ImageBuffer getImageBuffer(long imageId, double scale, DevelopSetting setting, TaskParams params) {
        final ImageBuffer buffer = getImageBuffer(imageId, scale, params == null ? null : params.roi);
        if (buffer == null || setting == null || setting.isDefault()) {
            return buffer;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final Bitmap[] rendered = new Bitmap[1];
        GLViewEngine.getInstance().queueEffectBitmap(buffer.toBitmap(),
                new GLViewEngine.EffectParam(setting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None),
                null, null, new GLViewEngine.Callback<Bitmap>() {
                    @Override
                    public void onResult(Object caller, Bitmap data) {
                        rendered[0] = data;
                        done.countDown();
                    }

                    @Override
                    public void onError(Object caller, String error) {
                        Log.error(TAG, "[getImageBuffer] " + error);
                        done.countDown();
                    }
                }, null);
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (rendered[0] == null) {
            buffer.release();
            return null;
        }
        buffer.setBitmap(rendered[0]);
        return buffer;
    }

    /**
     * Renders the image off the UI thread and reports on the UI thread. The listener owns the
     * result's buffer.
     */
    public void requestImage(final long imageId, final double scale, final DevelopSetting setting, final TaskParams params, final ViewEngineListener listener) {
        final String taskId = UUID.randomUUID().toString();
        final Object callerContext = params == null ? null : params.callerContext;
        listener.onStart(taskId, callerContext);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final ImageBuffer result = getImageBuffer(imageId, scale, setting, params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onError("no image " + imageId, callerContext);
                        } else {
                            listener.onComplete(new ViewEngineResult(result), callerContext);
                        }
                    }
                });
            }
        });
    }

    public ImageBuffer scaleBuffer(ImageBuffer buffer, double ratio) {
        return buffer == null ? null : buffer.scaled(ratio);
    }

    private static ImageBuffer copyOf(ImageBuffer buffer, double scale, ROI roi) {
        if (buffer == null || buffer.getData() == null) {
            return null;
        }
        ImageBuffer copy;
        if (roi != null) {
            Bitmap full = buffer.toBitmap();
            int left = Math.max(0, Math.min(roi.getLeft(), full.getWidth() - 1));
            int top = Math.max(0, Math.min(roi.getTop(), full.getHeight() - 1));
            int width = Math.max(1, Math.min(roi.getWidth(), full.getWidth() - left));
            int height = Math.max(1, Math.min(roi.getHeight(), full.getHeight() - top));
            copy = new ImageBuffer(Bitmap.createBitmap(full, left, top, width, height));
        } else {
            copy = new ImageBuffer();
            copy.copyFrom(buffer);
        }
        if (scale > 0 && scale != 1.0) {
            ImageBuffer scaled = copy.scaled(scale);
            copy.release();
            copy = scaled;
        }
        return copy;
    }

    public synchronized EngineSession getSession(long imageId) {
        ImageBuffer buffer = currents.containsKey(imageId) ? currents.get(imageId) : sourceOf(imageId);
        if (buffer == null) {
            return null;
        }
        EngineSession session = new EngineSession();
        session.buffer.width = buffer.getWidth();
        session.buffer.height = buffer.getHeight();
        return session;
    }

    /** Drops the edits of an image; with all, its source too. */
    public synchronized void release(long imageId, boolean all) {
        replace(currents, imageId, null);
        if (all || ReservedIds.isReserved(imageId)) {
            replace(sources, imageId, null);
        }
    }

    public synchronized void reset() {
        for (ImageBuffer buffer : sources.values()) {
            buffer.release();
        }
        for (ImageBuffer buffer : currents.values()) {
            buffer.release();
        }
        sources.clear();
        currents.clear();
    }

    public enum TaskRole {
        ROLE_DEFAULT, ROLE_SV_VIEWER
    }

    public enum TaskCancelType {
        CANCEL_BY_USER, CANCEL_BY_NEW_TASK
    }

    public static class TaskParams {
        public final TaskRole role;
        public ROI roi;
        public boolean forceUpdate;
        public boolean clear;
        public Object callerContext;

        public TaskParams(TaskRole role) {
            this.role = role;
        }
    }

    /** Size of the pixels the engine holds for an image. */
    public static class EngineSession {
        public final Size buffer = new Size();

        public static class Size {
            public long width;
            public long height;
        }
    }

    /** Negative ids name temporary images (camera shot, previews, collage parts), not photos. */
    public static class ReservedIds {
        static final long PREVIEW_BASE = -1000;

        public static boolean isReserved(long imageId) {
            return imageId < 0;
        }

    }

}
