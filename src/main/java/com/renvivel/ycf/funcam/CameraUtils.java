/*
 * Static helpers for the legacy Camera API: camera lookup, orientation, parameter checks, NV21
 * cropping and device capability tests. Every lookup goes through getCameraInfo, which fills a
 * fresh CameraInfo on each call. The parameter helpers only read or change a Parameters object;
 * the caller must still apply it to the camera. The memory tests use the context stored by init
 * and fall back to the Globals instance when init was not called. The nested Video class gathers
 * the recording checks and a process-wide recording flag.
 */
package com.renvivel.ycf.funcam;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.Surface;

import com.renvivel.ycf.Globals;

import java.util.Comparator;
import java.util.List;

/**
 * Camera helpers of the fun camera: camera ids and facings, orientation, preview parameters and
 * what the device supports.
 */
public final class CameraUtils {

    /** Sorts camera sizes by area, the largest first. */
    public static final Comparator<Camera.Size> SIZE_COMPARATOR = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // The area is computed as a long so large sizes cannot overflow int; rhs comes first
            // so that, for example, 1920x1080 sorts before 1280x720.
            return Long.compare((long) rhs.width * rhs.height, (long) lhs.width * lhs.height);
        }
    };

    /**
     * This is 1.5 GiB of total RAM.
     */
    private static final long LOW_END_MEMORY_BYTES = 1536L * 1024 * 1024;

    private static volatile Context appContext;

    private CameraUtils() {
    }

    public static void init(Context context) {
        // Only the application context is stored, so an Activity passed in is not held by this
        // static field.
        appContext = context.getApplicationContext();
    }

    private static Context context() {
        return appContext != null ? appContext : Globals.getInstance();
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    public static int getCameraFacing(int cameraId) {
        return getCameraInfo(cameraId).facing;
    }

    /** The first camera with the given facing, else camera 0. */
    public static int getCameraId(int cameraFacing) {
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            if (getCameraFacing(i) == cameraFacing) {
                return i;
            }
        }
        // This fallback also covers the case where there are no cameras at all, so the returned id
        // may not have the requested facing; hasCamera tells the cases apart.
        return 0;
    }

    public static boolean hasCamera(int cameraFacing) {
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            if (getCameraFacing(i) == cameraFacing) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupported() {
        return Camera.getNumberOfCameras() > 0;
    }

    /** A front camera mounted at 90 degrees instead of the usual 270 gives upside-down frames. */
    public static boolean isSensorReversed() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
                && getCameraInfo(getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)).orientation == 90;
    }

    public static boolean isLowEndDevice() {
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // The totalMem > 0 check skips the memory test when no value was reported; the low-RAM
        // flag, less than 1.5 GiB, or fewer than four cores each marks the device as low end.
        return am.isLowRamDevice() || (memoryInfo.totalMem > 0 && memoryInfo.totalMem < LOW_END_MEMORY_BYTES)
                || Runtime.getRuntime().availableProcessors() < 4;
    }

    public static boolean isLivePreviewSupported() {
        return !isLowEndDevice();
    }

    private static int degrees(int rotation) {
        switch (rotation) {
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        default:
            return 0;
        }
    }

    public static int getDisplayOrientation(int rotation, int cameraId) {
        Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the sum is negated: orientation 270 with rotation
            // 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees(rotation)) % 360) % 360;
        }
        // For a back camera the rotation is subtracted and the result kept in 0..359: orientation
        // 90 with rotation 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees(rotation) + 360) % 360;
    }

    public static int getPictureRotation(int rotation, int cameraId) {
        Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera's picture the rotation is subtracted: orientation 270 with
            // rotation 90 gives 180.
            return (info.orientation - degrees(rotation) + 360) % 360;
        }
        // For a back camera's picture the angles add: orientation 90 with rotation 90 gives 180.
        return (info.orientation + degrees(rotation)) % 360;
    }

    public static boolean isFlipSupported(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public static boolean isAutoFocusSupported(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /** Picks the supported fps range with the highest fixed maximum, for steady video. */
    public static void applyVideoFpsRange(Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        // Rates are in fps times 1000. A tie on the maximum goes to the higher minimum, so of
        // [15000,30000] and [30000,30000] the second wins.
        int[] best = ranges.get(0);
        for (int[] range : ranges) {
            if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                    || (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                    && range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] > best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])) {
                best = range;
            }
        }
        parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    /** Crops an NV21 frame of width x height in place to rect (even bounds); the result starts at index 0. */
    public static void cropNV21(byte[] data, int width, int height, Rect rect) {
        // Bounds are rounded down to even values because each 2x2 block of luma shares one VU
        // pair; for example, left 101 becomes 100.
        final int left = rect.left & ~1;
        final int top = rect.top & ~1;
        final int w = rect.width() & ~1;
        final int h = rect.height() & ~1;
        int out = 0;
        for (int y = 0; y < h; ++y) {
            // Each row moves to an offset no greater than its source, so writing forward never
            // overwrites luma bytes that are still to be copied.
            System.arraycopy(data, (top + y) * width + left, data, out, w);
            out += w;
        }
        // The interleaved chroma plane follows the luma plane. Each of its rows covers two luma
        // rows, so h/2 rows are read from row top/2, and each keeps w bytes, which is w/2 VU
        // pairs. Only the first w*h*3/2 bytes of the array then hold the crop.
        final int uvStart = width * height;
        for (int y = 0; y < h / 2; ++y) {
            System.arraycopy(data, uvStart + (top / 2 + y) * width + left, data, out, w);
            out += w;
        }
    }

    /**
     * Euclid's algorithm: gcd(1920, 1080) passes through the remainders 840, 240 and 120 and
     * returns 120. With b equal to 0, a is returned unchanged.
     */
    public static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    /** Video recording support: an H.264 encoder, the OS and the memory it needs. */
    public static final class Video {
        /**
         * This is 128 MiB of Java heap, as reported by Runtime.maxMemory.
         */
        private static final long MIN_HEAP_BYTES = 128L * 1024 * 1024;
        private static volatile boolean recording;

        private Video() {
        }

        /**
         * Thanks to short-circuit evaluation, the codec scan in isUnsupportedDevice runs only
         * after the OS and memory tests pass.
         */
        public static boolean isSupported() {
            return isOsSupported() && hasEnoughMemory() && !isUnsupportedDevice();
        }

        public static boolean isOsSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        }

        public static boolean hasEnoughMemory() {
            return Runtime.getRuntime().maxMemory() >= MIN_HEAP_BYTES;
        }

        /** A device without an H.264 encoder cannot record. */
        public static boolean isUnsupportedDevice() {
            // Any encoder that lists the H.264 MIME type counts; once one is found the search
            // stops.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    for (String type : info.getSupportedTypes()) {
                        if ("video/avc".equalsIgnoreCase(type)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        public static boolean isRecording() {
            return recording;
        }

        static void setRecording(boolean value) {
            recording = value;
        }
    }
}
