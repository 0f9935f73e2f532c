/*
 * Measures device performance once. It runs a GPU live-makeup benchmark on a full-screen
 * GLSurfaceView and a CPU face-detection timing on a sample asset in parallel, each filling a
 * field that starts at -1. Both paths call finishBenchmark, which proceeds only once both values
 * are non-negative. It then stores the fps values in preferences, marks the benchmark done, writes
 * text reports when storage permission is granted, and finishes with RESULT_OK. Front and back
 * preview sizes, listed on resume, pick a recording config per camera.
 */
package com.renvivel.ycf.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.FaceDetector;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.renvivel.ycf.R;
import com.renvivel.ycf.funcam.CameraUtils;
import com.renvivel.ycf.funcam.LiveMakeupBenchmark;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.RuntimePermissions;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FunCamBenchmarkActivity extends Activity {
    private static final String cpuBenchmarkPath = NetworkManager.exportFolder + "/CPU_benchmark.txt";
    private static final String gpuBenchmarkPath = NetworkManager.exportFolder + "/GPU_benchmark.txt";
    private LiveMakeupBenchmark benchmark;
    /**
     * -1 means not yet measured; finishBenchmark waits until both fields are at least 0.
     */
    private float gpuFps = -1.0f;
    private float cpuFps = -1.0f;
    /**
     * Set in onPause and read in the benchmark callback, which is not assumed to run on the UI
     * thread since it hands its result over with runOnUiThread.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private List<Size> frontPreviewSizes;
    private List<Size> backPreviewSizes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fun_cam_benchmark);

        // init gpu benchmark
        FrameLayout layout = (FrameLayout) findViewById(R.id.gpuBenchmarkLayout);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The GL surface is sized to the full display pixel dimensions, so the benchmark renders
        // at screen resolution.
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        GLSurfaceView surfaceView = new GLSurfaceView(this);
        layout.addView(surfaceView, new FrameLayout.LayoutParams(width, height));
        benchmark = new LiveMakeupBenchmark(surfaceView, benchmarkListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check camera permission
        List<String> requestedPermissions = Collections.singletonList("android.permission.CAMERA");
        // Without camera permission the screen finishes with no result and nothing is saved.
        if (!RuntimePermissions.hasPermissions(this, requestedPermissions)) {
            finish();
            return;
        }

        // list preview size
        frontPreviewSizes = listPreviewSizes(CameraInfo.CAMERA_FACING_FRONT);
        backPreviewSizes = listPreviewSizes(CameraInfo.CAMERA_FACING_BACK);

        // start
        startBenchmarks();
    }

    @Override
    protected void onPause() {
        paused.set(true);
        super.onPause();
    }

    /**
     * Back is ignored so the benchmark cannot be cancelled that way; pausing ends it instead.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private final LiveMakeupBenchmark.ResultCallback benchmarkListener = new LiveMakeupBenchmark.ResultCallback() {

        @Override
        public void onScoreComputed(final float score) {
            // A pause or an incomplete benchmark finishes the screen without storing anything or
            // setting a result.
            if (paused.get()) {
                finish();
                return;
            }

            if (!benchmark.isBenchmarkDone()) {
                finish();
                return;
            }

            // gpuFps is written on the UI thread, as cpuFps is in onPostExecute, so the two-value
            // check in finishBenchmark always runs on one thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gpuFps = score;
                    finishBenchmark();
                }
            });
        }
    };

    private void startBenchmarks() {
        // The GPU benchmark starts after a one-second delay, while the CPU face-detection task
        // starts immediately on the thread pool.
        new BenchmarkDelayThread().start();

        new FaceDetectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void finishBenchmark() {
        // The first finisher returns here and the second proceeds. For example, cpuFps 30 arriving
        // first with gpuFps -1 returns; a later gpuFps 24 stores video fps min(30, 24) = 24.
        if (gpuFps < 0 || cpuFps < 0) {
            return;
        }

        PreferenceHelper.setFloat("GPU_BENCHMARK_CPU_FPS", cpuFps);
        PreferenceHelper.setFloat("GPU_BENCHMARK_GPU_FPS", gpuFps);

        PreferenceHelper.setFloat("GPU_BENCHMARK_FPS", gpuFps);
        PreferenceHelper.setFloat("GPU_BENCHMARK_VIDEO_FPS", Math.min(cpuFps, gpuFps));
        PreferenceHelper.setGpuBenchmarkDone();

        writeCpuResult();
        writeGpuResult();

        setResult(RESULT_OK);
        finish();
    }

    private void writeCpuResult() {
        String result = String.format(Locale.US, "benchmark fps: %.3f\n", cpuFps);
        Log.error("CPU_BENCHMARK", result);
        if (RuntimePermissions.hasPermissions(this, Collections.singletonList("android.permission.WRITE_EXTERNAL_STORAGE"))) {
            writeFile(cpuBenchmarkPath, result);
        }
    }

    private void writeGpuResult() {
        // Each camera's config is chosen from its preview sizes using the measured GPU fps and
        // 15.0f; a null list leaves that camera out of the report.
        LiveMakeupBenchmark.RecordingConfig front = null, back = null;
        if (frontPreviewSizes != null) {
            front = LiveMakeupBenchmark.selectConfig(frontPreviewSizes, gpuFps, 15.0f);
        }
        if (backPreviewSizes != null) {
            back = LiveMakeupBenchmark.selectConfig(backPreviewSizes, gpuFps, 15.0f);
        }

        StringBuilder builder = new StringBuilder();

        // show benchmark fps
        builder.append(String.format(Locale.US, "benchmark fps: %.3f\n", gpuFps));

        if (front != null) {
            builder.append("\n==== Front ====\n");
            builder.append(String.format(Locale.US, "preview size: %d, %d\n", front.previewSize.width, front.previewSize.height));
            builder.append(String.format(Locale.US, "estimate fps: %.3f\n", front.score));
            PreferenceHelper.setFloat("GPU_BENCHMARK_ESTIMATE_FPS_FRONT", front.score);
        }

        if (back != null) {
            builder.append("\n==== Back ====\n");
            builder.append(String.format(Locale.US, "preview size: %d, %d\n", back.previewSize.width, back.previewSize.height));
            builder.append(String.format(Locale.US, "estimate fps: %.3f\n", back.score));
            PreferenceHelper.setFloat("GPU_BENCHMARK_ESTIMATE_FPS_BACK", back.score);
        }

        String result = builder.toString();
        Log.error("GPU_BENCHMARK", result);
        if (RuntimePermissions.hasPermissions(this, Collections.singletonList("android.permission.WRITE_EXTERNAL_STORAGE"))) {
            writeFile(gpuBenchmarkPath, result);
        }
    }

    private static void writeFile(String path, String data) {
        // Writing is skipped when storage is not writable; write errors are logged, not thrown,
        // and the writer is always closed.
        if (!NetworkManager.isStorageWritable())
            return;
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new File(path));
            pw.write(data);
            pw.flush();
        } catch (Exception e) {
            Log.warn("FunCamBenchmarkActivity", "writeFile", e);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    private final class BenchmarkDelayThread extends Thread {
        @Override
        public void run() {
            // sleep for a while before starting
            try {
                // An interrupted sleep is only logged, and the GPU benchmark still starts.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.warn("FunCamBenchmarkActivity", "DoTesting", e);
            }

            // start gpu benchmark
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The benchmark is started on the UI thread even though the delay ran on a
                    // worker thread.
                    benchmark.start();
                }
            });
        }
    };

    private final class FaceDetectTask extends AsyncTask<Void, Void, Float> {

        private FaceDetector faceDetector;
        private FaceDetector.Face[] faces;
        private Bitmap sampleBitmap;

        @Override
        protected void onPreExecute() {

            // The sample is loaded on the UI thread before the background work. The detector is
            // sized to the bitmap and finds at most one face.
            sampleBitmap = AssetUtils.loadBitmap("assets://sample/YouCamMakeup Sample-3.jpg");
            if (sampleBitmap != null) {
                faceDetector = new FaceDetector(sampleBitmap.getWidth(), sampleBitmap.getHeight(), 1);
                faces = new FaceDetector.Face[1];
            }
        }

        @Override
        protected Float doInBackground(Void... params) {
            Float ret;

            if (sampleBitmap == null) {
                // A missing sample yields 0 fps, which still counts as measured because 0 is not
                // below 0, so the benchmark completes with cpuFps 0.
                ret = 0.0f;
            } else {
                long startTime = System.nanoTime();
                int count = faceDetector.findFaces(sampleBitmap, faces);
                long endTime = System.nanoTime();
                long time = endTime - startTime;

                Log.verbose("FunCamBenchmarkActivity", "face count=" + count);
                for (int i = 0; i < count; i++) {
                    Log.verbose("FunCamBenchmarkActivity", describeFace(faces[i]));
                }

                // Rate from a single detection run: a run of 20,000,000 ns gives 1,000,000,000 /
                // 20,000,000 = 50.
                ret = (float) TimeUnit.SECONDS.toNanos(1) / time;
            }
            return ret;
        }

        private String describeFace(FaceDetector.Face face) {
            String ret = "Face confidence=" + face.confidence();
            ret += ", eyesDistance=" + face.eyesDistance();

            PointF p = new PointF();
            face.getMidPoint(p);
            ret += ", MidPoint=" + p;
            return ret;
        }

        @Override
        protected void onPostExecute(Float fps) {
            if (sampleBitmap != null) {
                sampleBitmap.recycle();
            }
            // The sample bitmap is recycled first, then the rate is scaled by 15, so 50 becomes a
            // stored cpuFps of 750.
            cpuFps = fps * 15f;
            finishBenchmark();
        }
    }

    private static List<Size> listPreviewSizes(int cameraFacing) {
        List<Size> ret = new ArrayList<>();
        // Returns an empty list when the camera is absent or cannot be opened; an opened camera is
        // always released.
        if (isCameraAvailable(cameraFacing)) {
            Camera camera = null;
            try {
                camera = Camera.open(CameraUtils.getCameraId(cameraFacing));
                ret = camera.getParameters().getSupportedPreviewSizes();
            } catch (Exception e) {
                Log.warn("FunCamBenchmarkActivity", "Cannot open camera. Facing: " + cameraFacing, e);
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
        }
        return ret;
    }

    private static boolean isCameraAvailable(int cameraFacing) {
        boolean ret = false;
        try {
            // Any Throwable from the lookup is treated as no camera at this facing.
            ret = CameraUtils.hasCamera(cameraFacing);
        } catch (Throwable e) {
            Log.warn("FunCamBenchmarkActivity", "isCameraExist", e);
        }
        return ret;
    }
}
