/*
 * Runs image-filter work for on-screen previews, exporters and offscreen bitmaps on one background
 * worker thread, behind a single shared instance. Each public queue method checks its arguments,
 * wraps them in a Task subclass and hands it to TaskManager. TaskManager drops any queued task of
 * the same class, reporting it through onError, so only the newest request of each kind waits. The
 * worker runs each task's produce(), which gets a filter from previewEngine or exportEngine and
 * attaches it or applies it to a bitmap. cacheBitmap, firstRender, renderFilter and strength are
 * shared across tasks and reset by release().
 */
package com.renvivel.ycf.kernelctrl.glviewengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.CurveMapFilter;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.GPUImageRenderer;
import com.torletro.clgpuimage.GPUImageView;
import com.torletro.clgpuimage.PixelBuffer;
import com.torletro.clgpuimage.Rotation;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageExporter;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImagePanZoomFilter;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.ValueFuture;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Every queue method returns at once; results arrive later through a Callback, so callers never
 * block on GPU work here.
 */
public class GLViewEngine {

    /**
     * Callback whose methods do nothing, for callers that need neither a result nor an error
     * notification.
     */
    public static final Callback<?> NO_OP_CALLBACK = new Callback<Void>() {
        @Override
        public void onResult(Object caller, Void data) {
        }

        @Override
        public void onError(Object caller, String error) {
        }
    };

    // Cached result of probeToneCapture()
    private Boolean toneSupported;
    /**
     * Smart-focus layer produced by CacheBitmapTask and shown by ViewRenderTask; it is filled only
     * while null and kept until release() recycles it, so a new source image needs release()
     * before setCacheBitmap.
     */
    private Bitmap cacheBitmap = null;
    /**
     * Handed to the smart-focus builder calls by the view and export render tasks; those tasks and
     * PanZoomFilterTask set it to false after each run, and release() sets it back to true.
     */
    private Boolean firstRender = true;
    /**
     * Curve filter shared by the pan-zoom tasks: created lazily by PanZoomFilterTask, reused by
     * PanZoomRenderTask and read by the line and range getters; release() clears it.
     */
    private CurveMapFilter renderFilter;
    /**
     * Written on the worker thread when a PanZoomFilterTask runs, not when it is queued.
     */
    private int strength = 0;
    /**
     * Latest result of captureFromView(), null when that capture failed.
     */
    private Bitmap lastBitmap = null;
    public long taskId  = 0;
    /**
     * Its constructor starts the worker thread, so the worker exists as soon as the singleton
     * does.
     */
    private TaskManager taskManager;
    /**
     * Builds filters for GPUImageView previews (ViewRenderTask, CacheBitmapTask,
     * getPreviewFilter).
     */
    private GPUImageFilterBuilder previewEngine;
    /**
     * Builds filters for exporters and offscreen bitmaps (export, effect-bitmap and effect-filter
     * tasks).
     */
    private GPUImageFilterBuilder exportEngine;
    /**
     * The only instance comes from SingletonHolder.
     */
    private GLViewEngine() {
        taskManager = new TaskManager();
        previewEngine = new GPUImageFilterBuilder();
        exportEngine = new GPUImageFilterBuilder();
    }


    /**
     * Adds 30 percent, with the added part truncated toward zero: 100 gives 100 + 30 = 130, and 7
     * gives 7 + (int) 2.1 = 9.
     */
    public int scaleUp(int originNumber) {
        int floatNumber = (int) (originNumber * 0.3f);
        return originNumber + floatNumber;
    }

    /**
     * Swaps in new builders; tasks that run afterwards, and getPreviewFilter, use the new
     * instances.
     */
    public void resetEngines(){
        previewEngine = new GPUImageFilterBuilder();
        exportEngine = new GPUImageFilterBuilder();
    }
    /**
     * Returns the strength of the last PanZoomFilterTask that ran, or 0 before any such task ran
     * or after release().
     */
    public int getStrength() {
        return strength;
    }

    /**
     * Picks the curve output that getLineOffset reads: TOP reads the low output, MIDDLE the mid
     * output and BOTTOM the high output.
     */
    public enum linePosition {
        TOP, MIDDLE, BOTTOM
    }

    /**
     * Returns 0 when no curve filter exists yet or pos is null, since offset starts at 0 and no
     * branch then matches.
     */
    public int getLineOffset(linePosition pos) {
        int offset = 0;
        if (renderFilter != null) {
            if (pos == linePosition.TOP) {
                offset = renderFilter.getOutputLow();
            }
            else if (pos == linePosition.MIDDLE) {
                offset = renderFilter.getOutputMid();
            }
            else if (pos == linePosition.BOTTOM) {
                offset = renderFilter.getOutputHigh();
            }
        }

        return offset;
    }

    /**
     * Returns 0 before the first PanZoomFilterTask or after release(), when renderFilter is null.
     */
    public int getFilterRange() {
        if (renderFilter != null) {
            return renderFilter.getOutputExtent();
        }
        return 0;
    }

    /**
     * Both pause and resume do nothing until renderFilter exists, and they act on it directly from
     * the calling thread, not through the worker queue.
     */
    public void pauseFilter() {
        if (renderFilter != null) {
            renderFilter.updatePoints();
        }
    }

    public void resumeFilter() {
        if (renderFilter != null) {
            renderFilter.resetPoints();
        }
    }

    /**
     * Stops the worker; the static holder keeps the instance reachable, so this runs only if that
     * reference goes away.
     */
    @Override
    public void finalize() {
        taskManager.stop();
    }

    /**
     * INSTANCE is created when getInstance() first touches this class, and JVM class
     * initialization runs that assignment once.
     */
    private static class SingletonHolder {
        private static GLViewEngine INSTANCE = new GLViewEngine();
    }

