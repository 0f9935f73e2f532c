// Stand-in for the native makeup engine (see the class comment below).
package com.torletro.youcammakeup.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.torletro.youcammakeup.config.EngineConfig;
import com.torletro.youcammakeup.jniproxy.EyebrowAnalyzer;
import com.torletro.youcammakeup.jniproxy.EyebrowSettings;
import com.torletro.youcammakeup.jniproxy.FaceEar;
import com.torletro.youcammakeup.jniproxy.FaceEye;
import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FaceParams;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.FeatureBuffers;
import com.torletro.youcammakeup.jniproxy.FeatureQuad;
import com.torletro.youcammakeup.jniproxy.LookParameters;
import com.torletro.youcammakeup.jniproxy.UIEyebrowMode;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.torletro.youcammakeup.jniproxy.VN_Event_React;
import com.torletro.youcammakeup.jniproxy.VN_Event_Trigger;
import com.torletro.youcammakeup.jniproxy.VenusPoint;

import com.pf.ymk.annotation.ValueHolder;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLMakeupLiveLipStickFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native makeup engine (face tracking and live/still makeup). The engine is not
 * rebuilt: face detection reports one face placed from the image's own size (centred, 40% of its
 * short side wide), so the face tools can run; the makeup calls keep their settings and leave the
 * image as it is.
 */
public class MakeupEngine implements EyebrowAnalyzer {
    private EngineConfig config;
    private String dataPath;
    private int frameWidth;
    private int frameHeight;
    private int maxFaces = 1;
    private int shiftIndex;
    private boolean initialized;

    public void setConfig(EngineConfig config) {
        this.config = config;
    }

    public void setDataPath(String path) {
        this.dataPath = path;
    }

    public boolean init() {
        initialized = true;
        return true;
    }

    public void uninitialize() {
        initialized = false;
    }

    // ---- face detection ----

    /** The one face the stand-in finds in a w x h image. */
    public static Rect placeFace(int width, int height) {
        final int size = (int) (Math.min(width, height) * 0.4f);
        final int cx = width / 2;
        final int cy = height / 2;
        return new Rect(cx - size / 2, cy - size * 6 / 10, cx + size / 2, cy + size * 6 / 10);
    }

    /** Detects faces in a still photo: one face for any non-empty bitmap. */
    public List<FaceRect> detectFaces(Bitmap bitmap, UIImageOrientation orientation) {
        final List<FaceRect> faces = new ArrayList<>();
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return faces;
        final Rect r = placeFace(bitmap.getWidth(), bitmap.getHeight());
        final FaceRect face = new FaceRect();
        face.setLeft(r.left);
        face.setTop(r.top);
        face.setRight(r.right);
        face.setBottom(r.bottom);
        faces.add(face);
        return faces;
    }

    /** Places the landmarks of a face found by detectFaces inside its rect. */
    public boolean getFaceFeatures(FaceRect face, FaceFeatures out) {
        final float l = face.getLeft(), t = face.getTop(), w = face.getRight() - l, h = face.getBottom() - t;
        out.setLeftEye(eye(l + w * 0.3f, t + h * 0.4f, w * 0.1f));
        out.setRightEye(eye(l + w * 0.7f, t + h * 0.4f, w * 0.1f));
        out.setLeftBrow(quad(l + w * 0.3f, t + h * 0.28f, w * 0.12f, h * 0.03f));
        out.setRightBrow(quad(l + w * 0.7f, t + h * 0.28f, w * 0.12f, h * 0.03f));
        final FaceEar leftEar = new FaceEar();
        leftEar.setTop(new VenusPoint(l, t + h * 0.4f));
        leftEar.setBottom(new VenusPoint(l, t + h * 0.6f));
        out.setLeftEar(leftEar);
        final FaceEar rightEar = new FaceEar();
        rightEar.setTop(new VenusPoint(l + w, t + h * 0.4f));
        rightEar.setBottom(new VenusPoint(l + w, t + h * 0.6f));
        out.setRightEar(rightEar);
        return true;
    }

    private static FaceEye eye(float cx, float cy, float r) {
        final FaceEye eye = new FaceEye();
        eye.setCenter(new VenusPoint(cx, cy));
        eye.setLeft(new VenusPoint(cx - r, cy));
        eye.setRight(new VenusPoint(cx + r, cy));
        eye.setTop(new VenusPoint(cx, cy - r / 2));
        eye.setBottom(new VenusPoint(cx, cy + r / 2));
        return eye;
    }

    private static FeatureQuad quad(float cx, float cy, float rx, float ry) {
        final FeatureQuad quad = new FeatureQuad();
        quad.setLeft(new VenusPoint(cx - rx, cy));
        quad.setRight(new VenusPoint(cx + rx, cy));
        quad.setTop(new VenusPoint(cx, cy - ry));
        quad.setBottom(new VenusPoint(cx, cy + ry));
        return quad;
    }

