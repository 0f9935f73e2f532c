/*
 * Runs live makeup on camera preview frames. setMeteringListener must run first: it sets up the
 * shared face engine, creates the frame-processing and effect threads, and picks a gravity sensor.
 * After that, submitFrame hands frames to a single frame thread that keeps only the newest pending
 * frame. On that thread, processFrame analyses each frame inside the engine's monitor, then passes
 * the frame and face data to the GPU filter under imageLock. Detected face rectangles drive focus
 * metering through the listener, and sensor readings supply the device rotation sent with each
 * frame. captureImage grabs one filtered frame and builds a watermarked bitmap on a background
 * executor.
 */
package com.renvivel.ycf.funcam;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.GPUImageRenderer;
import com.torletro.clgpuimage.RotatedFramebufferFilter;
import com.torletro.clgpuimage.Rotation;
import com.torletro.youcammakeup.core.FaceTracker;
import com.torletro.youcammakeup.jniproxy.VN_Event_React;
import com.torletro.youcammakeup.jniproxy.VN_Event_Trigger;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.renvivel.ycf.funcamdatabase.BeautyMode;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;
import com.renvivel.ycf.kernelctrl.glviewengine.GPUImageFilterBuilder;
import com.renvivel.ycf.kernelctrl.gpuimage.camera.GPUImageCameraView;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.venus.EyebrowEngine;
import com.renvivel.ycf.venus.VenusHelper;
import com.pf.common.debug.Stopwatch;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.common.utility.SneakyThrow;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements SensorEventListener so that registerSensors can feed gravity readings into
 * onSensorChanged, which getSensorRotation later reads.
 */
final class LiveMakeupCtrl implements SensorEventListener {

    /**
     * Used by bitmapToBytes to compute a tightly packed row length, which assumes a
     * 4-byte-per-pixel bitmap config such as ARGB_8888.
     */
    private static final int BYTES_PER_PIXEL = 4;

    private final EyebrowEngine venusEngine = EyebrowEngine.getInstance();
    /**
     * Monitor that groups a frame and its face data into one update. gpuImage gets it through
     * setRenderLock and StickerSession gets it at creation, and processFrame and captureImage hold
     * it while changing frame or filter state.
     */
    private final Object imageLock = new Object();
    private final CLMakeupLiveFilter makeupFilter = GPUImageFilterBuilder.getMakeupLiveFilter();
    private final FunCamCtrl funCamCtrl;
    private final Activity activity;
    private final GPUImageCameraView cameraView;
    private final GPUImage gpuImage;
    private final StickerSession stickerController;
    private final ApplyEffectCtrl applyEffectCtrl;

    LiveMakeupCtrl(FunCamCtrl funCamCtrl) {
        this.funCamCtrl = funCamCtrl;
        activity = funCamCtrl.getActivity();
        cameraView = funCamCtrl.getCameraView();
        gpuImage = cameraView.getGPUImage();
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER);
        gpuImage.setRenderLock(imageLock);

