/*
 * Records the makeup settings a caller applies to a face, all on one shared instance. Each create,
 * apply, update or set call stores its arguments in a map under a fixed feature name, replacing
 * any earlier entry for that name, and each add call appends a text entry to a tattoo list. The
 * create methods also return resource keys built from the product id, a part name and an index.
 * startEdit stores the face box and landmarks, then resets through setLookState, which empties
 * both collections and replaces the look state. submitTask passes the current look state and the
 * task info to BeautifierManager, and every write to the shared fields runs inside a synchronized
 * method.
 */
package com.renvivel.ycf.venus.data;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Pair;

import com.renvivel.ycf.venus.BeautifierManager;
import com.renvivel.ycf.venus.BeautifierTaskInfo;
import com.torletro.youcammakeup.jniproxy.ColorVector;
import com.torletro.youcammakeup.jniproxy.FaceCurve;
import com.torletro.youcammakeup.jniproxy.IntVector;
import com.torletro.youcammakeup.jniproxy.MaskBounds;
import com.torletro.youcammakeup.jniproxy.Quad;
import com.torletro.youcammakeup.jniproxy.RgbColor;
import com.torletro.youcammakeup.jniproxy.StringVector;
import com.torletro.youcammakeup.jniproxy.Triangle;
import com.torletro.youcammakeup.jniproxy.UIEyebrowMode;
import com.torletro.youcammakeup.jniproxy.UIHairDyeMode;
import com.torletro.youcammakeup.jniproxy.WigConfig;
import com.torletro.youcammakeup.jniproxy.WigParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the makeup of the look being applied for the native makeup engine: the resources a
 * step creates (under keys made from the product id), the settings of each feature, and the
 * tattoo layers, until submitTask hands the look over. The engine that draws the makeup is not
 * part of this program, so every step succeeds and the photo keeps its pixels.
 */
public final class BeautifierEditCenter {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same settings, tattoo list and look state.
     */
    private static final BeautifierEditCenter INSTANCE = new BeautifierEditCenter();

    /**
     * getErrorCode reports this value; each assignment to errorCode in this class writes NONE, so
     * callers here only ever read NONE.
     */
    public enum BeautifierErrorCode {
        NONE, INVALID_PARAMETER
    }

    public enum LipstickType {
        GLOSS, BRIGHT, CHERRY, THICK
    }

    public enum EyeShadowSide {
        BOTH, LEFT, RIGHT
    }

    /**
     * Maps a feature name to the argument array of its last call. LinkedHashMap keeps the order in
     * which features were first stored, and a repeated feature overwrites its values in place
     * without moving.
     */
    private final Map<String, Object[]> settings = new LinkedHashMap<String, Object[]>();
    /**
     * One entry per add call, made of the method name, layer and type joined by colons; for
     * example, addBrowLeft with layer 2 and type 0 gives "addBrowLeft:2:0". Duplicate entries are
     * kept.
     */
    private final List<String> tattoos = new ArrayList<String>();
    /**
     * setLookState replaces this object instead of resetting it, and getCurrentState returns this
     * same reference, so a caller holding an old reference does not see the replacement.
     */
    private LookState currentState = new LookState();
    private BeautifierErrorCode errorCode = BeautifierErrorCode.NONE;
    /**
     * Set only by startEdit, alongside landmarks, and neither of them is cleared by setLookState.
     */
    private Object faceRect;
    private Object landmarks;

    public static BeautifierEditCenter getInstance() {
        return INSTANCE;
    }

    public synchronized BeautifierErrorCode getErrorCode() {
        return errorCode;
    }

    public synchronized LookState getCurrentState() {
        return currentState;
    }

    /** Starts a new look on the face; null keeps the current look state and starts afresh. */
    public synchronized void setLookState(LookState state) {
        // A null argument gets a fresh LookState, so currentState is never null after this line.
        currentState = state != null ? state : new LookState();
        // Clearing both collections keeps settings and tattoos of an earlier look out of the next
        // one.
        settings.clear();
        tattoos.clear();
        errorCode = BeautifierErrorCode.NONE;
    }