    // ---- live camera ----

    public void setFrameData(byte[] data, int width, int height, int rotation, boolean mirrored, boolean front) {
        this.frameWidth = width;
        this.frameHeight = height;
    }

    /** Fills faceRects[0] with the placed face of the last frame; true when it has a face. */
    public boolean getFaceRects(Rect[] faceRects) {
        if (frameWidth <= 0 || frameHeight <= 0 || faceRects == null || faceRects.length == 0) return false;
        faceRects[0] = placeFace(frameWidth, frameHeight);
        return true;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFaceCount() {
        return frameWidth > 0 && frameHeight > 0 ? 1 : 0;
    }

    public int getMaxFaceCount() {
        return maxFaces;
    }

    public boolean setMaxDetectedFaceNumber(int count) {
        maxFaces = count;
        return true;
    }

    public boolean setMaxFaceNumber(int count) {
        return setMaxDetectedFaceNumber(count);
    }

    public int getShiftIndex() {
        return shiftIndex;
    }

    public boolean setShiftLook(int index) {
        shiftIndex = index;
        return true;
    }

    public void setDetectionSize(int width, int height) {
    }

    public void setTrackingSize(int width, int height) {
    }

    public void setPreviewParameters(int width, int height, int detectionMode, int trackingMode, int alignmentMode) {
    }

    public void setSkinSmoothing(boolean enabled, int strength) {
    }

    public void setEventTriggerAndReact(VN_Event_Trigger trigger, VN_Event_React react) {
    }

    public void setEyeModel(PointF[] points, int width, int height) {
    }

    public void setEyebrowModel(PointF[] points) {
    }

    public void setLipstickIntensity(int intensity, int gloss, int faceIndex) {
    }

    public void setLipstickProfile(CLMakeupLiveLipStickFilter.BlendMode mode, int colorCount, CLMakeupLiveLipStickFilter.LipStickProfile[] profiles, boolean multiply, int faceIndex) {
    }

    /** The stand-in leaves the output buffers as they are. */
    public void preprocessEyeshadow(int[] out, byte[][] models, int[] colors, int[] intensities, int modelCount, int modelWidth, int modelHeight, int width, int height,
                                    int[] specials, int channels, byte[] bufferA, byte[] bufferB) {
    }

    public void preprocessEyelash(byte[] out, byte[][] models, int intensity, int modelCount, int modelWidth, int modelHeight) {
    }

    public void preprocessEyeliner(byte[] out, byte[][] models, int intensity, int modelCount, int modelWidth, int modelHeight) {
    }

    public void preprocessEyeContact(int[] out, byte[] upper, byte[][] alphas, int[] colors, int modelCount, int intensity, int modelWidth, int modelHeight, int firstTracking, int secondTracking) {
    }

    /** The face art buffers are the camera's own (package-private) buffer objects. */
    public void updateFaceArt(Object[] faceArt, Object normal, Object fn, Object eT, Object diffEn, Object ft, Object specK, Object specAo, Object diffAo, Object faceartTmp) {
    }

    /** The stand-in has no 3D models to load: models stays as it is. */
    public void loadObject3DModel(String path, String objectName, List<CLMakeupLiveFilter.LiveObject3DModel> models, boolean occluder, boolean lowPolyModel, ValueHolder holder) {
    }

    /** The stand-in makes no intermediate data. */
    public boolean getIntermediateSize(Object size) {
        return false;
    }

    public void getIntermediateData(ByteBuffer buffer, byte[] data, int faceIndex) {
    }

    public boolean analyzeLayer(boolean applyEffect, int type, int subType, UIEyebrowMode mode, boolean mirrored, boolean preview, boolean[] featureEnabled,
                                int[] featureIntensities, boolean[] featureUpdated, Object[] states, boolean detectFace, boolean keepResult, boolean last) {
        return getFaceCount() > 0;
    }

    // ---- still photo ----

    @Override
    public boolean beautify(FeatureBuffers original, FeatureBuffers modified, FaceParams params) {
        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public void setOriginalEyebrows(FeatureBuffers buffers, EyebrowSettings settings, FeatureQuad left, FeatureQuad right) {
    }

    /** Copies the look parameters unchanged; 0 is success. */
    public int computeLookParams(LookParameters from, int colorInfoVersion, LookParameters to) {
        to.setStretch(from.getStretch());
        to.setTilt(from.getTilt());
        to.setRoll(from.getRoll());
        to.setOffsetX(from.getOffsetX());
        to.setDepth(from.getDepth());
        return 0;
    }
}
