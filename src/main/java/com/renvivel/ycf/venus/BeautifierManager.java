/*
 * Renders beautified versions of the current image on one background thread and reports each
 * finished render to registered listeners. The singleton registers with StatusManager, and every
 * image change queues a release step and then a load step, which reset native helper state and
 * drop the cached buffers. executeTask runs one of two renders. The direct task works at full size
 * on the shared base, stage and result buffers. The smoothing task loads its own source buffer,
 * scales the face geometry by that buffer's size relative to the base, and renders into per-task
 * buffers. Both tasks apply look data through VenusHelper, may copy their output into the task
 * info, and then, on the main thread, may set the view engine source before notifying listeners.
 * beautifyAsync wraps one hidden smoothing render in a future.
 */
package com.renvivel.ycf.venus;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.torletro.youcammakeup.jniproxy.EyebrowAnalyzer;
import com.torletro.youcammakeup.jniproxy.FaceEar;
import com.torletro.youcammakeup.jniproxy.FaceEye;
import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.FeatureBuffers;
import com.torletro.youcammakeup.jniproxy.ColorVector;
import com.torletro.youcammakeup.jniproxy.EyebrowSettings;
import com.torletro.youcammakeup.jniproxy.FeatureDozen;
import com.torletro.youcammakeup.jniproxy.FeatureDuo;
import com.torletro.youcammakeup.jniproxy.FeatureMask;
import com.torletro.youcammakeup.jniproxy.FeaturePosition;
import com.torletro.youcammakeup.jniproxy.FeatureQuad;
import com.torletro.youcammakeup.jniproxy.FeatureQuadLips;
import com.torletro.youcammakeup.jniproxy.FeatureScale;
import com.torletro.youcammakeup.jniproxy.FeatureSingle;
import com.torletro.youcammakeup.jniproxy.FeatureTexture;
import com.torletro.youcammakeup.jniproxy.FeatureTriple;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.database.image.ImageIdChecker;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageStateSource;
import com.renvivel.ycf.kernelctrl.status.SessionState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.venus.data.LookData;
import com.renvivel.ycf.venus.data.LookState;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ListenerRegistry;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Built once through SingletonHolder and registered with StatusManager in its constructor; image
 * changes reach it through onImageChanged.
 */
