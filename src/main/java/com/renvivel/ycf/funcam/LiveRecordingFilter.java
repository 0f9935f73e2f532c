/*
 * Records the renderer's camera frames into an H.264 MP4 file. startRecording sets up an encoder
 * that takes YUV420 semi-planar input and an MP4 muxer. onValue then crops each accepted NV21
 * frame, reorders it to NV12 and queues it with a timestamp that counts only the time between
 * unpaused frames; drain then passes the encoded output to the muxer. The muxer gets its track and
 * starts only when the encoder reports its output format. stopRecording queues end of stream,
 * drains, and frees both; all public state-changing methods lock the instance, so frames and
 * start/stop calls never interleave.
 */
package com.renvivel.ycf.funcam;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.torletro.clgpuimage.GPUImageRenderer;
import com.pf.common.utility.Log;

import java.nio.ByteBuffer;

/**
 * Records the camera's frames into an H.264 MP4 file: each NV21 frame from the renderer goes to
 * the encoder while recording runs; pauses are left out of the file's time line.
 */
public final class LiveRecordingFilter implements GPUImageRenderer.ValueCallback<GPUImageRenderer.Frame> {

    private static final String TAG = "LiveRecordingFilter";
    private static final String MIME = "video/avc";
    private static final int FRAME_RATE = 30;
    /**
     * Each dequeue waits 10 ms at most.
     */
    private static final long TIMEOUT_US = 10000;

    /** Told the recorded length, in microseconds, after each frame. */
    public interface FrameListener {
        void onProgress(long micros);
    }

    /** Told what went wrong. */
    public interface StatusListener {
        void onCannotCreateMuxer(Exception e);

        void onCannotConfigureVideoEncoder(Exception e);

        void onCannotConfigureAudioEncoder(Exception e);

        void onCannotGetVideoOutputBuffer(Exception e);

        void onAudioNotInitialized();
    }

    public static final class Settings {
        final String path;
        final int width;
        final int height;
        final int videoBitRate;
        final int audioBitRate;
        final int orientation;
        final int viewOrientation;

        private Settings(Builder b) {
            path = b.path;
            width = b.width;
            height = b.height;
            videoBitRate = b.videoBitRate;
            audioBitRate = b.audioBitRate;
            // Brings any angle into 0..359 before it reaches the muxer, e.g. -90 gives (-90 + 360)
            // % 360 = 270, and 450 gives 90.
            orientation = ((b.orientation % 360) + 360) % 360;
            viewOrientation = b.viewOrientation;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** The file recorded to. */
        public String getName() {
            return path;
        }

        public int getFps() {
            return FRAME_RATE;
        }
    }

    public static final class Builder {
        private String path;
        private int width;
        private int height;
        private int videoBitRate;
        private int audioBitRate;
        private int orientation;
        private int viewOrientation;

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setBitRate(int videoBitRate, int audioBitRate) {
            this.videoBitRate = videoBitRate;
            this.audioBitRate = audioBitRate;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setViewOrientation(int viewOrientation) {
            this.viewOrientation = viewOrientation;
            return this;
        }

        public Settings build() {
            return new Settings(this);
        }
    }

    /** Encoders take sizes in whole macroblocks: rounds down to a multiple of 16. */
    public static int alignSize(int size) {
        // Clearing the low four bits gives, e.g., 1080 → 1072, while 720 stays 720.
        return size & ~15;
    }

    private FrameListener frameListener;
    private StatusListener statusListener;
    /**
     * Volatile because prepare and isReady take no lock, unlike the recording methods.
     */
    private volatile boolean ready;
    private Settings settings;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder's format arrives; until then drain writes nothing, and
     * releaseCodec stops the muxer only when this is set, since only then was it started.
     */
    private int track = -1;
    private boolean recording;
    private boolean paused;
    /**
     * -1 means no frame yet since start or pause, so the next frame adds no time.
     */
    private long lastFrameMicros = -1;
    /**
     * The presentation time given to each queued frame and to the end-of-stream buffer, and the
     * value reported as progress.
     */
    private long recordedMicros;
    /**
     * Reused by drain for every output buffer it dequeues.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /** Ready when the device has an H.264 encoder. */
    public void prepare() {
        ready = !CameraUtils.Video.isUnsupportedDevice();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * recording becomes true only after both the encoder and the muxer are up; on either failure
     * everything is released, the listener is told, and onValue keeps dropping frames.
     */
    public synchronized void startRecording(Settings settings) {
        this.settings = settings;
        recordedMicros = 0;
        lastFrameMicros = -1;
        paused = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, settings.width, settings.height);
            // Semi-planar means a Y plane followed by interleaved chroma, the layout toNv12
            // builds.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, settings.videoBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // Asks for a key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (Exception e) {
            Log.e(TAG, "configure encoder", e);
            releaseCodec();
            if (statusListener != null) {
                statusListener.onCannotConfigureVideoEncoder(e);
            }
            return;
        }
        try {
            muxer = new MediaMuxer(settings.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(settings.orientation);
        } catch (Exception e) {
            Log.e(TAG, "create muxer", e);
            releaseCodec();
            if (statusListener != null) {
                statusListener.onCannotCreateMuxer(e);
            }
            return;
        }
        recording = true;
    }