    /** Starts editing the face with the given box and landmarks. */
    public synchronized void startEdit(Object faceRect, Object landmarks, boolean preview, boolean smoothing) {
        this.faceRect = faceRect;
        this.landmarks = landmarks;
        // The face box and landmarks are stored before the reset, and the reset does not touch
        // them; every startEdit therefore begins with no stored settings or tattoos but keeps the
        // new face data.
        setLookState(null);
    }

    /** Hands the collected look to the engine for the task. */
    public synchronized void submitTask(BeautifierTaskInfo taskInfo) {
        // Only currentState and the task info go to BeautifierManager, and the settings map and
        // tattoo list are left as they are by this call.
        errorCode = BeautifierErrorCode.NONE;
        BeautifierManager.getInstance().executeTask(currentState, taskInfo);
    }

    /**
     * Shared store for every non-tattoo method. The varargs array is stored as is, with primitives
     * autoboxed, a second call with the same feature replaces the first, and the error code goes
     * back to NONE. The lock makes the put and the reset one step for other threads.
     */
    private synchronized void keep(String feature, Object... values) {
        settings.put(feature, values);
        errorCode = BeautifierErrorCode.NONE;
    }

    /**
     * Builds count keys of the form productId_part_index; for example, ("P1", "eyeshadow", 3)
     * gives P1_eyeshadow_0 to P1_eyeshadow_2, and a count of 0 gives an empty vector. It needs no
     * lock because it touches no field.
     */
    private static StringVector keys(String productId, String part, int count) {
        StringVector keys = new StringVector();
        for (int i = 0; i < count; i++) {
            keys.add(productId + "_" + part + "_" + i);
        }
        return keys;
    }

    /**
     * Stores only the product id and the mask count and returns one key per mask; masks must be
     * non-null because its size is read twice.
     */
    public StringVector createEyeshadow(IntVector layerTypes, IntVector overlayTypes, ColorVector colors, IntVector sides, List<Bitmap> masks, Quad quad, String productId, boolean preview, int tattooCount, BeautifierTaskInfo taskInfo) {
        keep("eyeshadowResources", productId, masks.size());
        return keys(productId, "eyeshadow", masks.size());
    }

    public StringVector createEyelash(int strength, RgbColor color, List<Bitmap> models, Quad quad, String productId, boolean preview, int count, BeautifierTaskInfo taskInfo) {
        keep("eyelashResources", productId, models.size());
        return keys(productId, "eyelash", models.size());
    }

    public StringVector createEyeline(int strength, RgbColor color, List<Bitmap> models, Quad quad, String productId, boolean preview, int count, BeautifierTaskInfo taskInfo) {
        keep("eyelineResources", productId, models.size());
        return keys(productId, "eyeline", models.size());
    }

    /**
     * Keys use the fixed prefix wig instead of a product id, so any call with three images returns
     * wig_image_0 to wig_image_2. The stored entry holds the image count, alpha and layer.
     */
    public StringVector createWig(boolean needRestore, boolean b, boolean smooth, boolean d, boolean preprocess, WigConfig config, WigParams params, List<Bitmap> images, int alpha, int layer, MaskBounds bounds, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("wigResources", images.size(), alpha, layer);
        return keys("wig", "image", images.size());
    }

    /**
     * The key pair comes straight from the product id; for example, P1 gives P1_blush_left and
     * P1_blush_right.
     */
    public Pair<String, String> createBlush(int strength, RgbColor color, Bitmap left, Bitmap right, String productId, boolean enabled, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("blushResources", productId);
        return new Pair<String, String>(productId + "_blush_left", productId + "_blush_right");
    }

    /**
     * Stores the product id and the pattern name; the returned pair has the form
     * productId_brow_left and productId_brow_right.
     */
    public Pair<String, String> createEyebrow(int strength, int strength2, RgbColor color, Bitmap left, Bitmap right, Triangle leftTriangle, Triangle rightTriangle, Triangle centerTriangle, String productId, boolean enabled, UIEyebrowMode mode, boolean mirrored, String patternName, int index, BeautifierTaskInfo taskInfo) {
        keep("eyebrowResources", productId, patternName);
        return new Pair<String, String>(productId + "_brow_left", productId + "_brow_right");
    }

