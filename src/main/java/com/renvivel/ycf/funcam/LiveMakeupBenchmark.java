/*
 * Measures GPU throughput by letting a renderer draw on a GLSurfaceView for a fixed time and
 * turning its frame count into a score. It also maps a camera's preview sizes and a score to a
 * recording configuration. start() shows the surface, runs the benchmark on a pool thread,
 * delivers the score through the callback on that thread, and then hides the surface on the UI
 * thread. selectConfig tries the encoding profiles from largest to smallest and needs an exact
 * preview-size match with enough score. Failing that, it takes the smallest profile's size, and
 * failing that, the size closest in area.
 */
package com.renvivel.ycf.funcam;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.Log;

import java.util.List;

public final class LiveMakeupBenchmark {
    public interface ResultCallback {
        void onScoreComputed(float score);
    }

    private final GLSurfaceView surfaceView;
    private final BenchmarkRenderer renderer;
    private final ResultCallback callback;
    /**
     * Cleared when a run starts and set once the score exists, just before the callback fires.
     */
    private boolean benchmarkDone;

    public LiveMakeupBenchmark(GLSurfaceView surfaceView, ResultCallback callback) {
        this.surfaceView = surfaceView;
        this.callback = callback;

        // A GLES 2 context has to be requested before setRenderer is called.
        surfaceView.setEGLContextClientVersion(2);
        renderer = new BenchmarkRenderer();
        surfaceView.setRenderer(renderer);
        renderer.attach(surfaceView);
    }

    public boolean isBenchmarkDone() {
        return benchmarkDone;
    }

    public void start() {
        benchmarkDone = false;
        // The thread pool executor keeps this task from queuing behind other AsyncTasks on the
        // default serial executor.
        new BenchmarkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BenchmarkTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            surfaceView.setVisibility(View.VISIBLE);
            benchmarkDone = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // runBenchmark blocks for about 2.5 s, which is why it runs here. The callback runs on
            // this background thread, before onPostExecute hides the surface.
            final float score = runBenchmark();

            benchmarkDone = true;
            if (callback != null) {
                callback.onScoreComputed(score);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideSurface(aVoid);
        }

        protected void hideSurface(Void aVoid) {
            surfaceView.setVisibility(View.GONE);
        }
    }

    private float runBenchmark() {
        // Renders at 1280×720. The score is frames per second times 0.35, so 100 frames in 2.5 s
        // gives 40 fps and a score of 14.0. If the sleep is interrupted, the count is read early
        // but is still divided by 2.5.
        renderer.setSize(1280, 720);
        renderer.start();
        try {
            Thread.sleep(2500);
        } catch (InterruptedException e) {
            Log.d("LiveMakeupBenchmark", "CheckGPUPerformance", e);
        }

        return (renderer.getFrameCount() / 2.5f) * 0.35f;
    }

    private static RecordingConfig matchProfile(List<Camera.Size> cameraSizes, EncodingProfile profile, float scorePerfactor, float score0) {
        for (Camera.Size size : cameraSizes) {
            if (size.width != profile.cameraSize.width || size.height != profile.cameraSize.height) {
                continue;
            }

            // 921600 is 1280×720, the benchmark size, so the score is scaled by benchmark pixels
            // over cropped pixels. With scorePerfactor 14, a 1440×1080 crop gives
            // 921600*14/1555200 ≈ 8.30, and a 640×480 crop gives 42.
            final float score = 921600f * scorePerfactor / (profile.croppedSize.width * profile
                                    .croppedSize.height);

            if (score >= score0) {
                return new RecordingConfig.Builder().setPreviewSize(size).setScore(score).build();
            }
            // Only the first size with the profile's exact dimensions is considered. If its score
            // is below score0, the profile is rejected.
            break;
        }
        return null;
    }

    public static RecordingConfig selectConfig(List<Camera.Size> cameraSizes, float scorePerfactor, float score0) {
        // Each fallback runs only when the one before returned null. An empty size list makes all
        // three return null.
        RecordingConfig config = matchAnyProfile(cameraSizes, scorePerfactor, score0);
        if (config == null) {
            config = matchDefaultProfile(cameraSizes);

            if (config == null) {
                config = findClosestSize(cameraSizes);
            }
        }
        return config;
    }

    private static RecordingConfig matchAnyProfile(List<Camera.Size> cameraSizes, float scorePerfactor, float score0) {
        RecordingConfig config;
        // Profiles are in declaration order, largest first, so the first match is the biggest crop
        // the score allows. The cropped size and bitrate are added to the matched config, and its
        // score is kept.
        for (EncodingProfile profile : profiles) {
            config = matchProfile(cameraSizes, profile, scorePerfactor, score0);
            if (config == null) {
                continue;
            }
            config = new RecordingConfig.Builder(config)
                .setCroppedSize(profile.croppedSize)
                .setVideoBitRate(profile.videoBitRate).build();
            return config;
        }
        return null;
    }

    private static RecordingConfig matchDefaultProfile(List<Camera.Size> cameraSizes) {
        for (Camera.Size size : cameraSizes) {
            if (size.width == smallestProfile.cameraSize.width && size.height == smallestProfile.cameraSize.height) {
                // This config's score stays at the Builder default of -1.
                return new RecordingConfig.Builder()
                    .setPreviewSize(size)
                    .setCroppedSize(smallestProfile.croppedSize)
                    .setVideoBitRate(smallestProfile.videoBitRate)
                    .build();
            }
        }
        return null;
    }