    public static GLViewEngine getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs on the calling thread, not through the queue, and leaves the builders, lastBitmap and
     * the worker as they are. Clearing renderFilter makes the next PanZoomFilterTask create a new
     * curve filter and attach it to its view.
     */
    public void release() {
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
        }
        cacheBitmap = null;
        firstRender = true;
        renderFilter = null;
        strength = 0;
    }

    // Probes the GPU once and caches the result.
    public boolean isToneCaptureSupported() {
        // A null Boolean marks "not probed yet"; the first caller, possibly PanZoomFilterTask on
        // the worker thread, pays for the offscreen render.
        if (toneSupported == null) {
            toneSupported = probeToneCapture();
        }
        return toneSupported;
    }

    /**
     * Renders a known gray ramp offscreen through a bare CurveMapFilter and returns true only when
     * two neighbouring rows come back exactly one level apart.
     */
    private boolean probeToneCapture() {
        // Height in rows of a one-pixel-wide image, enough for the 0..255 ramp to repeat five
        // times (1280 rows).
        final int lateral = 256 * 5;
        final int[] digits = new int[lateral];
        for (int i = 0; i < lateral; ++i) {
            final int index = i % 256;
            // Opaque gray with red, green and blue all set to i % 256, so row 300 gets level 44.
            digits[i] = 0xFF000000 | (index << 16) | (index << 8) | index;
        }
        // Width 1 and height lateral, so each array entry becomes one row of the ramp.
        final Bitmap srcBitmap = BitmapUtils2.createBitmap(digits, 1, lateral, Bitmap.Config.ARGB_8888);

        final CurveMapFilter toneFilter = new CurveMapFilter(false);
        // The input span matches the ramp height so the filter covers every row.
        toneFilter.setInputSpan(lateral);

        final GPUImageRenderer previewRenderer = new GPUImageRenderer(toneFilter);
        previewRenderer.setRotationAndFlip(Rotation.NORMAL, false, false);

        // Offscreen buffer the size of the source (1 x 1280) on the renderer's EGL context; the
        // renderer is attached before the bitmap is set.
        final PixelBuffer previewView = new PixelBuffer(srcBitmap.getWidth(), srcBitmap.getHeight(), previewRenderer.getEglContext());
        previewView.setRenderer(previewRenderer);
        previewRenderer.setBitmap(srcBitmap, false);

        // The result is read first and the GL objects are freed before any pixel is inspected, so
        // only resultBitmap is used below.
        Bitmap resultBitmap = previewView.getBitmap();
        toneFilter.destroy();
        previewRenderer.deleteResultTexture();
        previewView.destroy();

        // Samples rows 640 and 639, where 640 % 256 = 128 and 639 % 256 = 127, so an exact render
        // gives red values 128 and 127.
        int oldColor = Color.red(resultBitmap.getPixel(0, lateral / 2));
        int newColor = Color.red(resultBitmap.getPixel(0, lateral / 2 - 1));

        // A gray ramp rendered exactly steps by one level between neighbouring rows.
        return oldColor - newColor == 1;
    }

    /**
     * Argument checks throw IllegalArgumentException on the calling thread, before anything is
     * queued.
     */
    public void setCacheBitmap(Bitmap bitmap, EffectParam primary, EffectParam secondary, EffectParam tertiary, Callback<Void> callback,
            Object caller) {
        if (bitmap == null) {
            throw new IllegalArgumentException("setCacheBitmap, Bitmap cannot be null");
        }
        if (primary == null && secondary == null && tertiary == null) {
            throw new IllegalArgumentException("setCacheBitmap, EffectParam cannot be null");
        }

        // The task fills the cache only when both secondary and tertiary carry a develop setting
        // and no cache exists yet.
        CacheBitmapTask task = new CacheBitmapTask(bitmap, primary, secondary, tertiary, callback, caller);
        taskManager.pushTask(task);
    }

    /**
     * Add task to queue which will generate a CLBaseFilter fitting the specified effect parameter
     */
    public void queueEffectFilter(EffectParam primary, EffectParam secondary, EffectParam tertiary, Callback<CLBaseFilter> callback,
            Object caller) {
        // Only the case where all three params are null is rejected; any single one suffices here.
        if (primary == null && secondary == null && tertiary == null) {
            throw new IllegalArgumentException("EffectParam cannot be null");
        }

        EffectFilterTask task = new EffectFilterTask(primary, secondary, tertiary, callback, caller);
        taskManager.pushTask(task);
    }

    /**
     * In the smart-focus modes the task sets cacheBitmap as the view image, so setCacheBitmap is
     * queued first. The two tasks differ in class, so neither cancels the other, and the FIFO
     * queue keeps their order.
     */
    public void queueViewRender(GPUImageView previewView, Bitmap bitmap, EffectParam  primary, EffectParam secondary, EffectParam tertiary, Callback<Void> callback,
            Object caller) {
        if (previewView == null) {
            throw new IllegalArgumentException("GPUImageView cannot be null");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap cannot be null");
        }
        if (primary == null && secondary == null && tertiary == null) {
            throw new IllegalArgumentException("EffectParam cannot be null");
        }

        ViewRenderTask task = new ViewRenderTask(previewView, bitmap, primary, secondary, tertiary, callback, caller);
        taskManager.pushTask(task);
    }

    public void queueExport(GPUImageExporter exporter, Bitmap bitmap,  EffectParam primary, EffectParam secondary, EffectParam tertiary,
            Callback<Void> callback, Object caller) {
        if (exporter == null) {
            throw new IllegalArgumentException("GPUImageExporter cannot be null");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap cannot be null");
        }
        if (primary == null && secondary == null && tertiary == null) {
            throw new IllegalArgumentException("EffectParam cannot be null");
        }

        // This constructor accepts only primary, so secondary and tertiary are assigned before
        // pushTask; once queued, the worker may run the task at any moment.
        ExportRenderTask task = new ExportRenderTask(exporter, bitmap, primary, callback, caller);
        task.secondary = secondary;
        task.tertiary = tertiary;
        taskManager.pushTask(task);
    }

    /**
     * This path puts primary into all three slots of the task, so the smart-focus branches apply
     * when primary's own mode is FOREGROUND or BACKGROUND.
     */
    public void queuePanZoomRender(GPUImageView previewView, Bitmap bitmap, EffectParam primary, Matrix matrix, Callback<Void> callback,
            Object caller, boolean keepZoom) {
        if (previewView == null) {
            throw new IllegalArgumentException("GPUImageView cannot be null");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap cannot be null");
        }
        if (primary == null) {
            throw new IllegalArgumentException("EffectParam cannot be null");
        }

        // keepZoom is passed to buildEffectFilter and also makes the resulting pan-zoom filter
        // call keepZoom().
        ViewRenderTask task = new ViewRenderTask(previewView, bitmap, primary, matrix, callback, caller, keepZoom);
        taskManager.pushTask(task);
    }

    /**
     * No EffectParam is needed; the ratios, line range, sample count and strength configure the
     * shared curve filter when the task runs.
     */
    public void queuePanZoomFilter(GPUImageView previewView, Bitmap bitmap, int strength, float lightRatio, float middleRatio, float darkRatio,
            int lineRange, int sampleCount, Callback<Void> callback) {
        if (previewView == null) {
            throw new IllegalArgumentException("GPUImageView cannot be null");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap cannot be null");
        }

        PanZoomFilterTask task = new PanZoomFilterTask(previewView, strength, lightRatio, middleRatio, darkRatio, lineRange, sampleCount,
                bitmap, callback);
        taskManager.pushTask(task);
    }

    /**
     * Unlike queueViewRender, a transform matrix is required here.
     */
    public void queueMatrixRender(GPUImageView previewView, Bitmap bitmap, EffectParam primary, EffectParam secondary,
            EffectParam tertiary, Matrix matrix, Callback<Void> callback, Object caller, boolean keepZoom) {
        if (previewView == null) {
            throw new IllegalArgumentException("GPUImageView cannot be null");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap cannot be null");
        }
        if (primary == null && secondary == null && tertiary == null) {
            throw new IllegalArgumentException("EffectParam cannot be null");
        }
        if (matrix == null) {
            throw new IllegalArgumentException("Transform matrix cannot be null");
        }

        // keepZoom lands in keepZoomMatrix, so buildEffectFilter receives false while the pan-zoom
        // filter still gets keepZoom().
        ViewRenderTask task = new ViewRenderTask(previewView, bitmap, primary, secondary, tertiary, matrix, callback, caller, keepZoom);
        taskManager.pushTask(task);
    }

    public void queueExportBitmap(int width, int height,  EffectParam primary, EffectParam secondary, EffectParam tertiary, GPUImageExporter exporter,
            Callback<Bitmap> callback) {
        // No argument checks here; width and height go to the export builder, and the callback
        // gets whatever the exporter fetches.
        ExportTask task = new ExportTask(width, height, primary ,secondary, tertiary, exporter, callback);
        taskManager.pushTask(task);
    }

    public void queuePanZoomCapture(GPUImageView previewView, Callback<Bitmap> callback) {
        // The callback always receives a bitmap: a 1 x 1 placeholder when the view has no pan-zoom
        // filter or the capture fails.
        PanZoomCaptureTask task = new PanZoomCaptureTask(previewView, callback);
        taskManager.pushTask(task);
    }

    public void queueEffectBitmap(Bitmap bitmap, EffectParam primary, EffectParam secondary, EffectParam tertiary, Callback<Bitmap> callback,
            Object caller) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap cannot be null");
        }
        if (primary == null && secondary == null && tertiary == null) {
            throw new IllegalArgumentException("EffectParam cannot be null");
        }

        // Filters are built by exportEngine and applied offscreen; the callback gets null after an
        // out-of-memory failure.
        EffectBitmapTask task = new EffectBitmapTask(bitmap, primary, secondary, tertiary, callback, caller);
        taskManager.pushTask(task);
    }

    public void renderBitmap(Bitmap bitmap, EffectParam primary, EffectParam secondary, EffectParam tertiary, Callback<Bitmap> callback,
            Object caller) {
        // Same as queueEffectBitmap: it queues and returns at once instead of rendering before it
        // returns.
        queueEffectBitmap(bitmap, primary, secondary, tertiary, callback, caller);
    }

    public void resume() {
        // Acts on renderFilter directly from the calling thread.
        resumeFilter();
    }

    public void queuePanZoomBitmap(int strength, float lightRatio, float midRatio, float darkRatio, int lineRange, int sampleCount,
            Bitmap bitmap, Callback<Bitmap> callback) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap cannot be null");
        }

        // The task reads renderFilter without a null check, so a PanZoomFilterTask must have run
        // first with no release() in between; queueing queuePanZoomFilter earlier is enough, given
        // the FIFO queue.
        PanZoomRenderTask task = new PanZoomRenderTask(strength, lightRatio, midRatio, darkRatio, lineRange, sampleCount, bitmap, callback);
        taskManager.pushTask(task);
    }

    /**
     * Get used filter right now
     */
    public GPUImagePanZoomFilter getPreviewFilter() {
        // Reads the current preview builder, so after resetEngines() this is the new builder's
        // filter.
        return previewEngine.getPanZoomFilter();
    }

    /**
     * onResult runs on the worker thread after produce(). onError runs on the thread calling
     * pushTask when a queued task is replaced. caller is the object given at queue time, or null
     * for tasks built without one.
     */
    public static interface Callback<T> {
        public void onResult(Object caller, T data);

        public void onError(Object caller, String error);
    }

    /**
     * Every field except auxX, auxY and extraFunc is final, but developSetting is shared:
     * ViewRenderTask writes image-size hints into it and calls onRendered() on it.
     */
    public static class EffectParam {
        public final DevelopSetting developSetting;
        /**
         * Checked by the constructor; both 0 and 1 are accepted.
         */
        public final double strength; // [0.0, 1.0]
        public final Rotation rotation;
        public final boolean horizontalFlip;
        public final boolean verticalFlip;
        public int auxX;
        public int auxY;
        public ExtraFunc extraFunc = ExtraFunc.None;

        public static enum ExtraFunc {
            None, AutoToneCapture, AutoToneEdit, Mask
        }

        /**
         * developSetting may be null here; the tasks test it before reading mEffectMode.
         */
        public EffectParam(DevelopSetting developSetting, double strength, Rotation rotation, boolean horizontalFlip, boolean verticalFlip,
                ExtraFunc extraFunc) {
            if (strength < 0 || strength > 1) {
                throw new IllegalArgumentException("Strength should be [0, 1]");
            }
            if (rotation == null) {
                throw new IllegalArgumentException("Rotation cannot be null");
            }

            this.developSetting = developSetting;
            this.strength = strength;
            this.rotation = rotation;
            this.horizontalFlip = horizontalFlip;
            this.verticalFlip = verticalFlip;
            this.extraFunc = extraFunc;
        }


        public boolean isValid() {
            return developSetting.isValid();
        }
    }

    /**
     * One worker thread drains the queue in FIFO order, so produce() calls never overlap and all
     * GL work below runs on that thread.
     */
    private class TaskManager {

        private BlockingQueue<Task<? extends Object>> queue;

        private Thread worker;

        private boolean stopped;

        private TaskManager() {
            stopped = false;
            queue = new LinkedBlockingQueue<Task<? extends Object>>();
            worker = new Thread(new Runnable() {
                public void run() {
                    // The loop ends when stop() sets stopped and the interrupt wakes take().
                    while (!stopped) {
                        final Task<? extends Object> task;
                        try {
                            task = queue.take();
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Runs outside the pushTask lock, so new tasks can be queued or replaced
                        // while one renders; the running task is already out of the queue and
                        // cannot be cancelled.
                        task.run2();
                    }
                }
            });
            worker.setName("[GLViewEngine.TaskMgr]");
            worker.start();
        }

        private void stop() {
            stopped = true;
            worker.interrupt();
        }

        /**
         * Tasks are matched by exact runtime class: a second queueViewRender, queuePanZoomRender
         * or queueMatrixRender while one waits makes the waiting ViewRenderTask get onError, and
         * only the newest runs. synchronized keeps two callers from interleaving their
         * remove-and-offer passes.
         */
        private synchronized void pushTask(Task<? extends Object> newTask) {
            for (Task<? extends Object> task : queue) {
                if (task.getClass() == newTask.getClass()) {
                    queue.remove(task);
                    // The replaced task's onError fires on the pushing thread, while the lock is
                    // held.
                    task.cancel("Cancelled by GLViewEngine pushTask");
                }
            }
            // The queue is unbounded, so offer always succeeds.
            queue.offer(newTask);
        }

    }

    /**
     * callback may be null; then both the result and any cancellation are dropped without notice.
     */
    private abstract class Task<T> {
        protected final Callback<T> callback;
        protected final Object caller;

        private Task(Callback<T> callback, Object caller) {
            super();
            this.callback = callback;
            this.caller = caller;
        }

        /**
         * Void tasks hand null to onResult, which then serves only as a completion signal.
         */
        private void run2() {
            T value = produce();
            if (callback != null) {
                callback.onResult(caller, value);
            }
        }

        /**
         * Called only from pushTask, for tasks still waiting in the queue.
         */
        private void cancel(String msg) {
            if (callback != null) {
                callback.onError(caller, msg);
            }
        }

        protected abstract T produce();
    }

    /**
     * bitmap is fixed at construction, while the params stay assignable so queueExport can set
     * secondary and tertiary after construction.
     */
    private abstract class EffectTask<T> extends Task<T> {
        protected final Bitmap bitmap;
        protected EffectParam primary;
        protected EffectParam secondary;
        protected EffectParam tertiary;

        private EffectTask(Bitmap bitmap, EffectParam primary, EffectParam secondary, EffectParam tertiary, Callback<T> callback,
                Object caller) {
            super(callback, caller);
            this.bitmap = bitmap;
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
        }
    }

    private class EffectFilterTask extends EffectTask<CLBaseFilter> {
        private EffectFilterTask(EffectParam primary, EffectParam secondary, EffectParam tertiary, Callback<CLBaseFilter> callback,
                Object caller) {
            // No bitmap is needed, since only a filter is returned.
            super(null, primary, secondary, tertiary, callback, caller);
        }

        @Override
        protected CLBaseFilter produce() {
            CLBaseFilter builderFilter = null;
            // A FOREGROUND secondary or a BACKGROUND tertiary selects smart focus; both builder
            // calls get null sizes, and the background filter is the one returned.
            if(secondary != null && secondary.developSetting != null && secondary.developSetting.mEffectMode == DevelopSetting.EffectMode.FOREGROUND){
                builderFilter = exportEngine.getSmartFocusBackgroundFilter(secondary,tertiary, true, true,
                        null, null);
                 exportEngine.getSmartFocusForegroundFilter(secondary,tertiary, true, true,
                        null, null);
            } else if(tertiary !=  null && tertiary.developSetting != null && tertiary.developSetting.mEffectMode == DevelopSetting.EffectMode.BACKGROUND){
                builderFilter = exportEngine.getSmartFocusBackgroundFilter(secondary,tertiary, true, true,
                        null, null);
                 exportEngine.getSmartFocusForegroundFilter(secondary,tertiary, true, true,
                        null, null);
            }
            else {
                builderFilter = exportEngine.getEffectFilter(primary);
            }

            // Checked last, so an AutoToneCapture primary replaces whichever filter was chosen
            // above.
            if(primary.extraFunc == EffectParam.ExtraFunc.AutoToneCapture){
                builderFilter = exportEngine.getAutoToneFilter(primary);
            }

            return builderFilter;
        }

    }

    private class EffectBitmapTask extends EffectTask<Bitmap> {
        private EffectBitmapTask(Bitmap bitmap, EffectParam primary, EffectParam secondary, EffectParam tertiary, Callback<Bitmap> callback,
                Object caller) {
            super(bitmap, primary, secondary, tertiary, callback, caller);
        }

        @Override
        protected Bitmap produce() {
            CLBaseFilter foregroundFilter;
            CLBaseFilter backgroundFilter;
            // The source bitmap's size is passed to the builder so both smart-focus filters match
            // the image being filtered.
            if(secondary != null && secondary.developSetting != null && secondary.developSetting.mEffectMode == DevelopSetting.EffectMode.FOREGROUND){
                backgroundFilter = exportEngine.getSmartFocusBackgroundFilter(secondary, tertiary, true, true,
                        bitmap.getWidth(), bitmap.getHeight());
                foregroundFilter = exportEngine.getSmartFocusForegroundFilter(secondary, tertiary, true, true,
                        bitmap.getWidth(), bitmap.getHeight());
            } else if(tertiary != null && tertiary.developSetting != null && tertiary.developSetting.mEffectMode == DevelopSetting.EffectMode.BACKGROUND){
                backgroundFilter = exportEngine.getSmartFocusBackgroundFilter(secondary, tertiary, true, true,
                        bitmap.getWidth(), bitmap.getHeight());
                foregroundFilter = exportEngine.getSmartFocusForegroundFilter(secondary, tertiary, true, true,
                        bitmap.getWidth(), bitmap.getHeight());
            } else {
                backgroundFilter = exportEngine.getEffectFilter(primary);
                foregroundFilter = null;
            }

            Bitmap result;
            try {
                if (foregroundFilter != null) {
                    // Smart focus: foreground pass first, then background pass
                    result = GPUImage.applyFilter(GPUImage.applyFilter(bitmap, foregroundFilter), backgroundFilter);
                } else {
                    // Outside smart focus, AutoToneCapture replaces the primary effect filter.
                    CLBaseFilter filter = primary.extraFunc == EffectParam.ExtraFunc.AutoToneCapture
                            ? exportEngine.getAutoToneFilter(primary) : backgroundFilter;
                    result = GPUImage.applyFilter(bitmap, filter);
                }
            } catch (OutOfMemoryError e) {
                // A Toast must be shown from a thread with a Looper, so the message is posted to
                // the main thread; the worker continues and the callback gets null.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(Globals.getInstance(), R.string.CAF_Message_Info_Out_Of_Memory, Toast.LENGTH_LONG).show();
                    }
                });
                result = null;
            }
            return result;
        }
    }

    private class CacheBitmapTask extends EffectTask<Void> {
        private CacheBitmapTask(Bitmap bitmap, EffectParam primary, EffectParam secondary, EffectParam tertiary, Callback<Void> callback,
                                Object caller) {
            super(bitmap, primary, secondary, tertiary, callback, caller);
        }

        @Override
        protected Void produce() {
            // Both params and both settings are required; with either missing the task returns
            // without touching the cache.
            if (tertiary != null && secondary != null && tertiary.developSetting != null && secondary.developSetting != null) {
                // A FOREGROUND secondary caches the source run through the background filter;
                // ViewRenderTask later shows it as the view image under the foreground filter.
                if(secondary.developSetting.mEffectMode == DevelopSetting.EffectMode.FOREGROUND){
                    // An existing cache is kept even if the source or params differ, until
                    // release() clears it.
                    if(cacheBitmap == null){
                        CLBaseFilter backgroundFilter = previewEngine.getSmartFocusBackgroundFilter(secondary,tertiary, false, true, null, null);
                        cacheBitmap = GPUImage.applyFilter(bitmap, backgroundFilter);
                    }
                } else if(tertiary.developSetting.mEffectMode== DevelopSetting.EffectMode.BACKGROUND){
                    if(cacheBitmap == null){
                        CLBaseFilter foregroundFilter = previewEngine.getSmartFocusForegroundFilter(secondary,tertiary, false, true, null, null);
                        cacheBitmap = GPUImage.applyFilter(bitmap, foregroundFilter);
                    }
                }
            }
            return null;
        }
    }

    private class ViewRenderTask extends EffectTask<Void> {
        private GPUImageView previewView;
        private final Matrix matrix;
        private boolean keepZoom;
        /**
         * Set only by the nine-argument constructor used by queueMatrixRender; keepZoom is set
         * only by the pan-zoom constructor.
         */
        private boolean keepZoomMatrix;

        private ViewRenderTask(GPUImageView previewView, Bitmap bitmap, EffectParam  primary,
                Matrix matrix, Callback<Void> callback, Object caller, boolean keepZoom) {
            // primary fills all three slots, so the smart-focus tests below read primary's own
            // effect mode.
            super(bitmap, primary, primary, primary, callback, caller);
            this.previewView = previewView;
            // The matrix is copied, so changes the caller makes after queueing do not reach this
            // task.
            this.matrix = new Matrix(matrix);
            this.keepZoom = keepZoom;
        }

        private ViewRenderTask(GPUImageView previewView, Bitmap bitmap, EffectParam primary, EffectParam secondary, EffectParam tertiary,
                Callback<Void> callback, Object caller) {
            super(bitmap, primary, secondary, tertiary, callback, caller);
            this.previewView = previewView;
            // Without a matrix, the pan-zoom wrapping below is skipped in every branch.
            this.matrix = null;
        }

        private ViewRenderTask(GPUImageView previewView, Bitmap bitmap, EffectParam primary, EffectParam secondary, EffectParam tertiary,
                Matrix matrix, Callback<Void> callback, Object caller, boolean keepZoom) {
            super(bitmap, primary, secondary, tertiary, callback, caller);
            this.previewView = previewView;
            this.matrix = new Matrix(matrix);
            this.keepZoomMatrix = keepZoom;
        }


        @Override
        protected Void produce() {
            // Kept for an identity check: the builder may return the instance the view already
            // holds.
            CLBaseFilter oldfilter = previewView.getFilter();
            // Writes the size into the caller's DevelopSetting before any filter is built.
            primary.developSetting.mImageWidthHint = bitmap.getWidth();
            primary.developSetting.mImageHeightHint = bitmap.getHeight();
            CLBaseFilter filter = null;

            if(secondary != null && secondary.developSetting != null && secondary.developSetting.mEffectMode == DevelopSetting.EffectMode.FOREGROUND){
               // firstRender is true only for the first render after construction or release().
               filter= previewEngine.getSmartFocusForegroundFilter(secondary, tertiary, false, firstRender, null, null);
               if(matrix != null) {

                   // The pan-zoom filter takes a fit bitmap from the global smart-focus helper in
                   // every branch that has a matrix.
                   Bitmap  fitBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap();
                   filter = previewEngine.buildPanZoomFilter(filter, secondary, bitmap.getWidth(), bitmap.getHeight(), matrix,fitBitmap);
               }
            }
            else if(tertiary !=  null && tertiary.developSetting != null && tertiary.developSetting.mEffectMode == DevelopSetting.EffectMode.BACKGROUND){
                filter = previewEngine.getSmartFocusBackgroundFilter(secondary,tertiary, false, firstRender, null, null);
                if(matrix != null) {
                    Bitmap fitBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap();
                    filter = previewEngine.buildPanZoomFilter(filter, tertiary, bitmap.getWidth(), bitmap.getHeight(), matrix,fitBitmap);
                }
            } else {
                // keepZoom is false unless the task came from queuePanZoomRender.
                filter = previewEngine.buildEffectFilter(primary, keepZoom);
                // AutoToneCapture replaces the effect filter before any pan-zoom wrapping, so the
                // wrapper is built around the auto-tone filter.
                if(primary.extraFunc == EffectParam.ExtraFunc.AutoToneCapture){
                     filter = previewEngine.getAutoToneFilter(primary);
                }
                if (matrix != null) {
                    Bitmap fitBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap();
                    filter = previewEngine.buildPanZoomFilter(filter, primary, bitmap.getWidth(), bitmap.getHeight(), matrix,fitBitmap);
                    // The cast assumes buildPanZoomFilter returns a GPUImagePanZoomFilter; either
                    // flag triggers keepZoom().
                    if (keepZoom || keepZoomMatrix) {
                        ((GPUImagePanZoomFilter) filter).keepZoom();
                    }
                }
            }

            // A new filter instance is attached; the same instance only needs a redraw, since its
            // parameters were updated in place.
            if (oldfilter != filter) {
                if (secondary != null && secondary.developSetting!= null && secondary.developSetting.mEffectMode == DevelopSetting.EffectMode.FOREGROUND || tertiary !=null && tertiary.developSetting != null && tertiary.developSetting.mEffectMode == DevelopSetting.EffectMode.BACKGROUND) {
                    // In smart focus the view image becomes cacheBitmap before the filter is
                    // attached, so the task relies on CacheBitmapTask having run.
                    previewView.setImage(cacheBitmap);
                    previewView.setFilter(filter);
                }
                else {
                    previewView.setFilter(filter);
                }
            }
            else {
                previewView.requestRender();
            }

            // This flag is shared, so clearing it here also changes the value later smart-focus
            // builds receive from other task types.
            firstRender = false;
            // onRendered is reached on every path, after the view has a filter or a redraw
            // request.
            primary.developSetting.onRendered();
            return null;
        }
    }

    private class ExportRenderTask extends EffectTask<Void> {
        GPUImageExporter exporter;

        private ExportRenderTask(GPUImageExporter exporter, Bitmap bitmap, EffectParam primary, Callback<Void> callback, Object caller) {
            // secondary and tertiary start as null; queueExport assigns them before queueing.
            super(bitmap, primary, null, null, callback, caller);
            this.exporter = exporter;
        }

        @Override
        protected Void produce() {
            CLBaseFilter oldfilter = exporter.getFilter();

            CLBaseFilter filter =null;
            if(secondary != null && secondary.developSetting != null && secondary.developSetting.mEffectMode== DevelopSetting.EffectMode.FOREGROUND){
               // Export previews use the foreground filter for a FOREGROUND secondary and the
               // background filter for a BACKGROUND tertiary, one filter per task.
               filter = exportEngine.getSmartFocusForegroundFilter(secondary, tertiary, false, firstRender, null, null);
            }
            else if(tertiary !=  null && tertiary.developSetting != null && tertiary.developSetting.mEffectMode == DevelopSetting.EffectMode.BACKGROUND){
                filter = exportEngine.getSmartFocusBackgroundFilter(secondary,tertiary, false, firstRender, null, null);
            }
            else{
                filter = exportEngine.getEffectFilter(primary);
                if(primary.extraFunc == EffectParam.ExtraFunc.AutoToneCapture){
                    filter = exportEngine.getAutoToneFilter(primary);
                }
            }

            // Either branch sets the new filter and calls update(); an unchanged instance gets
            // only update().
            if (oldfilter != filter) {
                if (secondary != null && secondary.developSetting !=null && secondary.developSetting.mEffectMode== DevelopSetting.EffectMode.FOREGROUND || tertiary != null && tertiary.developSetting != null && tertiary.developSetting.mEffectMode == DevelopSetting.EffectMode.BACKGROUND) {
                    exporter.setFilter(filter);
                    exporter.update();
                }
                else {
                    exporter.setFilter(filter);
                    exporter.update();
                }
            }
            else
                exporter.update();
            firstRender = false;
            return null;
        }
    }

    /**
     * Produces one exported bitmap at the given size, built by exportEngine and fetched from the
     * exporter.
     */
    private class ExportTask extends Task<Bitmap> {
        GPUImageExporter exporter;
        EffectParam primary;
        EffectParam secondary ;
        EffectParam tertiary;
        int width;
        int height;

        private ExportTask(int width, int height,EffectParam primary, EffectParam secondary, EffectParam tertiary,
                GPUImageExporter exporter, Callback<Bitmap> callback) {
            super(callback, null);
            this.exporter = exporter;
            // The params are stored rotated: the primary field holds the caller's secondary,
            // secondary holds the tertiary and tertiary holds the primary. produce() tests
            // FOREGROUND on the first and BACKGROUND on the second, and builds the plain effect
            // from the third.
            this.primary = secondary;
            this.secondary = tertiary;
            this.tertiary = primary;
            this.width = width;
            this.height = height;
        }

        @Override
        protected Bitmap produce() {
            CLBaseFilter oldfilter = exporter.getFilter();

            CLBaseFilter filter = null;
            CLBaseFilter foregroundFilter = null;

            // In both smart-focus cases the background and foreground filters are built at the
            // export size.
            if(primary != null && primary.developSetting != null && primary.developSetting.mEffectMode== DevelopSetting.EffectMode.FOREGROUND){
                filter = exportEngine.getSmartFocusBackgroundFilter(primary, secondary, true, true, width, height);
                foregroundFilter = exportEngine.getSmartFocusForegroundFilter(primary, secondary, true, true, width, height);
            }
            else if(secondary !=  null && secondary.developSetting != null && secondary.developSetting.mEffectMode == DevelopSetting.EffectMode.BACKGROUND){
                filter = exportEngine.getSmartFocusBackgroundFilter(primary,secondary, true, true, width, height);
                foregroundFilter = exportEngine.getSmartFocusForegroundFilter(primary,secondary, true, true, width, height);
            } else {
                filter = exportEngine.buildEffectFilter(tertiary, true);
            }
            // Only the foreground filter is set when it differs from the exporter's current one;
            // otherwise the other branch sets filter, which is the background filter in smart
            // focus and the effect or auto-tone filter otherwise.
            if (foregroundFilter != null && oldfilter != foregroundFilter) {
                exporter.setFilter(foregroundFilter);
            } else {
                if(tertiary.extraFunc == EffectParam.ExtraFunc.AutoToneCapture){
                    filter= exportEngine.getAutoToneFilter(tertiary);
                }
                exporter.setFilter(filter);
            }

            // fetchBitmap renders with whichever filter was just set.
            return exporter.fetchBitmap();
        }
    }

    private class PanZoomCaptureTask extends Task<Bitmap> {
        private final GPUImageView previewView;

        private PanZoomCaptureTask(GPUImageView previewView, Callback<Bitmap> callback) {
            super(callback, null);
            this.previewView = previewView;
        }

        @Override
        protected Bitmap produce() {

            // The capture is stored in lastBitmap before the placeholder substitution, so
            // lastBitmap stays null on failure.
            lastBitmap = captureFromView();

            return lastBitmap != null ? lastBitmap : BitmapUtils2.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        private Bitmap captureFromView() {
            Bitmap result = null;

            // Returns null when the view's filter is not a pan-zoom filter, which includes a null
            // filter.
            if (!(previewView.getFilter() instanceof GPUImagePanZoomFilter)) {
                return result;
            }

            final GPUImagePanZoomFilter panZoomFilter = (GPUImagePanZoomFilter) previewView.getFilter();
            final ValueFuture<Bitmap> bitmapFuture = new ValueFuture<Bitmap>();
            // A render is requested below, so the listener runs on the next frame.
            previewView.setDrawListener(new GPUImageRenderer.DrawListener() {
                @Override
                public void onBeforeDraw() {
                }

                @Override
                public void onAfterDraw() {
                    Bitmap bmp = null;
                    // The listener removes itself first, so only the next frame is captured.
                    previewView.getRender().setDrawListener(null);
                    try {
                        bmp = panZoomFilter.captureBitmap();
                        bitmapFuture.set(bmp);
                    } catch (OutOfMemoryError e) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(Globals.getInstance(), R.string.CAF_Message_Info_Out_Of_Memory, Toast.LENGTH_LONG).show();
                            }
                        });
                    }finally {
                        bitmapFuture.set(bmp);
                    }

                    return;
                }
            });

            // Triggers the frame whose onAfterDraw fills the future that the worker reads next.
            previewView.requestRender();

            try {
                // Any throwable from get() leaves result null, which produce() turns into the
                // placeholder.
                result = bitmapFuture.get();
            } catch (Throwable e) {
            }

            return result;
        }
    }

    /**
     * Renders the curve-mapped bitmap offscreen with the shared renderFilter, using the same
     * parameter formulas as PanZoomFilterTask.
     */
    private class PanZoomRenderTask extends EffectTask<Bitmap> {
        private final int strength;
        private final float lightRatio;
        private final float middleRatio;
        private final float darkRatio;
        private final int sampleCount;
        private final int lineRange;

        private PanZoomRenderTask(int strength, float lightRatio, float midRatio, float darkRatio, int lineRange, int sampleCount,
                Bitmap bitmap, Callback<Bitmap> callback) {
            super(bitmap, null, null, null, callback, null);
            this.strength = strength;
            this.lightRatio = lightRatio;
            this.middleRatio = midRatio;
            this.darkRatio = darkRatio;
            this.sampleCount = sampleCount;
            this.lineRange = lineRange;
        }

        @Override
        protected Bitmap produce() {

            // Output height is sampleCount plus a truncated extension of sampleCount * 0.1 *
            // strength / 100; sampleCount 200 and strength 50 give 200 + 10 = 210 rows.
            Bitmap panZoomFilterBitmap = BitmapUtils2.createBitmap(bitmap.getWidth(), sampleCount
                    + (int) (sampleCount * 0.1f * ((float) strength / (float) 100)), Bitmap.Config.ARGB_8888);

            // Each ratio is scaled to sampleCount and shifted by lineRange - sampleCount:
            // lineRange 256, sampleCount 200 and lightRatio 0.25 give 50 + 56 = 106, with max
            // input 56.
            renderFilter.setFirstValue(Math.round(lightRatio * sampleCount) + (lineRange - sampleCount));
            renderFilter.setSecondValue(Math.round(middleRatio * sampleCount) + (lineRange - sampleCount));
            renderFilter.setThirdValue(Math.round(darkRatio * sampleCount) + (lineRange - sampleCount));
            renderFilter.setMaxInput(lineRange - sampleCount);

            // The same extension as in the output height, truncated to int: 10 for sampleCount 200
            // and strength 50.
            renderFilter.setSampleCount((int) (sampleCount * 0.1f * ((float) strength / (float) 100)));
            renderFilter.setInputSpan(lineRange);

            // This changes the filter shared with the preview, so the view sees these values on
            // its next render.
            Bitmap mappedBitmap = GPUImage.applyFilter(bitmap, renderFilter);

            Canvas mcanvas = new Canvas(panZoomFilterBitmap);

            // Skip the rows above the output area, rounding up a fractional extension
            int diff = lineRange - (sampleCount + (int) (sampleCount * 0.1f * ((float) strength / (float) 100)));
            // A fractional extension adds one more skipped row: sampleCount 75 and strength 50
            // give about 3.75, so height 78 and, with lineRange 256, diff = 256 - 78 + 1 = 179.
            if (((sampleCount * 0.1f * ((float) strength / (float) 100)) % 1) > 0) {
                diff++;
            }

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // Rows from diff to the bottom of the mapped bitmap are stretched, with filtering,
            // onto the whole output.
            mcanvas.drawBitmap(mappedBitmap, new Rect(0, diff, mappedBitmap.getWidth(), mappedBitmap.getHeight()), new Rect(0, 0,
                    panZoomFilterBitmap.getWidth(), panZoomFilterBitmap.getHeight()), paint);
            // The mapped intermediate is freed once drawn; only the new canvas bitmap goes to the
            // callback.
            mappedBitmap.recycle();

            return panZoomFilterBitmap;
        }
    }

    /**
     * Sets up or updates the shared curve filter on a preview view and records strength for
     * getStrength().
     */
    private class PanZoomFilterTask extends EffectTask<Void> {
        private GPUImageView previewView;
        private final int strength;
        private final float lightRatio;
        private final float middleRatio;
        private final float darkRatio;
        private final int sampleCount;
        private final int lineRange;

        private PanZoomFilterTask(GPUImageView previewView, int strength, float lightRatio, float midRatio, float darkRatio, int lineRange,
                int sampleCount, Bitmap bitmap, Callback<Void> callback) {
            super(bitmap, null, null, null, callback, null);
            this.previewView = previewView;
            this.strength = strength;
            this.lightRatio = lightRatio;
            this.middleRatio = midRatio;
            this.darkRatio = darkRatio;
            this.sampleCount = sampleCount;
            this.lineRange = lineRange;
        }

        @Override
        protected Void produce() {
            // The outer strength field is written here, so getStrength() changes only when this
            // task runs.
            GLViewEngine.this.strength = strength;
            if (renderFilter == null) {
                // The first run may also trigger the GPU probe, on the worker thread.
                renderFilter = new CurveMapFilter(isToneCaptureSupported());
                // The filter is attached once; later runs change the same instance and only
                // request a redraw.
                previewView.setFilter(renderFilter);

                // Same formulas as PanZoomRenderTask: lineRange 256, sampleCount 200 and ratio 0.5
                // give 100 + 56 = 156.
                renderFilter.setFirstValue(Math.round(lightRatio * sampleCount) + (lineRange - sampleCount));
                renderFilter.setSecondValue(Math.round(middleRatio * sampleCount) + (lineRange - sampleCount));
                renderFilter.setThirdValue(Math.round(darkRatio * sampleCount) + (lineRange - sampleCount));
                renderFilter.setMaxInput(lineRange - sampleCount);

                renderFilter.setSampleCount((int) (sampleCount * 0.1f * ((float) strength / (float) 100)));
                renderFilter.setInputSpan(lineRange);
            } else {
                renderFilter.setFirstValue(Math.round(lightRatio * sampleCount) + (lineRange - sampleCount));
                renderFilter.setSecondValue(Math.round(middleRatio * sampleCount) + (lineRange - sampleCount));
                renderFilter.setThirdValue(Math.round(darkRatio * sampleCount) + (lineRange - sampleCount));
                renderFilter.setMaxInput(lineRange - sampleCount);

                renderFilter.setSampleCount((int) (sampleCount * 0.1f * ((float) strength / (float) 100)));
                renderFilter.setInputSpan(lineRange);

                // The view already holds this instance, so requesting a render is enough to show
                // the new values.
                previewView.requestRender();
            }

            firstRender = false;
            return null;
        }
    }
}