public class BeautifierManager implements StatusManager.ImageListener, StatusManager.MarkerListener
{
    /**
     * Native analyzer shared by every task. beautify, setOriginalEyebrows and reset are called on
     * it, always from the single executor thread.
     */
    private final EyebrowAnalyzer engine = EyebrowEngine.getInstance();
    /**
     * One thread runs every doInBackground step in submission order, so release, load and beautify
     * steps never overlap and the shared buffers are written by one background step at a time.
     * onPreExecute and onPostExecute still run on the main thread.
     */
    private final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory.fixed("BeautifierManager"));
    /**
     * Set in the background step of ImageLoadTask, -1 after a release. setViewEngineSource uses it
     * to pick the view engine target.
     */
    private long imageId = -1;
    /**
     * Listeners are keyed by class; dispatchTaskInfo reaches every registered TaskListener.
     */
    private final ListenerRegistry listeners = new ListenerRegistry();
    /**
     * Changed only by DirectBeautifierTask, in onPreExecute and finish, so it counts direct tasks
     * that are queued or running but not yet finished.
     */
    private int activeTaskCount;
    /**
     * Set by setImage and markDirty.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    /**
     * Full-size buffer of the current image, from ViewEngine. The first task after a release
     * creates it and later tasks reuse it until releaseBuffers clears it.
     */
    private ImageBuffer baseBuffer;
    /**
     * Fresh copy of the base for each direct task, handed to the engine as the modified buffer; it
     * holds the raw engine output.
     */
    private ImageBuffer stageBuffer;
    /**
     * Copy of the stage after beautify, with look data applied on top. It is the accessory output
     * of direct tasks.
     */
    private ImageBuffer resultBuffer;
    /**
     * True while a processTask call is running. finish pushes a result to the view engine only
     * when it is false.
     */
    private boolean processing;
    /**
     * Last pending index read from the face params after a direct beautify.
     */
    private int pendingIndex;

    public interface TaskListener extends ListenerRegistry.Listener
    {
        void onTaskResult(final BeautifierTaskInfo info);
    }

    /**
     * Called from finish on the main thread while the manager's monitor is held, so listener
     * callbacks run under that lock.
     */
    private void dispatchTaskInfo(final BeautifierTaskInfo info)
    {
        listeners.dispatch(TaskListener.class, new ListenerRegistry.Callback<TaskListener>()
        {
            @Override
            public void invoke(TaskListener listener)
            {
                listener.onTaskResult(info);
            }
        });
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * guarantees it is built once.
     */
    private static class SingletonHolder
    {
        private static final BeautifierManager instance = new BeautifierManager();
    }

    /**
     * Creating the singleton is what starts image change handling, because this registers both
     * listeners with StatusManager.
     */
    private BeautifierManager()
    {
        StatusManager.getInstance().addMarkerListener(this);
        StatusManager.getInstance().addImageListener(this);
    }

    public static BeautifierManager getInstance()
    {
        return SingletonHolder.instance;
    }

    /** Creates the manager (and its engine) at start, so that it listens from the first image on. */
    public static void initialize()
    {
        getInstance();
    }

    public void addListener(final TaskListener listener)
    {
        listeners.add(TaskListener.class, listener);
    }

    /**
     * beautifyAsync calls this from inside a dispatch to drop its one-shot listener once its
     * result arrives.
     */
    public void removeListener(final TaskListener listener)
    {
        listeners.remove(TaskListener.class, listener);
    }

    public void setImage(final long imageId)
    {
        // The release is queued before the load, so its background step runs first on the single
        // thread. Its buffer clearing also runs in that background step.
        releaseImage();
        // This load step runs after the queued release, so it sees the cleared buffers and stores
        // the new id.
        ImageLoadTask task = new ImageLoadTask(TaskType.SET_IMAGE);
        task.executeOnExecutor(taskExecutor, new Long[]{imageId});
        // Set at once on the caller's thread, before either queued step has run.
        dirty.set(true);
    }

    public AsyncTask<?, ?, ?> releaseImage()
    {
        // Passes -1 as the new id, so imageId reads -1 once this step runs. The started task is
        // returned so callers can track it.
        return new ImageLoadTask(TaskType.RELEASE_IMAGE).executeOnExecutor(taskExecutor, new Long[]{-1L});
    }

    @Override
    public void onImageChanged(long newImageId, Object source, UUID uuid)
    {
        // source and uuid are ignored, so any change, even to the same id, queues a full release
        // and reload.
        setImage(newImageId);
    }

    /**
     * The smoothing flag picks the task type. For example, beautifyAsync builds its info with
     * withSmoothing, so it gets a ScaledBeautifierTask. The look goes in as the single parameter
     * that processTask reads as params[0].
     */
    public void executeTask(final LookState look, final BeautifierTaskInfo taskInfo)
    {
        BeautifierTask task;
        if (!taskInfo.getSmoothing())
        {
            task = new DirectBeautifierTask(taskInfo);
        }
        else
        {
            task = new ScaledBeautifierTask(taskInfo);
        }
        task.executeOnExecutor(taskExecutor, look);
    }

    /**
     * Holds the task info shared by both render kinds. The look entries are pushed to VenusHelper
     * by applyResults.
     */
    private static abstract class BeautifierAsyncTask<RESULT> extends AsyncTask<LookState, Void, RESULT>
    {
        final BeautifierTaskInfo taskInfo;

        public BeautifierAsyncTask(final BeautifierTaskInfo taskInfo)
        {
            this.taskInfo = taskInfo;
        }

        /**
         * Handles each group (eyebrow, eye shadow, eyeliner, then lipstick with blush) in turn.
         * When a group is enabled it is applied to VenusHelper with the rect and features
         * currently in faceParams; otherwise it is cleared. The scaled task calls this after
         * setFace, so the helper gets the scaled coordinates.
         */
        final void applyResults(final ImageBuffer wrapper, LookState look, float scale)
        {
            // EYEBROW
            LookData.LookParams brow = look.looksData.getEyebrow();
            boolean eyebrowChanged = brow != null && brow.enabled;
            if (eyebrowChanged)
            {
                FaceRect rect = look.faceParams.getFaceRect();
                FaceFeatures features = look.faceParams.getFaceFeatures();
                VenusHelper.getInstance().applyEyebrow(brow, rect, features);
                look.looksData.setEyebrow(brow);
            }
            else
            {
                VenusHelper.getInstance().clearEyebrow();
            }

            // EYESHADOW
            LookData.LookParams sha = look.looksData.getEyeShadow();
            boolean shadowChanged = sha != null && sha.enabled;
            if (shadowChanged)
            {
                FaceRect rect = look.faceParams.getFaceRect();
                FaceFeatures features = look.faceParams.getFaceFeatures();
                VenusHelper.getInstance().applyEyeShadow(sha, rect, features);
                look.looksData.setEyeShadow(sha);
            }
            else
            {
                VenusHelper.getInstance().clearEyeShadow();
            }

            // EYELINER
            LookData.LookParams lin = look.looksData.getEyeLiner();
            boolean linerChanged = lin != null && lin.enabled;
            if (linerChanged)
            {
                FaceRect rect = look.faceParams.getFaceRect();
                FaceFeatures features = look.faceParams.getFaceFeatures();
                VenusHelper.getInstance().applyEyeLiner(lin, rect, features);
                look.looksData.setEyeLiner(lin);
            }
            else
            {
                VenusHelper.getInstance().clearEyeLiner();
            }

            // LIPSTICK
            LookData.LookParams lip = look.looksData.getLipstick();
            LookData.LookParams blush = look.looksData.getBlush();
            // Lipstick and blush go together: both must be present and at least one enabled. For
            // example, lipstick enabled with blush null makes both clear calls below run.
            boolean viewStateChanged = (lip != null) && (blush != null) && (lip.enabled || blush.enabled);
            if (viewStateChanged)
            {
                FaceRect rect = look.faceParams.getFaceRect();
                FaceFeatures features = look.faceParams.getFaceFeatures();
                VenusHelper.getInstance().applyLipstickAndBlush(lip, blush, rect, features);
                look.looksData.setLipstick(lip);
                look.looksData.setBlush(blush);
            }
            else
            {
                VenusHelper.getInstance().clearLipstick();
                VenusHelper.getInstance().clearBlush();
            }

            final List<BitmapCallback> callbacks = getCallbacks(look, scale);

            if (!callbacks.isEmpty())
            {
                final Bitmap input = Bitmaps.createBitmap((int) wrapper.getWidth(), (int) wrapper.getHeight(), Bitmap.Config.ARGB_8888);
                wrapper.copyToBitmap(input);

                for (final BitmapCallback callback : callbacks)
                {
                    callback.onBitmap(input);
                }

                synchronized (this)
                {
                    wrapper.clear();
                    wrapper.loadBitmap(input);
                }
                input.recycle();
            }
        }

        final List<BitmapCallback> getCallbacks(LookState look, float scale)
        {
            return new ArrayList<>();
        }
    }

    /**
     * Lets fillResultBuffer and setViewEngineSource read a task's two outputs without knowing
     * where they live. The task implementations read their fields at call time, not when the
     * wrapper is made.
     */
    interface ResultBuffers
    {
        ImageBuffer getVenusBuffer();
        ImageBuffer getAccessoryBuffer();
    }

    public void markDirty()
    {
        dirty.set(true);
    }

    /**
     * Clears and nulls all three shared buffers under the manager's monitor. The null checks make
     * repeated calls harmless, and the next direct or scaled task finds no base and renders a new
     * one.
     */
    public void releaseBuffers()
    {
        synchronized (BeautifierManager.this)
        {
            if (baseBuffer != null)
            {
                baseBuffer.clear();
                baseBuffer = null;
            }

            if (stageBuffer != null)
            {
                stageBuffer.clear();
                stageBuffer = null;
            }

            if (resultBuffer != null)
            {
                resultBuffer.clear();
                resultBuffer = null;
            }
        }
    }

    /**
     * Template for one render. On the executor, doInBackground calls runTask, which calls
     * processTask and then fillResultBuffer. Then onPostExecute calls finish on the main thread.
     */
    private abstract class BeautifierTask extends BeautifierAsyncTask<Object>
    {
        BeautifierTask(BeautifierTaskInfo taskInfo)
        {
            super(taskInfo);
        }

        /**
         * The Boolean return narrows the Object result type; onPostExecute casts it back.
         */
        @Override
        protected Boolean doInBackground(final LookState... params)
        {
            return runTask(params);
        }

        @Override
        protected void onPostExecute(final Object isEdited)
        {
            finish((Boolean) isEdited);
        }

        abstract boolean processTask(final LookState look);

        abstract ResultBuffers getResultBuffers();

        /**
         * Takes the image id from StatusManager, not the manager's own imageId, and asks
         * ViewEngine for that image at scale 1.0 with its develop setting. The result can be null,
         * which the log line records.
         */
        final ImageBuffer createSourceBuffer()
        {
            final long imageID = StatusManager.getInstance().getImageId();
            DevelopSetting developSetting = DevelopCenter.getInstance().getDevelopSetting(imageID, true);

            final ImageBuffer wrapper = ViewEngine.getInstance().getImageBuffer(imageID, 1.0, developSetting, null);
            Object beautyMode = StatusManager.getInstance().getBeautyMode();
            Log.d("BeautifierManager", "BeautifierManager BeautifierTask doInBackground imageID = " + imageID +
                    ", BeautyMode = " + (beautyMode == null ? "null" : beautyMode) +
                    ", buffer wrapper is null = " + (wrapper == null));
            return wrapper;
        }

        /**
         * fillResultBuffer runs even when processTask returned false, copying whatever buffers the
         * task holds at that point.
         */
        protected final Boolean runTask(final LookState... params)
        {
            boolean result = processTask(params[0]);
            fillResultBuffer(taskInfo, getResultBuffers());

            return result;
        }

        /**
         * Runs on the main thread. processing may already be true again if the next queued task
         * has started on the executor, and then the view engine source is left as it is.
         */
        protected void finish(final Boolean isEdit)
        {
            synchronized (BeautifierManager.this)
            {
                if (!processing && taskInfo.getHidden())
                {
                    setViewEngineSource(true, getResultBuffers());
                }

                // Ready state is set before dispatch so listeners read the final flag.
                taskInfo.setReady(isEdit);
                dispatchTaskInfo(taskInfo);
            }
        }
    }

    /**
     * Renders at full size. Its stage and result buffers stay on the manager after the task ends,
     * and its getResultBuffers reads them.
     */
    private class DirectBeautifierTask extends BeautifierTask
    {
        DirectBeautifierTask(BeautifierTaskInfo taskInfo)
        {
            super(taskInfo);
        }

        @Override
        final ResultBuffers getResultBuffers()
        {
            // Venus output is the stage buffer (engine output only); accessory output is the
            // result buffer (engine output plus look data).
            return new ResultBuffers()
            {
                @Override
                public ImageBuffer getVenusBuffer()
                {
                    return stageBuffer;
                }

                @Override
                public ImageBuffer getAccessoryBuffer()
                {
                    return resultBuffer;
                }
            };
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the thread that calls executeOnExecutor, before the task is queued.
            BeautifierManager.this.activeTaskCount++;
        }

        @Override
        protected void finish(final Boolean isEdit)
        {
            // Decremented before super.finish so listeners see a count that no longer includes
            // this task.
            BeautifierManager.this.activeTaskCount--;
            super.finish(isEdit);
        }

        @Override
        boolean processTask(final LookState look)
        {
            boolean result = true;

            synchronized (BeautifierManager.this)
            {
                processing = true;
            }

            // If the first render fails, result is set to false and the break skips all work, and
            // the stage and result buffers stay as they were.
            task:
            {
                // The base is built only when missing, which is the first direct or scaled task
                // after a release.
                if (baseBuffer == null)
                {
                    ImageBuffer wrapper = createSourceBuffer();

                    synchronized (BeautifierManager.this)
                    {
                        if (wrapper == null)
                        {
                            result = false;
                            break task;
                        }
                        baseBuffer = wrapper;
                    }
                }

                // Each run starts the stage from an unedited copy of the base. The old stage is
                // cleared first so its native memory is dropped before the new copy is made.
                synchronized (BeautifierManager.this)
                {
                    if (stageBuffer != null)
                    {
                        stageBuffer.clear();
                    }
                    stageBuffer = new ImageBuffer();
                    stageBuffer.copyFrom(baseBuffer);
                }

                FeatureBuffers original = baseBuffer.getNativeBuffer();
                FeatureBuffers modified = stageBuffer.getNativeBuffer();

                // Captured before beautify so the features that beautify leaves in faceParams can
                // be compared against it afterwards.
                FaceFeatures prev = look.faceParams.getFaceFeatures();
                // The face params also serve as the eyebrow settings. The original eyebrows are
                // set on the engine before beautify reads them.
                applyEyebrowSettings(original, look.faceParams);
                boolean usingLook = look.faceParams.isUsingLook();
                boolean beautified;
                // The direct path holds VenusHelper's wigOffsetTableLock for the whole beautify
                // call; the scaled path calls beautify without it.
                synchronized (VenusHelper.getInstance().wigOffsetTableLock)
                {
                    beautified = engine.beautify(original, modified, look.faceParams);
                }

                FaceFeatures next = look.faceParams.getFaceFeatures();

                if (look.faceParams.hasPendingIndex())
                {
                    pendingIndex = look.faceParams.getPendingIndex();
                }

                // The mask reaches VenusHelper only when it is enabled and present. Scale and
                // texture are added only when a look is in use, and commit runs after all the
                // sets.
                if (look.faceParams.isMaskEnabled() && look.faceParams.getMask() != null)
                {
                    final VenusHelper venus = VenusHelper.getInstance();

                    FeatureMask mask = new FeatureMask();
                    look.faceParams.readMask(mask);

                    venus.setMask(mask);

                    if (usingLook)
                    {
                        FeatureScale scale = new FeatureScale();
                        look.faceParams.readScale(scale);
                        venus.setScale(scale);

                        FeatureTexture texture = new FeatureTexture();
                        look.faceParams.readTexture(texture);
                        venus.setTexture(texture);
                    }

                    venus.commit();
                }

                // Only the native handle taken from the stage is released; the stage buffer itself
                // stays cached.
                modified.release();

                // The result is a separate copy, so the look data applied next changes it but
                // leaves the stage as pure engine output.
                synchronized (BeautifierManager.this)
                {
                    if (resultBuffer != null)
                        resultBuffer.clear();
                    resultBuffer = new ImageBuffer();
                    resultBuffer.copyFrom(stageBuffer);
                }

                // Scale 1 because the direct path works at base size.
                applyResults(resultBuffer, look, 1);

                // the status only gets the new features when they differ from the old ones
                if (prev.isEqual(next))
                {
                    result = false;
                }

                // result starts true, so the status is updated exactly when the features changed.
                // It is then overwritten with the engine's return. For example, changed features
                // with beautify returning false update the status, but the task still reports
                // false.
                if (result)
                {
                    StatusManager.getInstance().setFaceFeatures(next, false);
                }

                result = beautified;
            }

            // Reached both after the early break and after a full run.
            synchronized (BeautifierManager.this)
            {
                processing = false;
            }

            return result;
        }

        /**
         * Acts only when the task allows no face and the image state has face info. Both original
         * eyebrows are checked non-null before they are handed to the engine.
         */
        private void applyEyebrowSettings(FeatureBuffers buffers, EyebrowSettings settings)
        {
            final long editId = StatusManager.getInstance().getImageId();
            final ImageStateSource imageState = StatusManager.getInstance().getImageState(editId);

            if (taskInfo.getAllowNoFace() && imageState.getFaceInfo() != null)
            {
                ObjectUtils.requireNonNullWithMessage(imageState.getFaceInfo().getLeftOriginalEyebrow(), "left orignal eyebrow is null");
                ObjectUtils.requireNonNullWithMessage(imageState.getFaceInfo().getRightOriginalEyebrow(), "right orignal eyebrow is null");

                BeautifierManager.this.engine.setOriginalEyebrows(buffers, settings,
                        imageState.getFaceInfo().getLeftOriginalEyebrow(), imageState.getFaceInfo().getRightOriginalEyebrow());
            }
        }
    }

    /**
     * Builds a hidden, fast-mode, smoothing render, so it runs a ScaledBeautifierTask and
     * fillResultBuffer copies its output into the info. The listener matches its own info by
     * identity, ignores other tasks' results, and removes itself on the first match. The future
     * completes only through that listener.
     */
    public ListenableFuture<BeautifierTaskInfo> beautifyAsync(final LookState look)
    {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withHidden().withFastMode().withSmoothing().build();

        addListener(new BeautifierManager.TaskListener()
        {
            @Override
            public void onTaskResult(BeautifierTaskInfo info)
            {
                if (info == taskInfo)
                {
                    removeListener(this);
                    future.set(info);
                }
            }
        });
        // The task works on a new LookState built from look rather than on look itself, because
        // processTask writes scaled face data into the state it gets.
        executeTask(new LookState(look), taskInfo);
        return future;
    }

    /**
     * Renders on a separately loaded source buffer. The shared base is needed here only for its
     * size, which sets the ratios used to scale face geometry. All output buffers belong to the
     * task and are released in finish.
     */
    private class ScaledBeautifierTask extends BeautifierTask
    {
        /**
         * tempSource is this task's copy of the loaded source, venusOutput the engine output,
         * finalOutput the output with look data, and error holds a caught OutOfMemoryError.
         */
        private ImageBuffer tempSource;
        private ImageBuffer venusOutput;
        private ImageBuffer finalOutput;
        private Throwable error;

        ScaledBeautifierTask(BeautifierTaskInfo taskInfo)
        {
            super(taskInfo);
        }

        @Override
        final ResultBuffers getResultBuffers()
        {
            return new ResultBuffers()
            {
                @Override
                public ImageBuffer getVenusBuffer()
                {
                    return venusOutput;
                }

                @Override
                public ImageBuffer getAccessoryBuffer()
                {
                    return finalOutput;
                }
            };
        }

        /**
         * Multiplies x of each of the four points by the X ratio and y by the Y ratio, in place,
         * and returns the same object. The other scale helpers below follow the same pattern.
         */
        private FeatureQuad scaleHairMakeup(FeatureQuad quad, final float blurScaleX, final float blurScaleY)
        {
            quad.getLeft().setX(quad.getLeft().getX() * blurScaleX);
            quad.getLeft().setY(quad.getLeft().getY() * blurScaleY);
            quad.getRight().setX(quad.getRight().getX() * blurScaleX);
            quad.getRight().setY(quad.getRight().getY() * blurScaleY);
            quad.getTop().setX(quad.getTop().getX() * blurScaleX);
            quad.getTop().setY(quad.getTop().getY() * blurScaleY);
            quad.getBottom().setX(quad.getBottom().getX() * blurScaleX);
            quad.getBottom().setY(quad.getBottom().getY() * blurScaleY);
            return quad;
        }

        private FeatureTriple scaleNoseMakeup(FeatureTriple makeup, final float blurScaleX, final float blurScaleY)
        {
            makeup.getCenter().setX(makeup.getCenter().getX() * blurScaleX);
            makeup.getCenter().setY(makeup.getCenter().getY() * blurScaleY);
            makeup.getLeft().setX(makeup.getLeft().getX() * blurScaleX);
            makeup.getLeft().setY(makeup.getLeft().getY() * blurScaleY);
            makeup.getRight().setX(makeup.getRight().getX() * blurScaleX);
            makeup.getRight().setY(makeup.getRight().getY() * blurScaleY);
            return makeup;
        }

        /**
         * Unlike the other helpers, this builds a new FaceEar and leaves the input unchanged.
         */
        private FaceEar scaleContour(FaceEar contour, final float blurScaleX, final float blurScaleY)
        {
            FaceEar scaleContour = new FaceEar();
            scaleContour.getTop().setX(contour.getTop().getX() * blurScaleX);
            scaleContour.getTop().setY(contour.getTop().getY() * blurScaleY);
            scaleContour.getBottom().setX(contour.getBottom().getX() * blurScaleX);
            scaleContour.getBottom().setY(contour.getBottom().getY() * blurScaleY);
            return scaleContour;
        }

        private FeatureSingle scaleBlush(FeatureSingle makuep, final float blurScaleX, final float blurScaleY)
        {
            makuep.getPoint().setX(makuep.getPoint().getX() * blurScaleX);
            makuep.getPoint().setY(makuep.getPoint().getY() * blurScaleY);
            return makuep;
        }

        private FeatureDuo scaleBrowMakeup(FeatureDuo makeup, final float blurScaleX, final float blurScaleY)
        {
            makeup.getLeft().setX(makeup.getLeft().getX() * blurScaleX);
            makeup.getLeft().setY(makeup.getLeft().getY() * blurScaleY);
            makeup.getRight().setX(makeup.getRight().getX() * blurScaleX);
            makeup.getRight().setY(makeup.getRight().getY() * blurScaleY);
            return makeup;
        }

        private FeatureDozen scaleLipMakeup(FeatureDozen makeup, final float blurScaleX, final float blurScaleY)
        {
            makeup.getOuterLeft().setX(makeup.getOuterLeft().getX() * blurScaleX);
            makeup.getOuterLeft().setY(makeup.getOuterLeft().getY() * blurScaleY);
            makeup.getOuterTopRight().setX(makeup.getOuterTopRight().getX() * blurScaleX);
            makeup.getOuterTopRight().setY(makeup.getOuterTopRight().getY() * blurScaleY);
            makeup.getOuterTopLeft().setX(makeup.getOuterTopLeft().getX() * blurScaleX);
            makeup.getOuterTopLeft().setY(makeup.getOuterTopLeft().getY() * blurScaleY);
            makeup.getOuterBottom().setX(makeup.getOuterBottom().getX() * blurScaleX);
            makeup.getOuterBottom().setY(makeup.getOuterBottom().getY() * blurScaleY);
            makeup.getOuterBottomLeft().setX(makeup.getOuterBottomLeft().getX() * blurScaleX);
            makeup.getOuterBottomLeft().setY(makeup.getOuterBottomLeft().getY() * blurScaleY);
            makeup.getInnerLeft().setX(makeup.getInnerLeft().getX() * blurScaleX);
            makeup.getInnerLeft().setY(makeup.getInnerLeft().getY() * blurScaleY);
            makeup.getInnerTopLeft().setX(makeup.getInnerTopLeft().getX() * blurScaleX);
            makeup.getInnerTopLeft().setY(makeup.getInnerTopLeft().getY() * blurScaleY);
            makeup.getOuterTop().setX(makeup.getOuterTop().getX() * blurScaleX);
            makeup.getOuterTop().setY(makeup.getOuterTop().getY() * blurScaleY);
            makeup.getOuterRight().setX(makeup.getOuterRight().getX() * blurScaleX);
            makeup.getOuterRight().setY(makeup.getOuterRight().getY() * blurScaleY);
            makeup.getOuterBottomRight().setX(makeup.getOuterBottomRight().getX() * blurScaleX);
            makeup.getOuterBottomRight().setY(makeup.getOuterBottomRight().getY() * blurScaleY);
            makeup.getInnerBottomLeft().setX(makeup.getInnerBottomLeft().getX() * blurScaleX);
            makeup.getInnerBottomLeft().setY(makeup.getInnerBottomLeft().getY() * blurScaleY);
            makeup.getInnerBottom().setX(makeup.getInnerBottom().getX() * blurScaleX);
            makeup.getInnerBottom().setY(makeup.getInnerBottom().getY() * blurScaleY);
            makeup.getInnerBottomRight().setX(makeup.getInnerBottomRight().getX() * blurScaleX);
            makeup.getInnerBottomRight().setY(makeup.getInnerBottomRight().getY() * blurScaleY);
            makeup.getInnerRight().setX(makeup.getInnerRight().getX() * blurScaleX);
            makeup.getInnerRight().setY(makeup.getInnerRight().getY() * blurScaleY);
            makeup.getInnerTopRight().setX(makeup.getInnerTopRight().getX() * blurScaleX);
            makeup.getInnerTopRight().setY(makeup.getInnerTopRight().getY() * blurScaleY);
            makeup.getInnerTop().setX(makeup.getInnerTop().getX() * blurScaleX);
            makeup.getInnerTop().setY(makeup.getInnerTop().getY() * blurScaleY);
            return makeup;
        }

        private FeatureQuadLips scaleEyeMakeup(FeatureQuadLips makeup, final float blurScaleX, final float blurScaleY)
        {
            makeup.getTop().setX(makeup.getTop().getX() * blurScaleX);
            makeup.getTop().setY(makeup.getTop().getY() * blurScaleY);
            makeup.getBottom().setX(makeup.getBottom().getX() * blurScaleX);
            makeup.getBottom().setY(makeup.getBottom().getY() * blurScaleY);
            makeup.getLeft().setX(makeup.getLeft().getX() * blurScaleX);
            makeup.getLeft().setY(makeup.getLeft().getY() * blurScaleY);
            makeup.getRight().setX(makeup.getRight().getX() * blurScaleX);
            makeup.getRight().setY(makeup.getRight().getY() * blurScaleY);
            makeup.getCenter().setX(makeup.getCenter().getX() * blurScaleX);
            makeup.getCenter().setY(makeup.getCenter().getY() * blurScaleY);
            return makeup;
        }

        private FaceEye scaleFaceShape(FaceEye makeup, final float blurScaleX, final float blurScaleY)
        {
            makeup.getCenter().setX(makeup.getCenter().getX() * blurScaleX);
            makeup.getCenter().setY(makeup.getCenter().getY() * blurScaleY);
            makeup.getLeft().setX(makeup.getLeft().getX() * blurScaleX);
            makeup.getLeft().setY(makeup.getLeft().getY() * blurScaleY);
            makeup.getTop().setX(makeup.getTop().getX() * blurScaleX);
            makeup.getTop().setY(makeup.getTop().getY() * blurScaleY);
            makeup.getRight().setX(makeup.getRight().getX() * blurScaleX);
            makeup.getRight().setY(makeup.getRight().getY() * blurScaleY);
            makeup.getBottom().setX(makeup.getBottom().getX() * blurScaleX);
            makeup.getBottom().setY(makeup.getBottom().getY() * blurScaleY);
            return makeup;
        }

        /**
         * Ratios are temp size over base size. For example, base 4000x3000 and temp 1000x750 give
         * 0.25 on both axes, so a point at (2000,1500) becomes (500,375). Each listed feature is
         * scaled and set back. processTask calls this on a copy of the features.
         */
        private void scaleFeatures(final FaceFeatures features)
        {
            final long baseWidth = baseBuffer.getWidth();
            final long baseHeight = baseBuffer.getHeight();
            final long tempWidth = tempSource.getWidth();
            final long tempHeight = tempSource.getHeight();
            final float blurScaleX = (float) (tempWidth) / (float) (baseWidth);
            final float blurScaleY = (float) (tempHeight) / (float) (baseHeight);

            features.setLeftEye(scaleFaceShape(features.getLeftEye(), blurScaleX, blurScaleY));
            features.setLowerLip(scaleEyeMakeup(features.getLowerLip(), blurScaleX, blurScaleY));
            features.setNose(scaleBrowMakeup(features.getNose(), blurScaleX, blurScaleY));
            features.setLeftEyebrow(scaleLipMakeup(features.getLeftEyebrow(), blurScaleX, blurScaleY));
            features.setChin(scaleNoseMakeup(features.getChin(), blurScaleX, blurScaleY));
            features.setRightEar(scaleContour(features.getRightEar(), blurScaleX, blurScaleY));
            features.setLeftEar(scaleContour(features.getLeftEar(), blurScaleX, blurScaleY));
            features.setLeftCheek(scaleBlush(features.getLeftCheek(), blurScaleX, blurScaleY));
            features.setForehead(scaleHairMakeup(features.getForehead(), blurScaleX, blurScaleY));
            features.setRightEye(scaleFaceShape(features.getRightEye(), blurScaleX, blurScaleY));
            features.setUpperLip(scaleEyeMakeup(features.getUpperLip(), blurScaleX, blurScaleY));
            features.setRightEyebrow(scaleLipMakeup(features.getRightEyebrow(), blurScaleX, blurScaleY));
            features.setRightCheek(scaleBlush(features.getRightCheek(), blurScaleX, blurScaleY));
        }

        /**
         * Uses the same ratios, but each edge is cast to int, so values truncate. For example, a
         * left of 101 at 0.25 gives 25.25, stored as 25.
         */
        private void scaleRect(final FaceRect rect)
        {
            final long baseWidth = baseBuffer.getWidth();
            final long baseHeight = baseBuffer.getHeight();
            final long tempWidth = tempSource.getWidth();
            final long tempHeight = tempSource.getHeight();
            final float blurScaleX = (float) (tempWidth) / (float) (baseWidth);
            final float blurScaleY = (float) (tempHeight) / (float) (baseHeight);
            rect.setLeft((int) (rect.getLeft() * blurScaleX));
            rect.setTop((int) (rect.getTop() * blurScaleY));
            rect.setRight((int) (blurScaleX * rect.getRight()));
            rect.setBottom((int) (rect.getBottom() * blurScaleY));
        }

        @Override
        boolean processTask(LookState look)
        {
            boolean result = false;
            try
            {
                // The flag is cleared only at the end of a normal run, so it stays set when the
                // OutOfMemoryError branch returns.
                PreferenceHelper.setApplyLargePhotoFailed();
                synchronized (BeautifierManager.this)
                {
                    processing = true;
                }

                boolean updateBuffer = false;

                // A base is created if none is cached. If that fails, updateBuffer stays false and
                // the task returns false without rendering.
                if (baseBuffer == null)
                {
                    ImageBuffer wrapper = createSourceBuffer();

                    synchronized (BeautifierManager.this)
                    {
                        if (wrapper != null)
                        {
                            baseBuffer = wrapper;
                            updateBuffer = true;
                        }
                    }
                }
                else
                {
                    updateBuffer = true;
                }

                if (!updateBuffer)
                {
                    synchronized (BeautifierManager.this)
                    {
                        processing = false;
                    }
                    return false;
                }

                // The field is per task, so this drops any source left from an earlier run of the
                // same object.
                if (tempSource != null)
                {
                    tempSource.clear();
                    tempSource = null;
                }

                ImageBuffer wrapper = loadSourceBuffer(StatusManager.getInstance().getImageId());

                if (wrapper == null)
                {
                    synchronized (BeautifierManager.this)
                    {
                        processing = false;
                    }
                    return false;
                }

                // The render works on its own copy, so the loaded wrapper can be released right
                // after.
                synchronized (BeautifierManager.this)
                {
                    tempSource = new ImageBuffer();
                    tempSource.copyFrom(wrapper);
                }

                wrapper.release();

                FeatureBuffers original = tempSource.getNativeBuffer();

                // The same ratios that scaleFeatures and scaleRect compute, kept here for the
                // blur, mask, hair and image-size steps below.
                final long baseWidth = BeautifierManager.this.baseBuffer.getWidth();
                final long baseHeight = BeautifierManager.this.baseBuffer.getHeight();
                final long tempWidth = tempSource.getWidth();
                final long tempHeight = tempSource.getHeight();
                final float blurScaleX = (float) (tempWidth) / (float) (baseWidth);
                final float blurScaleY = (float) (tempHeight) / (float) (baseHeight);

                // Scaled copies of the rect and features replace the originals in faceParams, and
                // faceParams keeps the scaled values after the task.
                FaceFeatures origFeatures = look.faceParams.getFaceFeatures();
                FaceFeatures oldFeatures = new FaceFeatures(origFeatures);
                this.scaleFeatures(oldFeatures);

                FaceRect origRect = look.faceParams.getFaceRect();
                FaceRect oldRect = new FaceRect(origRect);
                this.scaleRect(oldRect);
                look.faceParams.setFace(oldRect, oldFeatures);

                if (look.faceParams.isBlurEnabled())
                {
                    int oldBlurFD = look.faceParams.getBlurMode();
                    float oldBlurData = look.faceParams.getBlurStrength();
                    int oldBlurValue = look.faceParams.getBlurRadius();
                    ColorVector oldBlurColor = look.faceParams.getBlurColor();
                    FeaturePosition oldBlurPos1 = look.faceParams.getBlurStart();
                    FeaturePosition oldBlurPos2 = look.faceParams.getBlurEnd();

                    // The compound assignment casts back to int, so the radius truncates. For
                    // example, 10 at 0.25 gives 2.5, stored as 2. Only the X ratio is used.
                    oldBlurValue *= blurScaleX;
                    look.faceParams.setBlur(oldBlurFD, oldBlurData, oldBlurValue, oldBlurColor, oldBlurPos1, oldBlurPos2);
                }

                if (look.faceParams.isMaskEnabled())
                {
                    FeatureScale scale = new FeatureScale();
                    // The scale is read after loadOriginalMask, so the value from that reload is
                    // the one multiplied by the X ratio.
                    look.faceParams.loadOriginalMask();
                    look.faceParams.readScale(scale);
                    scale.setValue(scale.getValue() * blurScaleX);
                    look.faceParams.setScale(scale);
                }

                if (look.faceParams.hasHairMask())
                {// rescale hair mask parameters
                    FeatureQuad hairGrad = new FeatureQuad();
                    FeatureQuad hairMask = new FeatureQuad();
                    look.faceParams.readHairMask(hairGrad, hairMask);

                    hairGrad = scaleHairMakeup(hairGrad, blurScaleX, blurScaleY);
                    hairMask = scaleHairMakeup(hairMask, blurScaleX, blurScaleY);
                    look.faceParams.setHairMask(hairGrad, hairMask);
                }

                // The helper gets the temp source size while rendering; refresh runs after
                // applyResults under the same condition.
                if (look.faceParams.needsImageSize())
                {
                    VenusHelper.getInstance().setImageSize((int) tempWidth, (int) tempHeight);
                }

                // The engine reads tempSource through original and writes into venusOutput, which
                // starts as a copy of it.
                synchronized (BeautifierManager.this)
                {
                    if (venusOutput != null)
                    {
                        venusOutput.clear();
                    }
                    venusOutput = new ImageBuffer();
                    venusOutput.copyFrom(tempSource);
                }

                FeatureBuffers modified = venusOutput.getNativeBuffer();

                result = engine.beautify(original, modified, look.faceParams);

                modified.release();

                // After this, only finalOutput holds the render. venusOutput is released and
                // nulled below, so getVenusBuffer returns null from then on.
                if (tempSource != null)
                {
                    tempSource.release();
                    tempSource = null;
                }

                synchronized (BeautifierManager.this)
                {
                    if (finalOutput != null)
                    {
                        finalOutput.clear();
                    }
                    finalOutput = new ImageBuffer();
                    finalOutput.copyFrom(venusOutput);
                }

                if (venusOutput != null)
                {
                    venusOutput.release();
                    venusOutput = null;
                }

                // The X ratio is passed as the scale, matching the scaled coordinates now in
                // faceParams.
                applyResults(finalOutput, look, blurScaleX);

                if (look.faceParams.needsImageSize())
                {
                    VenusHelper.getInstance().refresh(true, false, null);
                }
            }
            catch (OutOfMemoryError e)
            {
                // The error is kept on the task and processTask returns false, which runTask
                // passes on to finish.
                error = e;
                return false;
            }

            synchronized (BeautifierManager.this)
            {
                processing = false;
            }

            PreferenceHelper.clearApplyLargePhotoFailed();
            return result;
        }

        /**
         * Same as the inherited handler.
         */
        @Override
        protected void onPostExecute(final Object isEdited)
        {
            finish((Boolean) isEdited);
        }

        @Override
        protected void finish(final Boolean isEdit)
        {
            // The parent runs first, so the view engine source is set from finalOutput and
            // listeners are notified before the per-task buffers are released. releaseAll does not
            // null the fields.
            super.finish(isEdit);
            releaseAll();
        }

        private void releaseAll()
        {
            final List<ImageBuffer> temps = Arrays.asList(tempSource, venusOutput, finalOutput);

            for (ImageBuffer temp : temps)
            {
                if (temp != null)
                {
                    temp.release();
                }
            }
        }

        /**
         * Uses the photo-quality state when StatusManager says the image is in photo quality,
         * otherwise the session state, and returns its wrapper. If there is no state or wrapper,
         * it falls back to ViewEngine. The image state must be an EditSession, or the cast throws
         * ClassCastException.
         */
        private ImageBuffer loadSourceBuffer(final long pSourceID)
        {
            final ImageStateSource imageState = StatusManager.getInstance().getImageState(pSourceID);
            final EditSession session = (EditSession) imageState;

            SessionState sessionState = StatusManager.getInstance().isPhotoQuality(pSourceID) ? session.getPhotoQualityState() : session.getSessionState();
            if (sessionState != null)
            {
                final ImageBuffer wrapper = sessionState.getImageWrapper();
                if (wrapper != null)
                {
                    return wrapper;
                }
            }
            return ViewEngine.getInstance().getImageBuffer(pSourceID);
        }
    }

    /**
     * Raw AsyncTask whose background step does the id bookkeeping and resets; its main-thread step
     * acts only for FACE_CHANGE.
     */
    private class ImageLoadTask extends AsyncTask
    {
        private final TaskType taskType;

        @Override
        protected Object doInBackground(Object[] params)
        {
            return doImageWork((Long[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            this.onFinished((Void) result);
        }

        ImageLoadTask(TaskType type)
        {
            this.taskType = type;
        }

        protected Void doImageWork(Long... params)
        {
            if (this.taskType == TaskType.SET_IMAGE)
            {
                imageId = params[0];
                // The helper is reset only when the new id passes ImageIdChecker or is a reserved
                // id.
                if (ImageIdChecker.check(imageId) || ViewEngine.ReservedIds.isReserved(imageId))
                {
                    VenusHelper.getInstance().reset();
                }
            }
            else if (this.taskType == TaskType.RELEASE_IMAGE)
            {
                final long oldImageId = imageId;
                imageId = params[0];
                // The checker tests the id being released, while the reserved check tests the new
                // id (-1 when called from releaseImage). On a match both VenusHelper and the
                // engine are reset; the buffers are released in every case.
                if (ImageIdChecker.check(oldImageId) || ViewEngine.ReservedIds.isReserved(imageId))
                {
                    VenusHelper.getInstance().reset();
                    engine.reset();
                }
                releaseBuffers();
            }
            return null;
        }

        protected void onFinished(Void result)
        {
            // Runs on the main thread after the background step. Dropping the cached buffers makes
            // the next beautify task render the base again; a release drops them in its background
            // step, so tasks queued after it see them cleared.
            if (this.taskType == TaskType.FACE_CHANGE)
            {
                releaseBuffers();
            }
        }
    }

    protected void setViewEngineSource(final boolean forBeautifiedSource, final ResultBuffers buffers)
    {
        try
        {
            // The accessory buffer is used only when it was asked for and it and its native buffer
            // exist; otherwise the venus buffer is set, whatever it holds. The target is the
            // manager's imageId, and an IllegalArgumentException from ViewEngine is logged and
            // swallowed.
            if (forBeautifiedSource && buffers.getAccessoryBuffer() != null && buffers.getAccessoryBuffer().getNativeBuffer() != null)
            {
                ViewEngine.getInstance().setSourceBuffer(this.imageId, buffers.getAccessoryBuffer());
            }
            else
            {
                ViewEngine.getInstance().setSourceBuffer(this.imageId, buffers.getVenusBuffer());
            }
        }
        catch (IllegalArgumentException ex)
        {
            Log.e("BeautifierManager", "setViewEngineSourceBuffer IllegalArgumentException !!!");
        }
    }

    private enum TaskType
    {
        SET_IMAGE,
        RELEASE_IMAGE,
        FACE_CHANGE
    }

    private interface BitmapCallback
    {
        void onBitmap(Bitmap bitmap);
    }

    private static void fillResultBuffer(final BeautifierTaskInfo info, final ResultBuffers results)
    {
        // Only fast-mode tasks copy their output into the task info.
        if (info == null || !info.getFastMode())
        {
            return;
        }

        // A new buffer is always created and set on the info, and it stays empty when the
        // requested type's buffer is null. For example, a scaled task asking for ACCESSORY gets a
        // copy of finalOutput, while one asking for VENUS gets an empty buffer because venusOutput
        // is already null.
        final ImageBuffer resultBuffer = new ImageBuffer();

        if (info.getBufferType() == BeautifierTaskInfo.ResultBufferType.VENUS && results.getVenusBuffer() != null)
        {
            resultBuffer.copyFrom(results.getVenusBuffer());
        }
        else if (info.getBufferType() == BeautifierTaskInfo.ResultBufferType.ACCESSORY &&
                results.getAccessoryBuffer() != null)
        {
            resultBuffer.copyFrom(results.getAccessoryBuffer());
        }
        info.setViewState(resultBuffer);
    }
}