        // faceCount is the engine's maximum and sizes faceRects, beautyStates and every per-face
        // loop, even though setMeteringListener later limits detection to one face.
        faceCount = venusEngine.getMaxFaceCount();
        faceDetector = new FaceTracker(venusEngine, makeupFilter);
        stickerController = StickerSession.create(activity, makeupFilter, imageLock);
        applyEffectCtrl = new ApplyEffectCtrl(this, faceCount);
        reversedSensor = CameraUtils.isSensorReversed();
        faceRects = new Rect[faceCount];
        for (int i = 0; i < faceCount; ++i) {
            faceRects[i] = new Rect();
        }
        // Index 0 of beautyLayers is the null layer and index i+1 is face i's state, so with
        // faceCount 2 the list is [null, state0, state1]. updateBeautyState relies on this +1
        // offset.
        final ImmutableList.Builder<BeautyLayer> builder = ImmutableList.builder();
        builder.add(nullBeautyLayer);
        beautyStates = new BeautyLayer.BeautyState[faceCount];
        for (int i = 0; i < beautyStates.length; ++i) {
            beautyStates[i] = BeautyLayer.BeautyState.NULL;
            builder.add(beautyStates[i]);
        }
        beautyLayers = builder.build();
    }

    ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    /**
     * Written by the frame thread after each analysed frame; it is volatile so other threads see
     * the latest result.
     */
    private volatile boolean facesDetected;
    private FocusMeteringListener meteringListener;

    /**
     * Does the full start-up despite its name. submitFrame, registerSensors, release and
     * postToEffectThread all dereference fields created here, so this must run before them.
     */
    public void setMeteringListener(FocusMeteringListener meteringListener) {
        this.meteringListener = meteringListener;
        cameraView.setKeepScreenOn(true);
        synchronized (venusEngine) {
            venusEngine.init();
            if (!venusEngine.setMaxDetectedFaceNumber(1)) {
                Log.e("LiveMakeupCtrl", "SetMaxDetectedFaceNumber failed.");
            }
        }

        // Stays false until FaceDetectionTask runs, so early frames skip analysis and go straight
        // to gpuImage in processFrame.
        faceDetecting = false;
        frameProcessor = new FrameProcessingThreadImpl();
        effectThread = new EffectApplyingThread("EffectApplyingThread");

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Prefers the gravity sensor and falls back to the accelerometer. If neither exists,
        // sensor stays null and computeRotation always answers 90.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor == null) {
            // fallback to accelerometer
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        new FaceDetectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean faceDetecting;

    public boolean isFaceDetecting() {
        return faceDetecting;
    }

    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * Needs sensorManager and sensor from setMeteringListener. Readings arrive in onSensorChanged.
     */
    public void registerSensors() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void unregisterSensors() {
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            Log.d("LiveMakeupCtrl", "onPause", e);
        }
    }

    private FrameProcessingThread frameProcessor;
    private EffectApplyingThread effectThread;

    /**
     * Runs on a pool thread because join blocks until each looper ends. HandlerThread.quit
     * discards messages still queued. The engine is uninitialized only after both threads have
     * finished, so no frame task can be using it during teardown.
     */
    public void release() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                effectThread.quit();
                frameProcessor.quit();

                joinThreads(effectThread, frameProcessor);

                synchronized (venusEngine) {
                    venusEngine.uninitialize();
                }
            }
        });
    }

    /**
     * Interruptions and other throwables are swallowed, and the next thread is still joined.
     */
    private static void joinThreads(Thread... threads) {
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (Throwable ignore) {
                // ignore
            }
        }
    }

    /**
     * Guards camera and previewTexture so that detachCamera cannot clear the camera while
     * meterFaces is using it.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    private int cameraId;
    private SurfaceTexture previewTexture;

    /**
     * A null camera is accepted: it only resets the capture type and keeps the previous facing.
     */
    public void attachCamera(final Camera camera, final int cameraId) throws IOException {
        this.camera = camera;
        this.cameraId = cameraId;
        if (camera != null) {
            facingBack = CameraUtils.getCameraFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        // Resetting to NONE ends any capture throttling that processFrame applies after
        // captureImage.
        captureFrameType = CLMakeupLiveFilter.CaptureFrameType.NONE;
        if (camera != null) {
            previewTexture = new SurfaceTexture(10);
            camera.setPreviewTexture(previewTexture);
        }
    }

    private boolean facingBack;

    /**
     * Cleared by setPreviewSize when the size changes, and set by onPrepare once the engine is
     * configured for that size. awaitEngineReady waits on this object's monitor for the change.
     */
    private final AtomicBoolean engineReady = new AtomicBoolean(false);

    private CLMakeupLiveFilter.CaptureFrameType captureFrameType = CLMakeupLiveFilter.CaptureFrameType.NONE;
    /**
     * While captureFrameType is not NONE, processFrame analyses only this many more frames and
     * returns early for the rest.
     */
    private int captureFramesLeft = 1;
    /**
     * True marks the frame being processed as a blank one, so face data is cleared instead of
     * applied. submitBlankFrame sets it and submitFrame clears it.
     */
    private final AtomicBoolean forceFrame = new AtomicBoolean(true);


    /**
     * Starts itself in the constructor, because getLooper only returns once the thread is running
     * and the Handler needs that looper.
     */
    private static final class EffectApplyingThread extends HandlerThread {
        private final Handler handler;

        public EffectApplyingThread(String name) {
            super(name);
            start();
            handler = new Handler(getLooper());
        }

        public void post(Runnable runnable) {
            handler.post(runnable);
        }
    }

    private static abstract class FrameProcessingThread extends HandlerThread {
        /**
         * Holds at most one frame. A newer submission replaces an unprocessed one instead of
         * queueing behind it.
         */
        private final AtomicReference<FrameData> pendingFrame = new AtomicReference<>();
        private final Runnable frameTask = new Runnable() {
            @Override
            public void run() {
                // Taking the frame empties the slot, so the next submit posts a fresh task.
                // Because submit posts only when the slot goes from empty to filled, one task runs
                // per filled slot.
                final FrameData frame = pendingFrame.getAndSet(null);
                // The lock is captureLock, so captureImage cannot change the capture settings
                // while a frame is being prepared or analysed. Both paths take captureLock before
                // the engine monitor.
                lock.lock();
                try {
                    synchronized (EyebrowEngine.getInstance()) {
                        onPrepare();
                        processFrame(frame);
                    }
                } finally {
                    lock.unlock();
                }
            }
        };
        private final ReentrantLock lock;
        private final Handler handler;

        FrameProcessingThread(String name, ReentrantLock lock) {
            super(name);
            this.lock = lock;
            start();
            handler = new Handler(getLooper());
        }

        /**
         * Example: frames A and B arrive before the task runs. A posts the task, B replaces A
         * without posting, and the single task then processes only B.
         */
        public final void submit(FrameData frameData) {
            if (pendingFrame.getAndSet(frameData) == null) {
                handler.post(frameTask);
            }
        }

        abstract void processFrame(FrameData frameData);

        abstract void onPrepare();
    }

    private final class FrameProcessingThreadImpl extends FrameProcessingThread {
        private boolean initialized;

        FrameProcessingThreadImpl() {
            super("FrameProcessingHandlerThreadImpl", captureLock);
        }

        /**
         * Runs before every frame on the frame thread and returns at once while the engine is
         * ready. Otherwise it reconfigures the engine for the current previewSize, so
         * setPreviewSize must have run before the first frame. Effects are reapplied on every
         * reconfiguration except the first, and waiters are then woken.
         */
        @Override
        void onPrepare() {
            if (engineReady.get()) {
                return;
            }

            synchronized (venusEngine) {
                venusEngine.setEyeModel(EyeModel.defaultPoints, 450, 300);
                venusEngine.setDetectionSize(200, 200);
                venusEngine.setTrackingSize(300, 300);
                venusEngine.setPreviewParameters(previewSize.width, previewSize.height, BeautyParams.getDetectionMode(),
                        BeautyParams.getTrackingMode(), BeautyParams.getAlignmentMode());
            }

            if (initialized) {
                applyEffects();
            }

            initialized = true;

            synchronized (engineReady) {
                engineReady.set(true);
                engineReady.notifyAll();
            }
        }

        /**
         * When looks are selected, it builds the configuration from them at the current look
         * intensity; otherwise it uses the eye modes. The result goes to funCamCtrl either way.
         */
        private void applyEffects() {
            final List<UIDataType.Look> looks = BeautyParams.getLooks();
            final ApplyEffectCtrl.Configuration2 config;
            if (!looks.isEmpty()) {
                config = applyEffectCtrl.createEffect(looks, BeautyParams.getLookIntensity()).toConfiguration();
            } else {
                config = applyEffectCtrl.createConfiguration(ApplyEffectCtrl.eyeModes);
            }
            funCamCtrl.applyConfiguration(config);
        }

        @Override
        void processFrame(FrameData frameData) {
            LiveMakeupCtrl.this.processFrame(frameData);
        }
    }

    /** Ready once setMeteringListener has set up the engine and threads, until release. */
    boolean isReady() {
        // Turns false once release has quit the frame thread and its looper has ended.
        return frameProcessor != null && frameProcessor.isAlive();
    }

    /** Forgets the tracked faces, so tracking and metering start over with the next frames. */
    void reset() {
        facesDetected = false;
        lastFaceArea = 0;
        lastMeteringTime = 0;
        makeupFilter.resetFaceData();
    }

    /**
     * Blocks until onPrepare marks the engine ready, rethrowing an interrupt unchecked. It must
     * not be called on the frame thread while the engine is not ready, because onPrepare runs
     * there and could never run.
     */
    void awaitEngineReady() {
        if (engineReady.get()) {
            return;
        }
        synchronized (engineReady) {
            while (!engineReady.get()) {
                try {
                    engineReady.wait();
                } catch (Throwable e) {
                    throw SneakyThrow.sneakyThrow(e);
                }
            }
        }
    }

    public void postToEffectThread(Runnable runnable) {
        effectThread.post(runnable);
    }

    /**
     * Clearing forceFrame first makes processFrame treat this frame as real, so face data is
     * applied and metering may run.
     */
    public void submitFrame(FrameData frameData) {
        forceFrame.set(false);
        frameProcessor.submit(frameData);
    }

    /**
     * Does nothing until a preview size is known. Example: 640x480 gives len 307200 and capacity
     * 460800. The first 307200 bytes are 0 and the remaining 153600 bytes are -128.
     */
    public void submitBlankFrame() {
        if (previewSize == null) {
            return;
        }
        final int w = previewSize.width;
        final int h = previewSize.height;
        final int len = w * h;
        if (len <= 0) {
            return;
        }
        // YUV 4:2:0 frame: zero luma, neutral chroma
        final int capacity = (int) (len * 1.5);
        byte[] data = new byte[capacity];
        for (int i = 0; i < data.length; ++i) {
            data[i] = i < len ? (byte) 0 : (byte) -128;
        }
        // Set before submitting, so processFrame sees this frame as blank and clears face data
        // instead of applying it.
        forceFrame.set(true);
        FrameData frameData = new FrameData();
        frameData.data = data;
        frameData.width = previewSize.width;
        frameData.height = previewSize.height;
        frameProcessor.submit(frameData);
    }

    /**
     * The runnable runs on the frame thread in order with frame tasks, but without captureLock or
     * the engine monitor that frame tasks hold.
     */
    void postToFrameHandler(Runnable runnable) {
        frameProcessor.handler.post(runnable);
    }

    private final BeautyLayer.BeautyLayerKind nullBeautyLayer = BeautyLayer.BeautyLayerKind.INSTANCE;

    /**
     * Runs on the frame thread so that swapping the template never overlaps processFrame. It
     * resets the engine's event trigger first, and the returned future completes with the same
     * template once the task has run.
     */
    ListenableFuture<FunStickerTemplate> applySticker(final FunStickerTemplate template) {
        ListenableFutureTask<FunStickerTemplate> task = ListenableFutureTask.create(new Runnable() {
            @Override
            public void run() {
                synchronized (venusEngine) {
                    venusEngine.setEventTriggerAndReact(VN_Event_Trigger.EVENT_TRIGGER_NONE,
                            VN_Event_React.EVENT_REACT_NONE);
                }
                stickerController.setTemplate(template);
                stickerController.release();
            }
        }, template);
        postToFrameHandler(task);
        return task;
    }

    FunStickerTemplate getCurrentSticker() {
        return stickerController.getTemplate();
    }

    /**
     * Detaches the preview before releasing the old texture, and resets the metering history so
     * the next camera meters from scratch. Camera exceptions are logged and teardown carries on.
     */
    public void detachCamera() {
        synchronized (cameraLock) {
            if (camera != null) {
                final SurfaceTexture texture = previewTexture;
                previewTexture = null;
                try {
                    camera.setPreviewTexture(null);
                } catch (Exception e) {
                    Log.d("LiveMakeupCtrl", "setPreviewTexture", e);
                }
                if (texture != null) {
                    texture.release();
                }
                try {
                    camera.setPreviewCallback(null);
                } catch (Exception e) {
                    Log.d("LiveMakeupCtrl", "setPreviewCallback", e);
                }
                lastFaceX = 0;
                lastFaceY = 0;
                lastFaceArea = 0;
                lastMeteringTime = 0L;
                camera = null;
                cameraId = 0;
            }
        }
    }

    /**
     * Fair, so captureImage and the frame thread acquire it in arrival order.
     */
    private final ReentrantLock captureLock = new ReentrantLock(true);

    interface CaptureCallback {
        void onCaptureStart();

        void onImageSaved(Bitmap image, List<VenusHelper.FaceData> actualFaceDataList);

        void onNoFace();
    }

    /**
     * Under captureLock, the engine monitor and imageLock, it marks the capture type, turns
     * smoothing on if it was off, and allows one more analysed frame. It then takes the filtered
     * frame, calls onCaptureStart, and restores smoothing. The bitmap is built on a background
     * executor.
     */
    public void captureImage(final CaptureCallback callback, final boolean isCameraFacingBack, final boolean isPhotoFlipOn) {
        Log.debug("PICTURE_TAKEN", "inside capture image with isCameraFacingBack: " + isCameraFacingBack +
                ", isPhotoFlipOn: "+isPhotoFlipOn + " detected face count " + getFaceCount());

        // Snapshot taken before smoothing is forced on, so the later restore knows whether it had
        // been off.
        final boolean smoothing = smoothingActive;

        captureLock.lock();
        try {
            synchronized (venusEngine) {
                synchronized (imageLock) {
                    captureFrameType = CLMakeupLiveFilter.CaptureFrameType.CAPTURE_AFTER_MAKEUP_FILTERS;
                    if (!smoothing) {
                        setSmoothingActive(true);
                    }
                    captureFramesLeft = 1;
                }
            }
        } finally {
            captureLock.unlock();
        }
        // The final array lets the anonymous AsyncTask reach the frame captured just below.
        final RotatedFramebufferFilter.CapturedFrame[] captured = {null, null};
        captured[1] = makeupFilter.captureFrame(CLMakeupLiveFilter.CaptureFrameType.CAPTURE_AFTER_MAKEUP_FILTERS);
        if (callback != null) {
            callback.onCaptureStart();
        }
        if (!smoothing) {
            setSmoothingActive(false);
        }
        
        Log.debug("CaptureImage", "AsyncTask");
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return captureAndSave();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onCaptureResult(success.booleanValue());
            }

            protected Boolean captureAndSave(Void... params) {
                Log.debug("CaptureImage", "createBitmap");
                // The pixels are mirrored in place only for a front camera with photo flip off. A
                // back camera, or a front camera with flip on, is left as captured.
                final boolean captureBackwards = !isCameraFacingBack && !isPhotoFlipOn;
                if (captureBackwards) {
                    BitmapUtils2.flipHorizontally(
                            captured[1].pixels,
                            captured[1].width,
                            captured[1].height,
                            Bitmap.Config.ARGB_8888,
                            0,
                            captured[1].width,
                            0,
                            0);
                }
                // The captured pixels are packed ARGB ints with stride equal to width, matching
                // the setPixels call below.
                Bitmap makeupBmp = Bitmaps.createBitmap(
                        captured[1].width,
                        captured[1].height,
                        Bitmap.Config.ARGB_8888);
                makeupBmp.setPixels(
                        captured[1].pixels,
                        0,
                        captured[1].width,
                        0,
                        0,
                        captured[1].width,
                        captured[1].height);

                drawWatermark(makeupBmp);
                if (callback != null) {
                    Log.debug("CaptureImage", "onImageSaved");
                    // Runs on the background thread. The callback must finish with the bitmap
                    // before returning, because it is recycled right after.
                    callback.onImageSaved(makeupBmp, Collections.<VenusHelper.FaceData>emptyList());
                    Log.debug("CaptureImage", "onImageSaved End");
                }
                makeupBmp.recycle();
                return Boolean.TRUE;
            }

            // The vertex coordinates are in the -1..1 range and are mapped to 0..1. Top and bottom
            // are inverted because that space grows upward while the bitmap grows downward.
            // Example: coord[0] 0.5 gives left 0.75×width, and coord[1] -0.8 gives watermarkTop
            // 0.1 and a y of 0.9×height.
            private void drawWatermark(Bitmap outputBmp) {
                float[] watermarkCoord = GLImageBlender.Watermark.createCubeVertices(outputBmp.getWidth() < outputBmp.getHeight());
                Bitmap watermarkBitmap = GLImageBlender.Watermark.loadWatermarkBitmap();
                float watermarkLeft = (watermarkCoord[0] + 1.0f) * 0.5f;
                float watermarkTop = (watermarkCoord[1] + 1.0f) * 0.5f;
                float watermarkRight = (watermarkCoord[6] + 1.0f) * 0.5f;
                float watermarkBottom = (watermarkCoord[7] + 1.0f) * 0.5f;
                RectF targetLoc = new RectF(
                        watermarkLeft * outputBmp.getWidth(),
                        (1.0f - watermarkTop) * outputBmp.getHeight(),
                        watermarkRight * outputBmp.getWidth(),
                        (1.0f - watermarkBottom) * outputBmp.getHeight());
                Canvas canvas = new Canvas(outputBmp);
                canvas.drawBitmap(watermarkBitmap, null, targetLoc, BitmapUtils2.getFilterPaint());
                // Detaches the canvas from the output bitmap once drawing is done.
                canvas.setBitmap(null);
            }

            // Only a false result reports onNoFace. A true result has already been delivered
            // through onImageSaved.
            protected void onCaptureResult(Boolean success) {
                if (!success.booleanValue()) {
                    Log.debug("CaptureImage", "No face.");
                    if (callback != null) {
                        callback.onNoFace();
                    }
                }
            }
            
        }.executeOnExecutor(BackgroundExecutors.executor);
    }

    private final FaceTracker faceDetector;
    private final int faceCount;
    private int lastFaceX;
    private int lastFaceY;
    private int lastFaceArea;
    private long lastMeteringTime;
    private int meteringFaceIndex;
    private int previewRotation;
    private float screenWidth;

    /**
     * A changed size clears engineReady so the next onPrepare reconfigures the engine. Example:
     * 1280x720 followed by 1280x720 keeps it; 1280x720 followed by 1920x1080 clears it.
     */
    public void setPreviewSize(Camera.Size previewSize) {
        if (this.previewSize == null
                || this.previewSize.width != previewSize.width
                || this.previewSize.height != previewSize.height) {
            engineReady.set(false);
        }

        this.previewSize = previewSize;
    }

    /**
     * If camera info cannot be read, it returns early and keeps the previous rotation and screen
     * width.
     */
    public void updateOrientation() {
        Camera.CameraInfo cameraInfo;

        try {
            cameraInfo = CameraUtils.getCameraInfo(cameraId);
        } catch (Exception e) {
            Log.d("LiveMakeupCtrl", "onApplyOnPreview", e);
            return;
        }

        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        // Example: a front camera with orientation 270 on ROTATION_90 gives (270+90)%360 = 0 and
        // then (360-0)%360 = 0. A back camera with orientation 90 on ROTATION_0 gives
        // (90-0+360)%360 = 90.
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int tmp = cameraInfo.orientation + degrees;
            tmp %= 360;
            tmp = (360 - tmp) % 360;
            result = tmp;
        } else {
            int tmp = cameraInfo.orientation - degrees;
            tmp += 360;
            tmp %= 360;
            result = tmp;
        }
        previewRotation = result;
        Rotation filterRotation;
        switch (previewRotation) {
            case 90:
                filterRotation = Rotation.ROTATION_90;
                break;
            case 180:
                filterRotation = Rotation.ROTATION_180;
                break;
            case 270:
                filterRotation = Rotation.ROTATION_270;
                break;
            case 0:
            default:
                filterRotation = Rotation.NORMAL;
                break;
        }

        // The flip flags depend on both camera facing and whether the activity is in landscape,
        // giving four combinations.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gpuImage.setRotationAndFlip(filterRotation, false, false);
            } else {
                gpuImage.setRotationAndFlip(filterRotation, true, true);
            }
        } else {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gpuImage.setRotationAndFlip(filterRotation, false, true);
            } else {
                gpuImage.setRotationAndFlip(filterRotation, true, false);
            }
        }

        makeupFilter.setRotation(previewRotation);
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Stored for meterAt, which scales preview coordinates to screen pixels.
        screenWidth = outMetrics.widthPixels;
    }

    private final Rect[] faceRects;


    public CLMakeupLiveFilter getMakeupFilter() {
        return makeupFilter;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    private Camera.Size previewSize;

    /**
     * Copies the raw pixels. When rows are padded, it repacks them without padding. Example: width
     * 3 with rowBytes 16 copies 12 bytes per row and drops 4.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = bitmap.getRowBytes();

        ByteBuffer buf = ByteBuffer.allocate(rowBytes * h);
        bitmap.copyPixelsToBuffer(buf);

        byte[] bytes = buf.array();
        if (w * BYTES_PER_PIXEL != rowBytes) {
            byte[] horizontalCompactBytes = new byte[w * h * BYTES_PER_PIXEL];
            for (int y = 0; y < h; ++y) {
                System.arraycopy(
                        bytes, y * rowBytes,
                        horizontalCompactBytes, y * BYTES_PER_PIXEL * w,
                        w * BYTES_PER_PIXEL);
            }

            bytes = horizontalCompactBytes;
        }
        return bytes;
    }
    
    /**
     * Before face detection starts, frames pass straight to gpuImage. Otherwise it analyses the
     * frame in the engine, publishes face indices, sets the frame and face or sticker data under
     * imageLock, and finally meters or clears metering.
     */
    private void processFrame(FrameData frameData) {
        if (!isFaceDetecting()) {
            synchronized (imageLock) {
                gpuImage.setFrame(FrameData.toFrame(frameData), frameData.callback);
            }
            return;
        }

        if (captureFrameType != CLMakeupLiveFilter.CaptureFrameType.NONE) {
            // Once the count reaches 0, frames return here without reaching gpuImage until
            // captureImage re-arms it or attachCamera resets the type to NONE.
            if (captureFramesLeft == 0) {
                return;
            }
            captureFramesLeft--;
        }

        final boolean mirror;
        try {
            // Only a non-back camera counts as mirrored. If the facing lookup fails, the frame is
            // dropped.
            mirror = CameraUtils.getCameraFacing(cameraId) != Camera.CameraInfo.CAMERA_FACING_BACK;
        } catch (Exception e) {
            Log.d("LiveMakeupCtrl", "getCameraFacing", e);
            return;
        }

        final int sensorRotation = getSensorRotation();

        final boolean lastDetected;
        final boolean faceDetected;

        synchronized (venusEngine) {
            final Stopwatch.Timer timer = perfLogger.start();

            updateBeautyState();

            venusEngine.setFrameData(
                    frameData.data,
                    frameData.width,
                    frameData.height,
                    sensorRotation,
                    mirror,
                    frameData.mirrored);
            // lastDetected comes from the engine's rectangles and faceDetected from the tracker.
            // Metering needs both.
            lastDetected = venusEngine.getFaceRects(faceRects);
            faceDetected = faceDetector.detect();
            timer.stop();
        }
        facesDetected = faceDetected;

        funCamCtrl.postFaceIndices(faceDetector.getDetectedFaceIndices());

        final boolean blank = forceFrame.get();
        final boolean shouldMeter = faceDetected && !blank;

        // The frame, face data, capture type and sticker data change together under imageLock, so
        // the renderer never sees a frame paired with another frame's faces.
        synchronized (imageLock) {
            gpuImage.setFrame(FrameData.toFrame(frameData), frameData.callback);
            if (blank) {
                faceDetector.clearFaceData();
            } else {
                faceDetector.applyFaceData();
            }
            makeupFilter.setCaptureFrameType(captureFrameType);
            if (!blank) {
                stickerController.applyStickerData(faceDetector.getFaceData());
            } else {
                makeupFilter.resetFaceData();
            }
        }

        // Meters only when faces were found and the frame is not blank; otherwise meteringActive
        // is cleared.
        if (shouldMeter && lastDetected) {
            meterFaces();
        } else {
            meteringActive = false;
        }
    }

    private final Stopwatch perfLogger =
            Stopwatch.createIf(TestConfigHelper.getFilePath().isProfilingEnabled(), "LiveFaceDetection");

    /**
     * The camera is rechecked under cameraLock because detachCamera may have cleared it. Metering
     * exceptions are logged and ignored.
     */
    private void meterFaces() {
        final Rect rect = findMeteringRect();
        if (rect != null) {
            synchronized (cameraLock) {
                if (camera == null) {
                    return;
                }
                try {
                    if (meteringAllowed) {
                        meterAt(rect);
                    }
                } catch (Exception e) {
                    Log.d("LiveMakeupCtrl", "meteringCamera", e);
                }
            }
        }
    }

    /**
     * Stays on the current face while it is still detected, and otherwise switches to the first
     * detected face. Example: indices [2, 0] with meteringFaceIndex 1 switch to 2. Indices index
     * faceRects, so they must be below faceCount.
     */
    private Rect findMeteringRect() {
        final List<Integer> faces = faceDetector.getDetectedFaceIndices();
        Rect rect = null;

        if (!faces.isEmpty()) {
            if (!faces.contains(meteringFaceIndex)) {
                meteringFaceIndex = faces.get(0);
            }
            rect = faceRects[meteringFaceIndex];
        }
        return rect;
    }

    private boolean smoothingActive = true;
    private boolean makeupActive = true;
    private boolean meteringAllowed = true;
    private boolean meteringActive;
    private final boolean reversedSensor;

    /**
     * Offsets by previewRotation. getSensorRotationNoOffset below uses a fixed 90.
     */
    private int getSensorRotation() {
        synchronized (sensorLock) {
            return computeRotation(sensor, gravityValues, previewRotation);
        }
    }

    int getSensorRotationNoOffset() {
        synchronized (sensorLock) {
            return computeRotation(sensor, gravityValues, 90);
        }
    }

    /**
     * Example with an offset of 90: gravity (9.8, 0, 0) has |x| > |y| + 3 and x > 0, giving
     * (90+270)%360 = 0. Gravity (0, 9.8, 0) gives 90, and (0, -9.8, 0) gives 270. An all-zero
     * reading, a null sensor or |z| > 9.2 always gives 90.
     */
    private static int computeRotation(Sensor sensor, float[] gravityValues, int dummyRotation) {
        int result;
        if (sensor == null || (Math.abs(gravityValues[0]) < 0.01 && Math.abs(gravityValues[1]) < 0.01 && Math.abs(gravityValues[2]) < 0.01)) {
            result = 90;
        } else if (Math.abs(gravityValues[2]) > 9.2f) {
            result = 90;
        } else if (Math.abs(gravityValues[0]) > Math.abs(gravityValues[1]) + 3.0f) {
            if (gravityValues[0] > 0.0f) {
                result = (dummyRotation + 270) % 360;
            } else {
                result = (dummyRotation + 90) % 360;
            }
        } else if (gravityValues[1] > 0.0f) {
            result = dummyRotation;
        } else {
            result = (dummyRotation + 180) % 360;
        }
        return result;
    }

    public void setMakeupActive(boolean active) {
        updateSmoothing(active, false);
    }

    /**
     * Smoothing is on only while makeup is active and smoothing is wanted or forced. Example: with
     * makeupActive false it stays off even when smoothingActive is true. The engine and the filter
     * receive the same value.
     */
    private void updateSmoothing(boolean active, boolean force) {
        this.makeupActive = active;
        final boolean smoothing = this.makeupActive && (smoothingActive || force);
        synchronized (venusEngine) {
            venusEngine.setSkinSmoothing(smoothing, 70);
        }
        makeupFilter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.SMOOTH, smoothing);
    }

    /**
     * Reapplies through setMakeupActive with the unchanged makeupActive, so the new smoothing flag
     * takes effect immediately.
     */
    public void setSmoothingActive(boolean active) {
        this.smoothingActive = active;
        setMakeupActive(this.makeupActive);
    }

    public void setMeteringAllowed(boolean meteringAllowed) {
        this.meteringAllowed = meteringAllowed;
    }

    /**
     * faceWidth and faceHeight are half-sizes, so faceArea is a quarter of the rectangle's area,
     * consistently from frame to frame. A refocus needs a centre shift above 100 px, or an area
     * outside 0.5–1.5× the last one, plus 200 ms since the last metering and the last manual
     * focus. After a reset lastFaceArea is 0, so any positive area triggers.
     */
    private void meterAt(Rect rect) {
        final Rect meteringRect = new Rect(rect);
        final int faceX = (meteringRect.left + meteringRect.right) / 2;
        final int faceY = (meteringRect.top + meteringRect.bottom) / 2;
        final int faceWidth = (meteringRect.right - meteringRect.left) / 2;
        final int faceHeight = (meteringRect.bottom - meteringRect.top) / 2;

        final int deltaX = lastFaceX - faceX;
        final int deltaY = lastFaceY - faceY;
        final int faceArea = faceWidth * faceHeight;
        final int minArea = (int) (lastFaceArea * 0.5f);
        final int maxArea = (int) (lastFaceArea * 1.5f);

        final long now = System.currentTimeMillis();

        final long onTakeZoom = meteringListener.getLastManualFocusTime();

        if ((deltaX * deltaX + deltaY * deltaY > 10000 || faceArea > maxArea || faceArea < minArea) && now - lastMeteringTime > 200 && now - onTakeZoom > 200) {
            float scaleFactor;
            // Example: a 1280x720 preview at rotation 90 on a 1080 px wide screen gives a scale of
            // 1080/720 = 1.5, so faceX 300 maps to 450. Requires meteringListener from
            // setMeteringListener.
            if (previewRotation == 90 || previewRotation == 270) {
                scaleFactor = screenWidth / previewSize.height;
            } else {
                scaleFactor = screenWidth / previewSize.width;
            }
            meteringListener.focusAt(cameraView, faceX * scaleFactor, faceY * scaleFactor, true);
            lastFaceX = faceX;
            lastFaceY = faceY;
            lastFaceArea = faceArea;
            lastMeteringTime = now;
        }
    }

    /**
     * Zero until the first event, which computeRotation treats as no reading.
     */
    private final float[] gravityValues = {0, 0, 0};
    private final Object sensorLock = new Object();

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        /* no-op */
    }

    /**
     * Remaps the raw axes to the current display rotation. Example: ROTATION_90 turns raw (9.8, 0,
     * 0) into (0, 9.8, 0). Any other rotation value keeps the previous readings. A reversed sensor
     * replaces everything with the negated raw values, whatever the display rotation.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (sensorLock) {
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    gravityValues[0] = event.values[0];
                    gravityValues[1] = event.values[1];
                    gravityValues[2] = event.values[2];
                    break;
                case Surface.ROTATION_90:
                    gravityValues[0] = -event.values[1];
                    gravityValues[1] = event.values[0];
                    gravityValues[2] = event.values[2];
                    break;
                case Surface.ROTATION_180:
                    gravityValues[0] = -event.values[0];
                    gravityValues[1] = -event.values[1];
                    gravityValues[2] = event.values[2];
                    break;
                case Surface.ROTATION_270:
                    gravityValues[0] = event.values[1];
                    gravityValues[1] = -event.values[0];
                    gravityValues[2] = event.values[2];
                    break;
            }
            if (reversedSensor) {
                gravityValues[0] = -event.values[0];
                gravityValues[1] = -event.values[1];
                gravityValues[2] = -event.values[2];
            }
        }
    }

    /**
     * onPreExecute clears the flag before the background step, and doInBackground sets it on a
     * pool thread, after which processFrame starts analysing frames.
     */
    private class FaceDetectionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            faceDetecting = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            faceDetecting = true;
            return null;
        }
    }


    /**
     * Folds the per-face settings into engine-wide flags, updating each face's layer at index i+1
     * as it goes. ba holds each face's SKIN_TONER flag and ar is all zeros. It runs inside
     * processFrame's engine monitor, so the nested synchronized block re-enters the same lock.
     */
    private void updateBeautyState() {
        final boolean[] ba = new boolean[faceCount];
        final int[] ar = new int[faceCount];
        boolean trackFace = false;
        boolean makeBeauty = false;
        boolean analyzeEyes = false;
        boolean makeFaceArt = false;

        for (int i = 0; i < faceCount; ++i) {
            final BeautyParams beautyParams = BeautyParams.forFace(i);
            beautyLayers.get(i + 1).update(beautyParams);
            makeBeauty |= beautyParams.isEnabled(BeautyMode.EYE_BROW);
            analyzeEyes |= beautyParams.isEnabled(BeautyMode.EYE_CONTACT);
            ba[i] = beautyParams.isEnabled(BeautyMode.SKIN_TONER);
            ar[i] = 0;
            trackFace |= beautyParams.needsFaceTracking();
            makeFaceArt |= beautyParams.isEnabled(BeautyMode.FACE_ART);
        }

        synchronized (venusEngine) {
            final boolean stickerLoaded = stickerController.isLoaded();
            final boolean[] trackingFlags = stickerController.getTrackingFlags();
            venusEngine.analyze(makeBeauty, nullBeautyLayer, analyzeEyes, stickerLoaded, ba, ar, trackingFlags, beautyStates, trackFace, makeFaceArt);
        }
    }

    private final BeautyLayer.BeautyState[] beautyStates;
    private final List<BeautyLayer> beautyLayers;

    /** The effects shown on any face now. */
    List<BeautyMode> getAppliedEffects() {
        // The EnumSet removes duplicates and keeps enum declaration order, so a mode enabled on
        // two faces appears once.
        final java.util.Set<BeautyMode> modes = java.util.EnumSet.noneOf(BeautyMode.class);
        for (int i = 0; i < faceCount; ++i) {
            for (BeautyMode mode : BeautyMode.values()) {
                if (BeautyParams.forFace(i).isEnabled(mode)) {
                    modes.add(mode);
                }
            }
        }
        return new java.util.ArrayList<>(modes);
    }

    public int getFaceCount() {
        // Counts the tracker's current detected indices rather than faceRects, whose size is
        // always faceCount.
        return faceDetector.getDetectedFaceIndices().size();
    }

    /**
     * Mutable holder passed from the camera to the frame thread. The renderer receives data, size
     * and timestamp through toFrame, while processFrame reads callback and mirrored directly.
     */
    public static final class FrameData {
        public byte[] data;
        public int width;
        public int height;
        public GPUImageRenderer.ValueCallback<? super GPUImageRenderer.Frame> callback;
        public long timestamp = -1L;
        public boolean mirrored;

        /**
         * Copies only data, width, height and timestamp. A timestamp that was never set is passed
         * on as -1.
         */
        static GPUImageRenderer.Frame toFrame(FrameData frameData) {
            return GPUImageRenderer.Frame.builder()
                    .data(frameData.data)
                    .width(frameData.width)
                    .height(frameData.height)
                    .timestamp(frameData.timestamp)
                    .build();
        }
    }
}