    private static RecordingConfig findClosestSize(List<Camera.Size> cameraSizes) {
        int minDiff = Integer.MAX_VALUE;
        RecordingConfig config = null;

        for (Camera.Size size : cameraSizes) {
            // Picks the size whose pixel count is nearest 640×480 = 307200. For example, 720×480
            // (diff 38400) beats 1280×720 (diff 614400). The strict < keeps the earlier size on a
            // tie.
            int diff = Math.abs(size.width * size.height - smallestProfile.cameraSize.width * smallestProfile.cameraSize.height);
            if (diff < minDiff) {
                config = new RecordingConfig.Builder()
                    .setPreviewSize(size)
                    .setCroppedSize(fitPreviewSize(size.width, size.height))
                    .setVideoBitRate(smallestProfile.videoBitRate)
                    .build();
            } else {
                continue;
            }
            minDiff = diff;
        }

        return config;
    }

    private static Dimensions fitPreviewSize(final int previewWidth, final int previewHeight) {
        // Crops to 4:3 inside the preview. A preview narrower than 4:3 keeps its width and gets
        // height floor(w*3/4), capped at its own height. Otherwise it keeps its height and gets
        // width floor(h*4/3), capped at its own width. For 1280×720 this gives alignSize(960) ×
        // alignSize(720).
        if (previewWidth / (double) previewHeight < 1.3333333333333333) {
            final int fitHeight = LiveRecordingFilter.alignSize((int) Math.floor(previewWidth / 4d * 3d));
            return new Dimensions(LiveRecordingFilter.alignSize(previewWidth), LiveRecordingFilter.alignSize(Math.min(fitHeight, previewHeight)));
        } else {
            final int fitWidth = LiveRecordingFilter.alignSize((int) Math.floor(previewHeight / 3d * 4d));
            return new Dimensions(LiveRecordingFilter.alignSize(Math.min(fitWidth, previewWidth)), LiveRecordingFilter.alignSize(previewHeight));
        }
    }

    public static final class Dimensions {
        public final int width;
        public final int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /*
     * Profiles of preview size => video size and videoBitRate
     */
    private enum EncodingProfile {
        PREVIEW_1440_1080(new LiveMakeupBenchmark.Dimensions(1440, 1080), new LiveMakeupBenchmark.Dimensions(1440, 1080), 4000000),
        PREVIEW_1280_960(new LiveMakeupBenchmark.Dimensions(1280, 960), new LiveMakeupBenchmark.Dimensions(1280, 960), 4000000),
        PREVIEW_1024_768(new LiveMakeupBenchmark.Dimensions(1024, 768), new LiveMakeupBenchmark.Dimensions(1024, 768), 2800000),
        PREVIEW_960_720(new LiveMakeupBenchmark.Dimensions(960, 720), new LiveMakeupBenchmark.Dimensions(960, 720), 2400000),
        PREVIEW_800_600(new LiveMakeupBenchmark.Dimensions(800, 600), new LiveMakeupBenchmark.Dimensions(800, 600), 2000000),
        PREVIEW_640_480(new LiveMakeupBenchmark.Dimensions(640, 480), new LiveMakeupBenchmark.Dimensions(640, 480), 1200000);

        final LiveMakeupBenchmark.Dimensions cameraSize;
        final LiveMakeupBenchmark.Dimensions croppedSize;
        final int videoBitRate;

        EncodingProfile(LiveMakeupBenchmark.Dimensions cameraSize, LiveMakeupBenchmark.Dimensions croppedSize, int videoBitRate) {
            this.cameraSize = cameraSize;
            this.croppedSize = croppedSize;
            this.videoBitRate = videoBitRate;
        }
    }

    private static final List<EncodingProfile>
            profiles = ImmutableList.<EncodingProfile>builder().add(EncodingProfile.values()).build();

    /**
     * The last element of the list, which is PREVIEW_640_480.
     */
    private static final EncodingProfile smallestProfile = profiles.get(profiles.size() - 1);

    public static final class RecordingConfig {
        public final Camera.Size previewSize;
        public final Dimensions croppedSize;
        public final float score;
        public final int videoBitRate;

        private RecordingConfig(Builder builder) {
            previewSize = builder.previewSize;
            croppedSize = builder.croppedSize;
            score = builder.score;
            videoBitRate = builder.videoBitRate;
        }

        static final class Builder {
            private Camera.Size previewSize;
            private Dimensions croppedSize;
            /**
             * These defaults hold unless a setter is called; -1 marks a config that was never
             * scored.
             */
            private float score = -1;
            private int videoBitRate = 3000000;

            public Builder() {
            }

            /**
             * Copies every field, so a built config can be extended, as matchAnyProfile does.
             */
            public Builder(RecordingConfig config) {
                this.previewSize = config.previewSize;
                this.croppedSize = config.croppedSize;
                this.score = config.score;
                this.videoBitRate = config.videoBitRate;
            }

            public Builder setPreviewSize(Camera.Size previewSize) {
                this.previewSize = previewSize;
                return this;
            }

            public Builder setCroppedSize(Dimensions croppedSize) {
                this.croppedSize = croppedSize;
                return this;
            }

            public Builder setScore(float score) {
                this.score = score;
                return this;
            }

            public Builder setVideoBitRate(int videoBitRate) {
                this.videoBitRate = videoBitRate;
                return this;
            }

            public RecordingConfig build() {
                return new RecordingConfig(this);
            }
        }
    }
}