    public synchronized void pauseRecording() {
        paused = true;
        // Forgets the last frame so the pause adds nothing: last frame at 5.0 s, first frame after
        // resume at 9.0 s adds 0, and a frame at 9.033 s then adds 33 ms.
        lastFrameMicros = -1;
    }

    public synchronized void resumeRecording() {
        paused = false;
    }

    public synchronized void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            // If no input buffer frees up within 10 ms, no end-of-stream flag is queued, and drain
            // ends on its wait limit instead; any exception is only logged, and the codec is
            // released either way.
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, recordedMicros, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
        } catch (Exception e) {
            Log.e(TAG, "stop", e);
        }
        releaseCodec();
    }

    /** Takes one camera frame (NV21, at least the recording size). */
    @Override
    public synchronized void onValue(GPUImageRenderer.Frame frame) {
        // A frame smaller than the recording size is dropped, because toNv12 copies the top-left
        // region and would read past its end.
        if (!recording || paused || frame.width < settings.width || frame.height < settings.height) {
            return;
        }
        final long now = frame.timestamp > 0 ? frame.timestamp : System.nanoTime() / 1000;
        // Only forward steps count, so a repeated or earlier timestamp adds nothing and
        // presentation times never go backwards.
        if (lastFrameMicros >= 0 && now > lastFrameMicros) {
            recordedMicros += now - lastFrameMicros;
        }
        lastFrameMicros = now;
        try {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            // Without a free input buffer this frame is skipped, yet drain still runs and progress
            // is still reported.
            if (index >= 0) {
                ByteBuffer input = encoder.getInputBuffer(index);
                byte[] nv12 = toNv12(frame.data, frame.width, frame.height, settings.width, settings.height);
                input.clear();
                input.put(nv12);
                encoder.queueInputBuffer(index, 0, nv12.length, recordedMicros, 0);
            }
            drain(false);
        } catch (Exception e) {
            Log.e(TAG, "encode", e);
            if (statusListener != null) {
                statusListener.onCannotGetVideoOutputBuffer(e);
            }
        }
        if (frameListener != null) {
            frameListener.onProgress(recordedMicros);
        }
    }

    /** The top-left width x height of an NV21 frame, with chroma reordered to U,V. */
    private static byte[] toNv12(byte[] nv21, int frameWidth, int frameHeight, int width, int height) {
        // Full-size luma plus half as much chroma, e.g. 640x480 gives 307200 + 153600 = 460800
        // bytes.
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; ++y) {
            // Source rows are frameWidth apart, so a wider frame is cropped on the right.
            System.arraycopy(nv21, y * frameWidth, out, y * width, width);
        }
        // Chroma starts after the whole frame's luma. NV21 stores each pair as V,U, so the two
        // bytes are swapped: V0 U0 becomes U0 V0.
        final int uvIn = frameWidth * frameHeight;
        final int uvOut = width * height;
        // Chroma has half as many rows, each width bytes long (width/2 pairs).
        for (int y = 0; y < height / 2; ++y) {
            for (int x = 0; x < width; x += 2) {
                out[uvOut + y * width + x] = nv21[uvIn + y * frameWidth + x + 1];
                out[uvOut + y * width + x + 1] = nv21[uvIn + y * frameWidth + x];
            }
        }
        return out;
    }

    /**
     * With endOfStream false it returns at the first empty poll, so it only collects output that
     * is already ready.
     */
    private void drain(boolean endOfStream) {
        int waits = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end, waits up to 1 s for the encoder's last frames.
                if (!endOfStream || ++waits > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer must have its track and be started before any sample is written.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written as a sample, since addTrack already gave
                    // the muxer the output format.
                    info.size = 0;
                }
                if (info.size > 0 && track >= 0) {
                    // Narrows the buffer so the muxer reads only this sample.
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                // Each output buffer goes back to the encoder, which otherwise runs out of them.
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (endOfStream) {
                return;
            }
        }
    }

    /**
     * A failed encoder stop is logged and release still follows. Resetting track readies the next
     * recording.
     */
    private void releaseCodec() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception e) {
                Log.w(TAG, "encoder stop", e);
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            try {
                if (track >= 0) {
                    muxer.stop();
                }
            } catch (Exception e) {
                Log.w(TAG, "muxer stop", e);
            }
            muxer.release();
            muxer = null;
        }
        track = -1;
    }

    /** Ends a recording still running. */
    public synchronized void release() {
        stopRecording();
    }

    /** Frees the encoder for good. */
    public synchronized void dispose() {
        // Unlike release, also clears ready, so isReady stays false until prepare runs again.
        stopRecording();
        ready = false;
    }
}