    /**
     * The first element is a single key, productId_contact, and the list holds one key per layer
     * from productId_contact_0 upward; an empty layer list gives an empty key list.
     */
    public Pair<String, List<String>> createEyeContact(int strength, float ratio, int irisRadius, ColorVector colors, Bitmap texture, List<Bitmap> layers, String productId, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("eyeContactResources", productId, layers.size());
        List<String> layerKeys = new ArrayList<String>();
        for (int i = 0; i < layers.size(); i++) {
            layerKeys.add(productId + "_contact_" + i);
        }
        return new Pair<String, List<String>>(productId + "_contact", layerKeys);
    }

    /**
     * The maps and lists are stored by reference inside the array, so later changes a caller makes
     * to them show up in the stored entry.
     */
    public void setFaceArt(Map<String, String> paths, List<String> guids, List<Bitmap> bitmaps, List<Point> points, List<FaceCurve> curves, List<Boolean> supportModes, boolean filenameAsKey, BeautifierTaskInfo taskInfo) {
        keep("faceArt", paths, guids, bitmaps, points, curves, supportModes, filenameAsKey);
    }

    /**
     * Takes the same arguments as setFaceArt but is stored under faceWidget, so the two entries
     * sit side by side and neither replaces the other.
     */
    public void setFaceWidget(Map<String, String> paths, List<String> guids, List<Bitmap> bitmaps, List<Point> points, List<FaceCurve> curves, List<Boolean> supportModes, boolean filenameAsKey, BeautifierTaskInfo taskInfo) {
        keep("faceWidget", paths, guids, bitmaps, points, curves, supportModes, filenameAsKey);
    }

    public void setFaceArtEnabled(boolean enabled, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("faceArtEnabled", enabled, preview);
    }

    public void setVisible(boolean visible, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("visible", visible, preview);
    }

    public void setLocked(boolean locked, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("locked", locked, preview);
    }

    /**
     * Each of these feature setters stores its value and flags under its own name, so featureA to
     * featureI never overwrite one another, and the task info is never stored.
     */
    public void setFeatureAWithFlag(int value, boolean enabled, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("featureA", value, enabled, preview);
    }

    public void setFeatureB(int value, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("featureB", value, preview);
    }

    public void setFeatureC(int value, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("featureC", value, preview);
    }

    public void setFeatureD(int value, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("featureD", value, preview);
    }

    public void setFeatureE(int value, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("featureE", value, preview);
    }

    public void setFeatureF(int value, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("featureF", value, preview);
    }

    public void setFeatureG(int value, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("featureG", value, preview);
    }

    public void setFeatureH(int value, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("featureH", value, preview);
    }

    public void setFeatureI(int value, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("featureI", value, preview);
    }

    /**
     * The color object is kept by reference along with the strength and the preview flag.
     */
    public void applySkinToner(int strength, RgbColor color, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("skinToner", strength, color, preview);
    }

    public void applyHairDye(int strength, int strength2, RgbColor color, UIHairDyeMode mode, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("hairDye", strength, strength2, color, mode, preview);
    }

    public void applyDoubleEyelid(int strength, RgbColor color, Bitmap eyelid, Quad quad, String productId, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("doubleEyelid", strength, color, eyelid, quad, productId, preview);
    }

    public void applyFaceContour(int intensity, IntVector layerTypes, IntVector overlayTypes, ColorVector colors, IntVector sides, List<Bitmap> masks, List<Point> points, String productId, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("faceContour", intensity, layerTypes, overlayTypes, colors, sides, masks, points, productId, preview);
    }

    /**
     * Width, softness and shine are typed as Object and stored as given. The lipstick and
     * lipstickPair entries are separate, so setting one leaves the other in the map.
     */
    public void applyLipstick(int strength, boolean enabled, LipstickType type, Object width, Object softness, Object shine, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("lipstick", strength, enabled, type, width, softness, shine, preview);
    }

    public void applyLipstickPair(int strength, Object firstColor, Object secondColor, boolean enabled, LipstickType type, Object width1, Object width2, Object softness1, Object softness2, Object shine1, Object shine2, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("lipstickPair", strength, firstColor, secondColor, enabled, type, width1, width2, softness1, softness2, shine1, shine2, preview);
    }

