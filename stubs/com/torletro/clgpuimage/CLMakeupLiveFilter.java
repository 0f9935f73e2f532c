// Stand-in for the GPU renderer's live makeup filter (not rebuilt).
package com.torletro.clgpuimage;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the GPU renderer's live makeup filter (not rebuilt): it keeps which features are
 * enabled and the makeup data it is given, and draws the camera frame unchanged.
 */
public class CLMakeupLiveFilter extends CLBaseFilter {
    public enum MakeupLiveFeatures {
        SMOOTH, FOUNDATION, LIPSTICK, EYESHADOW, EYELASH, EYELINER, EYEBROW, EYEBROW_TRIMMING, EYECONTACTS, BLUSH, FACEART, OBJECT3D, FACE_DISTORTION
    }

    public enum CaptureFrameType {
        NONE,
        CAPTURE_AFTER_MAKEUP_FILTERS
    }

    public enum FilterCapacityMode {
        YOUCAM_FUN_MODE
    }

    /** Brightness range of the live frame. */
    public static class LiveDynamicRangeMetadata {
        public float[] min_rgb = {0f, 0f, 0f};
        public float[] max_rgb = {1f, 1f, 1f};

        public void Copy(LiveDynamicRangeMetadata other) {
            min_rgb = other.min_rgb.clone();
            max_rgb = other.max_rgb.clone();
        }
    }

    /** The face art texture of one look and its size. */
    public static class LiveFaceArtTemplate {
        public Bitmap faceart_template;
        public int texture_width;
        public int texture_height;
    }

    /** A 3D accessory model: its four materials. */
    public static class LiveObject3DModel {
        public LiveObject3DMaterialData ambient_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData diffuse_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData specular_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData environment_data = new LiveObject3DMaterialData();
    }

    /** The material of a 3D model: its texture file name, "" for none. */
    public static class LiveObject3DMaterialData {
        public String texture_image = "";
    }

    private final Set<MakeupLiveFeatures> enabled = EnumSet.noneOf(MakeupLiveFeatures.class);
    private CaptureFrameType captureFrameType = CaptureFrameType.NONE;

    public CLMakeupLiveFilter(boolean gpuQualityOk, int cpuCount, int targetWidth, int targetHeight, int cpuMaxLoad, double[] initEyesLashPoints,
                              int previewWidth, int previewHeight, int viewWidth, int viewHeight, FilterCapacityMode mode, int threadCount) {
        keep("gpuQualityOk", gpuQualityOk);
        keep("mode", mode);
    }

    public void setFeatureEnabled(MakeupLiveFeatures feature, boolean on) {
        if (on) enabled.add(feature);
        else enabled.remove(feature);
    }

    public void setFaceFeatureEnabled(MakeupLiveFeatures feature, int faceIndex, boolean on) {
        keep(feature + "#" + faceIndex, on);
    }

    public void setCaptureFrameType(CaptureFrameType type) {
        captureFrameType = type;
    }

    /** A plain frame of the input size that setInputSize kept (the stand-in draws no pixels); null before it or for NONE. */
    public RotatedFramebufferFilter.CapturedFrame captureFrame(CaptureFrameType type) {
        final Object width = getParameter("inputWidth");
        final Object height = getParameter("inputHeight");
        if (type == CaptureFrameType.NONE || width == null || height == null) {
            return null;
        }
        return new RotatedFramebufferFilter.CapturedFrame(Bitmap.createBitmap((Integer) width, (Integer) height, Bitmap.Config.ARGB_8888));
    }

    public void resetFaceData() {
    }

    public void setInputSize(int width, int height) {
        keep("inputWidth", width);
        keep("inputHeight", height);
    }

    public void setRotation(int rotation) {
        keep("rotation", rotation);
    }

    public void setIntermediateData(byte[] data, int faceIndex) {
        keep("intermediate#" + faceIndex, data);
    }

    public void setFaceDistortionEnabled(boolean[] enabled) {
        keep("faceDistortion", enabled);
    }

    public void setFaceArtTemplate(LiveFaceArtTemplate template) {
        keep("faceArt", template);
    }

    public void setBlushModels(Bitmap[] models, int faceIndex) {
        keep("blushModels#" + faceIndex, models);
    }

    public void setBlushColor(int color, int faceIndex) {
        keep("blushColor#" + faceIndex, color);
    }

    public void setBlushIntensity(float intensity, int faceIndex) {
        keep("blushIntensity#" + faceIndex, intensity);
    }

    public void setEyeContactIntermediate(int[] data, int width, int height, int count, int faceIndex) {
        keep("eyeContact#" + faceIndex, data);
    }

    public void setEyebrowColor(int color) {
        keep("eyebrowColor", color);
    }

    public void setEyebrowModel(Bitmap model) {
        keep("eyebrowModel", model);
    }

    public void setEyebrowModelTop(PointF top) {
        keep("eyebrowModelTop", top);
    }

    public void setEyelashModelIntermediateAndColor(boolean left, byte[] data, int color, int faceIndex) {
        keep("eyelash#" + left + faceIndex, data);
    }

    public void setEyelinerModelIntermediateAndColor(boolean left, byte[] data, int color, int faceIndex) {
        keep("eyeliner#" + left + faceIndex, data);
    }

    public void setEyeshadowIntermediate(boolean left, int[] colors, byte[] data, byte[] alpha, int width, int height, int count, int faceIndex) {
        keep("eyeshadow#" + left + faceIndex, data);
    }

    public void setObject3DModels(List<LiveObject3DModel> models, Map<String, Bitmap> textures, List<LiveObject3DModel> occluders, int count, int faceIndex) {
        keep("object3DModels", models);
        keep("object3DOccluders", occluders);
    }

    public void setFoundationColors(int[][] colors) {
        keep("foundationColors", colors);
    }

    public void setFoundationIntensities(float[] intensities) {
        keep("foundationIntensities", intensities);
    }
}