    /**
     * The update methods store their whole argument list apart from the task info, including keys
     * obtained from the matching create call, so the map holds only the latest update per feature.
     */
    public void updateBlush(int strength, RgbColor color, String leftKey, String rightKey, String productId, boolean enabled, boolean preview, BeautifierTaskInfo taskInfo) {
        keep("blush", strength, color, leftKey, rightKey, productId, enabled, preview);
    }

    public void updateEyebrow(int strength, int strength2, RgbColor color, String leftKey, String rightKey, Triangle left, Triangle right, Triangle center, String productId, boolean enabled, UIEyebrowMode mode, boolean mirrored, String patternName, int index, BeautifierTaskInfo taskInfo) {
        keep("eyebrow", strength, strength2, color, leftKey, rightKey, left, right, center, productId, enabled, mode, mirrored, patternName, index);
    }

    public void updateEyelash(int strength, RgbColor color, StringVector keys, Quad quad, String productId, boolean enabled, int count, BeautifierTaskInfo taskInfo) {
        keep("eyelash", strength, color, keys, quad, productId, enabled, count);
    }

    public void updateEyeline(int strength, RgbColor color, StringVector keys, Quad quad, String productId, boolean enabled, int count, BeautifierTaskInfo taskInfo) {
        keep("eyeline", strength, color, keys, quad, productId, enabled, count);
    }

    public void updateEyeshadow(IntVector layerTypes, IntVector overlayTypes, ColorVector colors, IntVector sides, StringVector keys, Quad quad, String productId, boolean enabled, int tattooCount, BeautifierTaskInfo taskInfo) {
        keep("eyeshadow", layerTypes, overlayTypes, colors, sides, keys, quad, productId, enabled, tattooCount);
    }

    public void updateEyeContact(int strength, float ratio, int irisRadius, ColorVector colors, String key, List<String> keys, String productId, boolean enabled, BeautifierTaskInfo taskInfo) {
        keep("eyeContact", strength, ratio, irisRadius, colors, key, keys, productId, enabled);
    }

    public void updateWig(boolean needRestore, boolean b, boolean smooth, boolean d, boolean preprocess, WigConfig config, WigParams params, StringVector keys, int alpha, int layer, MaskBounds bounds, boolean enabled, BeautifierTaskInfo taskInfo) {
        keep("wig", needRestore, b, smooth, d, preprocess, config, params, keys, alpha, layer, bounds, enabled);
    }

    /**
     * Tattoo adds lock on the instance like keep does, but they record only the method name, layer
     * and type; the bitmap and quad are not kept.
     */
    public synchronized void addBrowLeft(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addBrowLeft:" + layer + ":" + type);
    }

    public synchronized void addBrowRight(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addBrowRight:" + layer + ":" + type);
    }

    public synchronized void addBrowBoth(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addBrowBoth:" + layer + ":" + type);
    }

    public synchronized void addEyeshadowLeft(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyeshadowLeft:" + layer + ":" + type);
    }

    public synchronized void addEyeshadowRight(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyeshadowRight:" + layer + ":" + type);
    }

    public synchronized void addEyeshadowBoth(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyeshadowBoth:" + layer + ":" + type);
    }

    public synchronized void addEyelineLeft(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyelineLeft:" + layer + ":" + type);
    }

    public synchronized void addEyelineRight(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyelineRight:" + layer + ":" + type);
    }

    public synchronized void addEyelineBoth(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyelineBoth:" + layer + ":" + type);
    }

    /**
     * Upper and Lower, without a side, are entry names distinct from the four side-specific
     * variants below, so adding both kinds keeps both entries.
     */
    public synchronized void addEyelashUpper(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyelashUpper:" + layer + ":" + type);
    }

    public synchronized void addEyelashLower(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyelashLower:" + layer + ":" + type);
    }

    public synchronized void addEyelashUpperLeft(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyelashUpperLeft:" + layer + ":" + type);
    }

    public synchronized void addEyelashUpperRight(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyelashUpperRight:" + layer + ":" + type);
    }

    public synchronized void addEyelashLowerLeft(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyelashLowerLeft:" + layer + ":" + type);
    }

    /**
     * The list grows with every add call until setLookState or startEdit clears it.
     */
    public synchronized void addEyelashLowerRight(int layer, int type, Bitmap tattoo, Quad quad) {
        tattoos.add("addEyelashLowerRight:" + layer + ":" + type);
    }

}
