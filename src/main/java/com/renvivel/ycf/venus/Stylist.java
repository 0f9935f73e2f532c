/*
 * Turns a makeup look description (MakeupLook) into a series of calls on the BeautifierEditCenter
 * singleton, with one Step object per feature, and then submits the task. The returned future
 * completes when BeautifierManager reports a result for that same task object. apply runs the
 * steps in order and stops at the first step that returns an error code. Steps that build masks
 * from bitmaps store the file paths they get back from a create* call, keyed by pattern id, and
 * use update* with those paths on later runs. Face-art and face-widget paths are kept in separate
 * current and backup maps that commitFaceArt reconciles, and an image change deletes the whole
 * on-disk cache tree.
 */
package com.renvivel.ycf.venus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Pair;

import com.torletro.youcammakeup.jniproxy.UIEyebrowMode;
import com.torletro.youcammakeup.jniproxy.UIHairDyeMode;
import com.torletro.youcammakeup.jniproxy.ColorVector;
import com.torletro.youcammakeup.jniproxy.FaceCurve;
import com.torletro.youcammakeup.jniproxy.IntVector;
import com.torletro.youcammakeup.jniproxy.MaskBounds;
import com.torletro.youcammakeup.jniproxy.Quad;
import com.torletro.youcammakeup.jniproxy.RgbColor;
import com.torletro.youcammakeup.jniproxy.StringVector;
import com.torletro.youcammakeup.jniproxy.Triangle;
import com.torletro.youcammakeup.jniproxy.VenusPoint;
import com.torletro.youcammakeup.jniproxy.WigConfig;
import com.torletro.youcammakeup.jniproxy.WigParams;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.funcamdatabase.FunCamEffects;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.funcamdatabase.model.EffectInfo;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.BitmapUtils;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.CurveMath;
import com.renvivel.ycf.venus.data.BeautifierEditCenter;
import com.renvivel.ycf.venus.data.LookState;
import com.renvivel.ycf.venus.data.MakeupLook;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A singleton that holds every per-feature path cache and the step objects that read and fill
 * them. As an ImageListener, each image change runs resetCache, which deletes the cached files on
 * disk.
 */
public final class Stylist implements StatusManager.ImageListener {

    private static final String TAG = "Stylist";

    /**
     * Root of every file this class caches. resetCache deletes the whole tree and then recreates
     * reservedDir and tempDir beneath it, so both subdirectories exist again afterwards.
     */
    public static final String dataDir = Globals.getFilesDirPath() + "/wig_offset_data";
    public static final String reservedDir = dataDir + "/reserved";
    public static final String tempDir = dataDir + "/temp";

    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * Per-feature caches that map a pattern id to the file paths returned by that feature's
     * create* call. A non-null entry switches the matching step to its update* call, which
     * receives a clone of the vector. clearCaches deletes each listed file and then empties the
     * map.
     */
    private final Map<String, StringVector> eyeshadowCache = new HashMap<String, StringVector>();
    private final Map<String, StringVector> eyelineCache = new HashMap<String, StringVector>();
    private final Map<String, StringVector> eyelashCache = new HashMap<String, StringVector>();
    private final Map<String, StringVector> wigCache = new HashMap<String, StringVector>();
    private final Map<String, StringVector> widgetCache = new HashMap<String, StringVector>();

    /**
     * Blush and eyebrow creation each return two paths, stored as a pair under the product id.
     * Eye-contact creation returns one path plus a list of paths.
     */
    private final Map<String, Pair<String, String>> blushPairs = new HashMap<String, Pair<String, String>>();
    private final Map<String, Pair<String, String>> eyebrowPairs = new HashMap<String, Pair<String, String>>();
    private final Map<String, Pair<String, List<String>>> eyeContactPairs = new HashMap<String, Pair<String, List<String>>>();

    /**
     * The ids of the face-art masks named by the most recent configFaceArt call. They are cleared
     * and rebuilt on each call, so commitFaceArt knows which entries in faceArtPaths are still in
     * use.
     */
    private final List<String> faceArtGuids = new ArrayList<String>();
    /**
     * This is the map handed to BeautifierEditCenter.setFaceArt. Entries that are neither active
     * nor backed up have their files deleted by commitFaceArt.
     */
    private final Map<String, String> faceArtPaths = new HashMap<String, String>();
    /**
     * Guid-to-path entries that earlier commits kept. syncCache never deletes files whose keys are
     * in here. Only resetCache empties this map.
     */
    private final Map<String, String> faceArtBackup = new HashMap<String, String>();

    /**
     * The same active, current and backup scheme as the face-art maps, used for the face-widget
     * masks configured by configFaceWidget.
     */
    private final List<String> faceWidgetGuids = new ArrayList<String>();
    private final Map<String, String> faceWidgetPaths = new HashMap<String, String>();
    private final Map<String, String> faceWidgetBackup = new HashMap<String, String>();

    /**
     * Every step is created once per Stylist and shared by both lists below. Most are inner
     * classes, so they read and fill the caches of this instance.
     */
    private final Step eyeshadowStep = new EyeshadowStep();
    private final Step facePaintStep = new FacePaintStep();
    private final Step indexedStepI = new IndexedFeatureStepI();
    private final Step indexedStepH = new IndexedFeatureStepH();
    private final Step indexedStepG = new IndexedFeatureStepG();
    private final Step indexedStepF = new IndexedFeatureStepF();
    private final Step indexedStepE = new IndexedFeatureStepE();
    private final Step indexedStepD = new IndexedFeatureStepD();
    private final Step indexedStepC = new IndexedFeatureStepC();
    private final Step indexedStepB = new IndexedFeatureStepB();
    private final Step indexedStepA = new IndexedFeatureStepA();
    private final Step flagStepB = new FlagStepB();
    private final Step flagStepA = new FlagStepA();
    private final Step eyeContactStep = new EyeContactStep();
    private final Step doubleEyelidStep = new DoubleEyelidStep();
    private final Step faceContourStep = new FaceContourStep();
    private final Step skinTonerStep = new SkinTonerStep();
    private final Step blushStep = new BlushStep();
    private final Step eyebrowStep = new EyebrowStep();
    private final Step wigStep = new WigStep();
    private final Step hairDyeStep = new HairDyeStep();
    private final Step faceWidgetStep = new FaceWidgetStep();
    private final Step eyelashStep = new EyelashStep();
    private final Step eyelineStep = new EyelineStep();
    private final Step lipstickStep = new LipstickStep();
    private final Step noOpStepD = new NoOpStepD();
    private final Step noOpStepC = new NoOpStepC();
    private final Step noOpStepB = new NoOpStepB();
    private final Step noOpStep = new NoOpStep();

    private final List<Step> basicPipeline = ImmutableList.of(eyeshadowStep, facePaintStep,
        indexedStepI, indexedStepH, indexedStepG, indexedStepF, indexedStepE, indexedStepD, indexedStepC, indexedStepB, indexedStepA,
        flagStepB, flagStepA,
        eyeContactStep, doubleEyelidStep, faceContourStep, skinTonerStep, blushStep, wigStep, hairDyeStep, faceWidgetStep, eyelashStep, eyelineStep,
        lipstickStep, noOpStepD, noOpStepC, noOpStepB, noOpStep);

    /**
     * The order in which apply runs the steps. runSteps stops at the first error, so any
     * BeautifierEditCenter calls made by earlier steps have already happened when a later step
     * fails. Moving a step changes which features are set before such a failure.
     */
    private final List<Step> pipeline = ImmutableList.of(eyeshadowStep, facePaintStep, eyeContactStep, doubleEyelidStep, faceContourStep, skinTonerStep,
        blushStep, eyebrowStep, wigStep, hairDyeStep, faceWidgetStep, eyelashStep,
        eyelineStep, lipstickStep, noOpStepD, noOpStepC, noOpStepB, noOpStep,
        indexedStepA, indexedStepD, indexedStepH, indexedStepI, indexedStepE,
        indexedStepB, indexedStepC, flagStepB, indexedStepF, indexedStepG,
        flagStepA);

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialisation makes sure the constructor runs only once, even when several threads call at
     * the same moment.
     */
    private static class InstanceHolder {
        private static final Stylist INSTANCE = new Stylist();
    }

    public static Stylist getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Always returns false. That value is passed as the enable flag to setFaceArtEnabled, to both
     * lipstick calls and to setFeatureAWithFlag.
     */
    public boolean isEnabled() {
        return false;
    }

    /**
     * Creates both cache subdirectories up front, so steps can write into them before any
     * resetCache has run.
     */
    private Stylist() {
        new File(reservedDir).mkdirs();
        new File(tempDir).mkdirs();
    }

    /**
     * Builds a new StringVector that holds the non-null entries of sv, in order. For example, [p0,
     * null, p1] becomes [p0, p1]. A null argument returns null. Steps pass the result to update*
     * calls, so the vector stored in the cache is not the one handed over.
     */
    private static StringVector cloneList(StringVector sv) {
        StringVector clone = null;
        if (sv != null) {
            clone = new StringVector();
            for (int i = 0; i < sv.size(); ++i) {
                if (sv.get(i) != null) {
                    clone.add(sv.get(i));
                }
            }
        }
        return clone;
    }
    /**
     * Makes a new Pair over the same two path strings. A null input gives null.
     */
    private static Pair<String, String> clonePair(Pair<String, String> pair) {
        return pair != null ? Pair.create(pair.first, pair.second) : null;
    }

    /**
     * Only the Pair object is new. Its second element is the same List object that is stored in
     * eyeContactPairs.
     */
    private static Pair<String, List<String>> cloneListPair(Pair<String, List<String>> pair) {
        return pair != null ? Pair.create(pair.first, pair.second) : null;
    }

    /**
     * Deletes every file listed in every per-feature cache and then empties those maps. The next
     * run of each step goes down the create* path again. The face-art and face-widget maps, and
     * the directories, are not touched here.
     */
    public void clearCaches() {
        for (Map.Entry<String, StringVector> entry : eyeshadowCache.entrySet()) {
            deleteFiles(entry.getValue());
        }
        eyeshadowCache.clear();

        for (Map.Entry<String, StringVector> entry : eyelineCache.entrySet()) {
            deleteFiles(entry.getValue());
        }
        eyelineCache.clear();

        for (Map.Entry<String, StringVector> entry : eyelashCache.entrySet()) {
            deleteFiles(entry.getValue());
        }
        eyelashCache.clear();

        for (Map.Entry<String, StringVector> entry : widgetCache.entrySet()) {
            deleteFiles(entry.getValue());
        }
        widgetCache.clear();

        for (Map.Entry<String, StringVector> entry : wigCache.entrySet()) {
            deleteFiles(entry.getValue());
        }
        wigCache.clear();

        for (Map.Entry<String, Pair<String, String>> entry : blushPairs.entrySet()) {
            deletePairFiles(entry.getValue());
        }
        blushPairs.clear();

        for (Map.Entry<String, Pair<String, String>> entry : eyebrowPairs.entrySet()) {
            deletePairFiles(entry.getValue());
        }
        eyebrowPairs.clear();

        for (Map.Entry<String, Pair<String, List<String>>> entry : eyeContactPairs.entrySet()) {
            deleteListPairFiles(entry.getValue());
        }
        eyeContactPairs.clear();
    }

    /**
     * Skips null entries, and a null vector does nothing. Each remaining path is deleted through
     * FileUtils2.delete.
     */
    private static void deleteFiles(StringVector sv) {
        if (sv != null) {
            for (int i = 0; i < sv.size(); ++i) {
                if (sv.get(i) != null) {
                    FileUtils2.delete(new File(sv.get(i)));
                }
            }
        }
    }

    /**
     * Deletes whichever of the two paths is non-null. A null pair does nothing.
     */
    private static void deletePairFiles(Pair<String, String> pair) {
        if (pair != null) {
            if (pair.first != null) {
                FileUtils2.delete(new File(pair.first));
            }
            if (pair.second != null) {
                FileUtils2.delete(new File(pair.second));
            }
        }
    }

    /**
     * Deletes the single path and then each path in the list. A null pair, a null first element or
     * a null list each skip that part.
     */
    private static void deleteListPairFiles(Pair<String, List<String>> pair) {
        if (pair != null) {
            if (pair.first != null) {
                FileUtils2.delete(new File(pair.first));
            }
            if (pair.second != null) {
                for (String e: pair.second) {
                    FileUtils2.delete(new File(e));
                }
            }
        }
    }

    /**
     * Moves the paths of the currently active face-art guids into the backup map and deletes the
     * files of every other current entry. It then repeats this for face widgets. Afterwards both
     * the active lists and the current maps are empty, so the next configFaceArt or
     * configFaceWidget call sees no cached guids except those its BeautifierEditCenter call adds.
     */
    public void commitFaceArt() {
        syncCache(faceArtGuids, faceArtPaths, faceArtBackup);
        faceArtGuids.clear();
        faceArtPaths.clear();

        syncCache(faceWidgetGuids, faceWidgetPaths, faceWidgetBackup);
        faceWidgetGuids.clear();
        faceWidgetPaths.clear();
    }

    /**
     * Example: guids [m_0], current {m_0:p0, m_1:p1, m_2:p2}, copyInto {m_2:q2}. The first loop
     * puts m_0:p0 into copyInto and leaves current as {m_1:p1, m_2:p2}. The second loop removes
     * m_2 because it is already backed up. The last loop deletes p1. An active guid with no
     * current entry is copied as a null path.
     */
    private static void syncCache(List<String> guids, Map<String, String> current, Map<String, String> copyInto) {
        for (String key : guids) {
            final String path = current.get(key);
            copyInto.put(key, path);
            current.remove(key);
        }
        // Keys that are already backed up are dropped from current, so the deletion loop below
        // leaves their files alone, even when the current path for such a key differs from the
        // backed-up one.
        for (String key : copyInto.keySet()) {
            current.remove(key);
        }
        // Whatever is left in current is neither active nor backed up, so its file is removed from
        // disk.
        for (String path : current.values()) {
            FileUtils2.delete(new File(path));
        }
    }

    /**
     * Deletes the whole data tree and recreates the empty subdirectories so later writes still
     * have somewhere to go. Only the backup maps are emptied here. The per-feature path maps are
     * emptied by clearCaches.
     */
    public void resetCache() {
        FileUtils2.delete(new File(dataDir));
        new File(reservedDir).mkdirs();
        new File(tempDir).mkdirs();
        faceArtBackup.clear();
        faceWidgetBackup.clear();
    }

    /**
     * Fills the four sizes A to D of a MaskBounds. Each size comes from the mask unless it equals
     * FunCamEffects.EMPTY_SIZE, in which case a fixed pair is used. For example, an empty size A
     * becomes (408, 364). A null mask returns a MaskBounds with no size set.
     */
    private static MaskBounds buildMaskConfig(final UIDataType.Mask mask) {
        final MaskBounds cfg = new MaskBounds();
        if (mask != null) {
            {
                final VenusPoint size = new VenusPoint();
                if (!FunCamEffects.EMPTY_SIZE.equals(mask.getSizeA())) {
                    size.setX(mask.getSizeA().x);
                    size.setY(mask.getSizeA().y);
                } else {
                    size.setX(408.0F);
                    size.setY(364.0F);
                }
                cfg.setSizeA(size);
            }
            {
                final VenusPoint size = new VenusPoint();
                if (!FunCamEffects.EMPTY_SIZE.equals(mask.getSizeB())) {
                    size.setX(mask.getSizeB().x);
                    size.setY(mask.getSizeB().y);
                } else {
                    size.setX(557.0F);
                    size.setY(364.0F);
                }
                cfg.setSizeB(size);
            }
            {
                final VenusPoint size = new VenusPoint();
                if (!FunCamEffects.EMPTY_SIZE.equals(mask.getSizeC())) {
                    size.setX(mask.getSizeC().x);
                    size.setY(mask.getSizeC().y);
                } else {
                    size.setX(377.0F);
                    size.setY(522.0F);
                }
                cfg.setSizeC(size);
            }
            {
                final VenusPoint size = new VenusPoint();
                if (!FunCamEffects.EMPTY_SIZE.equals(mask.getSizeD())) {
                    size.setX(mask.getSizeD().x);
                    size.setY(mask.getSizeD().y);
                } else {
                    size.setX(612.0F);
                    size.setY(522.0F);
                }
                cfg.setSizeD(size);
            }
        }
        return cfg;
    }

    /**
     * A null mask, or a layer of -1, gives layer 40. Any other value is passed through, so a layer
     * of 12 stays 12.
     */
    private static int getMaskLayer(final UIDataType.Mask mask) {
        return (mask == null || -1 == mask.getLayer()) ? 40 : mask.getLayer();
    }

    /**
     * Collects, for each mask of each effect, a guid, a bitmap, an anchor point and an empty
     * FaceCurve, then hands everything to BeautifierEditCenter in one call. supportModes gets one
     * entry per effect, while the other lists get one entry per mask. It returns false only when a
     * mask bitmap that is not already cached fails to decode.
     */
    private boolean configFaceArt(final List<String> effectIDs, final boolean filenameAsLayerKey, final BeautifierTaskInfo taskInfo) {
        final Map<String, String> faceArtPaths = this.faceArtPaths; // the current caches
        final List<String> faceArtGuids = this.faceArtGuids; // active caches
        final List<String> allGuids = new ArrayList<String>();
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        final List<Point> points = new ArrayList<Point>();
        final List<FaceCurve> faceCurves = new ArrayList<FaceCurve>();
        final List<Boolean> supportModes = new ArrayList<Boolean>();

        // Cleared before the loop so the active set names only the masks of this call.
        // commitFaceArt later relies on this to decide which paths to keep.
        faceArtGuids.clear();
        for (String effectID : effectIDs) {
            final EffectInfo effectInfo = FunCamEffects.getEffect(effectID);
            if (effectInfo == null) {
                // An unknown effect id ends the loop without failing. Ids after it are ignored,
                // and the masks gathered so far are still configured and true is returned.
                break;
            }
            supportModes.add(YMKPrimitiveData.TextureSupportedMode.fromName(effectInfo
                .getTextureName()).supports3d());
            final List<UIDataType.Mask> masks = UIDataType.getInstance().getMasks(effectID);
            for (int i = 0; i < masks.size(); ++i) {
                final UIDataType.Mask mask = masks.get(i);
                final String guid = maskGuid(mask);
                allGuids.add(guid);
                faceArtGuids.add(guid);

                Bitmap bmp;
                // A guid that already has a path in the current map does not need its pixels, so a
                // 1×1 placeholder stands in and keeps the lists aligned by index.
                if (faceArtPaths.get(guid) == null) {
                    bmp = BitmapUtils.decodeBitmap(mask.getPath());
                    if (bmp == null) {
                        // On a decode failure, every bitmap gathered so far is recycled,
                        // placeholders included, and the active set is emptied.
                        // BeautifierEditCenter is not called at all.
                        for (Bitmap used : bitmaps) {
                            BitmapUtils2.recycle(used);
                        }
                        bitmaps.clear();
                        faceArtGuids.clear();
                        Log.e(TAG, "[configFaceArt] BitmapUtils.getBitmap failed. GUID: " + guid);
                        return false;
                    }
                } else {
                    // already cached: a placeholder bitmap is enough
                    bmp = Bitmaps.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                }
                bitmaps.add(bmp);

                final Point point = mask.getPoint();
                points.add(point);

                faceCurves.add(new FaceCurve());
            }
        }

        // Enablement is set before the face-art data. isEnabled() supplies false here.
        BeautifierEditCenter.getInstance().setFaceArtEnabled(isEnabled(), false, taskInfo);
        BeautifierEditCenter.getInstance().setFaceArt(
            faceArtPaths,
            allGuids,
            bitmaps,
            points,
            faceCurves,
            supportModes,
            filenameAsLayerKey,
            taskInfo);
        return true;
    }

    /**
     * Works like configFaceArt, with two differences: cached guids get a 1×1 ARGB_8888
     * placeholder, and each mask's FaceCurve is filled from the colour's curve. No enable call is
     * made before setFaceWidget.
     */
    private boolean configFaceWidget(final List<String> effectIDs, final UIDataType.ColorValue rgb, final int layerIndex, final boolean filenameAsLayerKey, final BeautifierTaskInfo taskInfo) {
        final Map<String, String> faceWidgetPaths = this.faceWidgetPaths; // the current caches
        final List<String> faceWidgetGuids = this.faceWidgetGuids; // active caches
        final List<String> allGuids = new ArrayList<String>();
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        final List<Point> points = new ArrayList<Point>();
        final List<FaceCurve> faceCurves = new ArrayList<FaceCurve>();
        final List<Boolean> supportModes = new ArrayList<Boolean>();

        faceWidgetGuids.clear();
        for (String effectID : effectIDs) {
            final EffectInfo effectInfo = FunCamEffects.getEffect(effectID);
            if (effectInfo == null) {
                break;
            }
            supportModes.add(YMKPrimitiveData.TextureSupportedMode.fromName(effectInfo
                .getTextureName()).supports3d());
            final List<UIDataType.Mask> masks = UIDataType.getInstance().getMasks(effectID);
            for (int i = 0; i < masks.size(); ++i) {
                final UIDataType.Mask mask = masks.get(i);
                final String guid = maskGuid(mask);
                allGuids.add(guid);
                faceWidgetGuids.add(guid);

                Bitmap bmp;
                // Same cache rule as face art: a guid with a stored path skips decoding, and a
                // failed decode recycles what was gathered, empties the active list and returns
                // false.
                if (faceWidgetPaths.get(guid) == null) {
                    bmp = BitmapUtils.decodeBitmap(mask.getPath());
                    if (bmp == null) {
                        for (Bitmap used : bitmaps) {
                            BitmapUtils2.recycle(used);
                        }
                        bitmaps.clear();
                        faceWidgetGuids.clear();
                        Log.e(TAG, "[configFaceWidget] BitmapUtils.getBitmap failed. GUID: " + guid);
                        return false;
                    }
                } else {
                    bmp = Bitmaps.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                bitmaps.add(bmp);

                final Point point = mask.getPoint();
                points.add(point);

                final FaceCurve curve = new FaceCurve();
                // The curve is used only when it has exactly eight values. In that case values 0
                // to 7 are copied in order, the curve is enabled and tagged with layerIndex. A
                // null rgb, a null curve or any other length leaves the FaceCurve as constructed.
                final int[] u = rgb == null ? null : rgb.getCurve();
                if (u != null && u.length == 8) {
                    curve.setEnabled(true);
                    curve.setValue0(u[0]);
                    curve.setValue1(u[1]);
                    curve.setValue2(u[2]);
                    curve.setValue3(u[3]);
                    curve.setValue4(u[4]);
                    curve.setValue5(u[5]);
                    curve.setValue6(u[6]);
                    curve.setValue7(u[7]);
                    curve.setIndex(layerIndex);
                }
                faceCurves.add(curve);
            }
        }

        BeautifierEditCenter.getInstance().setFaceWidget(faceWidgetPaths, allGuids, bitmaps, points, faceCurves, supportModes, filenameAsLayerKey, taskInfo);
        return true;
    }

    /**
     * The colour and layer type of the first tag apply to every tag in the list. An empty tag list
     * returns false, which FaceWidgetStep reports as CONFIG_FACE_WIDGET_ERROR.
     */
    private boolean configFaceWidgetFor(final MakeupLook.TagSku sku, final BeautifierTaskInfo taskInfo) {
        boolean bAllSuccess = false;
        final List<String> effectIDList = sku.getTagNames();
        if (!effectIDList.isEmpty()) {
            final UIDataType.ColorValue rgb = sku.getTagColor(effectIDList.get(0));
            final int layerIndex = rgb.getLayerType();
            bAllSuccess = configFaceWidget(effectIDList, rgb, layerIndex, false, taskInfo);
        }
        return bAllSuccess;
    }

    /**
     * Reads the iris radius of the current face. It throws when the image state or its face list
     * is null, and checkElementIndex throws IndexOutOfBoundsException when curFaceIndex is outside
     * the list. EyeContactStep catches these as Throwable.
     */
    private static int getIrisRadius() {
        final ImageState imageState = ObjectUtils.requireNonNullWithMessage(StatusManager.getInstance().getCurrentImageStateInfo(),
            "ImageStateInfo == null");
        Log.debug(TAG, "curFaceIndex=" + imageState.curFaceIndex + ", face list size=" + sizeOf(imageState.getFaces()) + ", face list for kernel size=" + sizeOf(imageState.getFaces()));
        final List faceDataList = ObjectUtils.requireNonNullWithMessage(imageState.getFaces(), "FaceInfoForKernel is null!!!");
        return ((VenusHelper.FaceData) faceDataList.get(
            Preconditions.checkElementIndex(imageState.curFaceIndex, faceDataList.size(), "ImageStateInfo.curFaceIndex is invalid!!")))
                .getFaceInfo().getEyeInfo().getIrisRadius();
    }

    /**
     * Returns -1 for null, so the log line can tell a missing list apart from an empty one.
     */
    private static int sizeOf(final Collection<?> col) {
        return col != null ? col.size() : -1;
    }

    /**
     * The arguments are ignored: any image change deletes the on-disk cache tree.
     */
    @Override
    public void onImageChanged(final long previousImageId, final Object info, final UUID uuid) {
        resetCache();
    }

    /**
     * Builds the key as name, an underscore and index. For example, "blush" with index 3 gives
     * "blush_3". Locale.US keeps the digits ASCII whatever the device locale.
     */
    private static String maskGuid(final UIDataType.Mask mask) {
        return String.format(Locale.US, "%s_%d", mask.getName(), mask.getIndex());
    }

    /**
     * Clears the current look state and applies the eyebrow helper's default look for this label
     * before any step runs, so EyebrowStep can then query EyebrowHelper for this label. The
     * returned future fails with StylistException on a step error, or with the runtime exception a
     * step threw.
     */
    public ListenableFuture<BeautifierTaskInfo> apply(final StepInput stepInput) {
        BeautifierEditCenter.getInstance().setLookState((LookState) null);
        EyebrowHelper.INSTANCE.applyDefaultLook(stepInput.config.getLabel());
        return applyConfig(stepInput, pipeline);
    }

    /**
     * An immutable bundle handed to every step. config and taskInfo are private and read only
     * inside Stylist.
     */
    public static final class StepInput {
        private final MakeupLook config;
        private final BeautifierTaskInfo taskInfo;

        public final boolean flag;
        public final int index;
        public final long timeoutMs;

        private StepInput(StepInputBuilder builder) {
            this.config = builder.config;
            this.taskInfo = builder.taskInfo;
            this.flag = builder.flag;
            this.index = builder.index;
            this.timeoutMs = builder.timeoutMs;
        }

        public static final class StepInputBuilder {
            private final MakeupLook config;
            private final BeautifierTaskInfo taskInfo;

            /**
             * Defaults: index 0, flag false, and a timeout of 1500 ms.
             */
            private int index = 0;
            private boolean flag;
            private long timeoutMs = 1500L;

            public StepInputBuilder(MakeupLook config, BeautifierTaskInfo taskInfo) {
                // Both references are required to be non-null, so steps can dereference config and
                // taskInfo without checking.
                this.config = ObjectUtils.requireNonNull(config);
                this.taskInfo = ObjectUtils.requireNonNull(taskInfo);
            }

            public StepInput build()  {
                return new StepInput(this);
            }
        }
    }

    /**
     * The listener is registered before any step runs or the task is submitted, so a result
     * reported during submitTask cannot be missed. Every failure path removes the listener before
     * failing the future. On success the listener removes itself once the matching result arrives.
     */
    private static ListenableFuture<BeautifierTaskInfo> applyConfig(final StepInput stepInput, final Iterable<Step> steps) {
        final SettableFuture<BeautifierTaskInfo> result = SettableFuture.create();
        final BeautifierManager master = BeautifierManager.getInstance();
        final BeautifierManager.TaskListener tl = new BeautifierManager.TaskListener() {
            @Override
            public void onTaskResult(BeautifierTaskInfo info) {
                // Uses reference equality, so only the exact BeautifierTaskInfo object given in
                // stepInput completes this future. Results for other tasks are ignored and the
                // listener stays registered.
                if (info == stepInput.taskInfo) {
                    master.removeListener(this);
                    result.set(info);
                }
            }
        };
        master.addListener(tl);
        final ConfigErrorCode stepResult;
        try {
            stepResult = runSteps(steps, stepInput);
        } catch (RuntimeException e) {
            master.removeListener(tl);
            result.setException(e);
            return result;
        }
        if (stepResult.isError) {
            master.removeListener(tl);
            result.setException(new StylistException(stepResult));
        } else {
            // The task is submitted only when every step returned NONE or SKIPPED.
            BeautifierEditCenter.getInstance().submitTask(stepInput.taskInfo);
        }
        return result;
    }

    /**
     * Runs the steps in order and returns the first code whose isError is true. For example, if
     * EyeshadowStep returns SKIPPED and FacePaintStep returns CONFIG_FACE_ART_ERROR, the loop
     * stops there and no later step executes. With no error it returns NONE.
     */
    private static ConfigErrorCode runSteps(final Iterable<Step> steps, final StepInput stepInput) {
        for (Step step : steps) {
            ConfigErrorCode result = step.execute(stepInput);
            if (result.isError) {
                return result;
            }
        }
        return ConfigErrorCode.NONE;
    }

    /**
     * The message is the enum constant's name, produced by string concatenation. The code itself
     * is kept in configErrorCode for callers to inspect.
     */
    public static final class StylistException extends RuntimeException {
        public final ConfigErrorCode configErrorCode;

        public StylistException(final ConfigErrorCode configErrorCode) {
            super(configErrorCode + "");
            this.configErrorCode = configErrorCode;
        }
    }

    @annotations.common.Marker
    private enum ConfigErrorCode {
        NONE(false),
        SKIPPED(false),
        DUMP_CACHE_FAILED,
        CONTROL_SETTING_INVALID,
        EYESHADOW_SETTING_INVALID,
        EYECONTACT_SETTING_INVALID,
        EYEBROW_SETTING_INVALID,
        EYELASH_SETTING_INVALID,
        EYELASH_MASK_INVALID,
        EYELINE_SETTING_INVALID,
        EYELINE_MASK_INVALID,
        BLUSH_SETTING_INVALID,
        BLUSH_MASK_INVALID,
        DOUBLE_EYELID_SETTING_INVALID,
        DOUBLE_EYELID_MASK_INVALID,
        LIPSTICK_SETTING_INVALID,
        SKIN_TONER_SETTING_INVALID,
        WIG_SETTING_INVALID,
        WIG_MASK_INVALID,
        EYEWEAR_SETTING_INVALID,
        EYEWEAR_MASK_INVALID,
        HAIRBAND_SETTING_INVALID,
        HAIRBAND_MASK_INVALID,
        NECKLACE_SETTING_INVALID,
        NECKLACE_MASK_INVALID,
        EARRING_SETTING_INVALID,
        EARRING_MASK_INVALID,
        HAIRDYE_SETTING_INVALID,
        CONFIG_FACE_ART_ERROR,
        CONFIG_FACE_WIDGET_ERROR,
        FACE_CONTOUR_PATTERN_SETTING_INVALID;

        public final boolean isError;

        ConfigErrorCode() {
            this(true);
        }

        ConfigErrorCode(boolean isError) {
            this.isError = isError;
        }
    }

    /**
     * Carries an id, a name and a WigConfig template. getCacheKey returns the name, not the id,
     * and WigStep passes that to VenusHelper.loadFeature.
     */
    public static class FeatureConfig {
        private String id;
        private String name;
        private WigConfig template;

        public FeatureConfig() {}

        public FeatureConfig(String id, String name, WigConfig template) {
            this.id = id;
            this.name = name;
            this.template = template;
        }

        public String getCacheKey() {
            return name;
        }
    }

    /**
     * One feature of a look. execute returns NONE after applying the feature, SKIPPED when the
     * look has nothing for it, or an error code that stops the pipeline.
     */
    public interface Step {
        ConfigErrorCode execute(final StepInput stepInput);
    }

    /**
     * The base of every step. On its own it does nothing and returns NONE. StepBase, FlagBase and
     * NoOpBase add nothing to it.
     */
    private static class DefaultStep implements Step {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            return ConfigErrorCode.NONE;
        }
    }

    private static class StepBase extends DefaultStep {}

    private static class FlagBase extends DefaultStep {}

    private static class NoOpBase extends DefaultStep {}

    /**
     * A template for steps that read one number from the look and apply it. A negative value means
     * the feature is not set and gives SKIPPED. Zero and positive values are applied. Subclasses
     * truncate a float, so -0.5 becomes 0 and is applied, while -1.0 is skipped.
     */
    private abstract static class IndexedFeatureBase extends DefaultStep {
        protected abstract int readValue(final MakeupLook config);
        protected abstract void applyValue(final int value, final BeautifierTaskInfo taskInfo);
        @Override
        public final ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;

            final int value = readValue(config);
            if (value < 0) {
                return ConfigErrorCode.SKIPPED;
            } else {
                applyValue(value, taskInfo);
                return ConfigErrorCode.NONE;
            }
        }
    }

    /**
     * Holds loadAlphaBitmap, which decodes a mask for FaceContourStep. It asks for ALPHA_8 and a
     * mutable bitmap, and returns null when decoding fails.
     */
    private static class BitmapLoader extends StepBase {
        static Bitmap loadAlphaBitmap(final String path) {
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
            opt.inMutable = true;
            final Bitmap bitmap = BitmapUtils.decodeBitmap(path, opt);
            return bitmap != null ? toAlphaMask(bitmap) : null;
        }

        // copies the red channel into all channels, alpha included
        static Bitmap toAlphaMask(Bitmap src) {
            // Bitmaps that were decoded as ALPHA_8 are returned untouched. Otherwise the pixels
            // are rewritten in place. For example, (a=255, r=200, g=10, b=10) becomes (200, 200,
            // 200, 200). setPixel needs a mutable bitmap, which is why loadAlphaBitmap sets
            // inMutable.
            if (src.getConfig() != Bitmap.Config.ALPHA_8) {
                for (int i = 0; i < src.getWidth(); ++i) {
                    for (int j = 0; j < src.getHeight(); ++j) {
                        int color = src.getPixel(i, j);
                        int alpha = Color.red(color);
                        src.setPixel(i, j, Color.argb(alpha, alpha, alpha, alpha));
                    }
                }
            }
            return src;
        }
    }

    /**
     * Builds eyeshadow from the look's backup sku. It needs a pattern id, a palette id, a
     * non-empty colour list with a non-null first colour, and at least one mask. The first mask
     * supplies the placement quad. Tattoo masks are added directly, and the colour layers plus
     * mask paths go through update* on a cache hit or create* otherwise.
     */
    private final class EyeshadowStep extends StepBase {
        /**
         * Appends one entry to each of the three vectors, so index i in colorList, layerTypes and
         * overlayTypes always refers to the same colour.
         */
        private void fillLayer(final ColorVector colorList, final IntVector layerTypes, final IntVector overlayTypes, final UIDataType.ColorValue c) {
            final RgbColor rgbColor = new RgbColor();
            rgbColor.setR(c.getRed());
            rgbColor.setG(c.getGreen());
            rgbColor.setB(c.getBlue());
            colorList.add(rgbColor);

            layerTypes.add(c.getLayerType());
            overlayTypes.add(c.getShade());
        }

        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getBackupSku() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            MakeupLook.Sku2 sku = config.getBackupSku();
            final String patternId = sku.getPatternId();
            final String paletteId = sku.getPaletteId();
            if (patternId == null || paletteId == null || sku.getColors().isEmpty()) {
                return ConfigErrorCode.EYESHADOW_SETTING_INVALID;
            }
            final UIDataType.ColorValue color = sku.getColors().get(0);
            if (color == null) {
                return ConfigErrorCode.EYESHADOW_SETTING_INVALID;
            }

            final List<UIDataType.Mask> maskList = UIDataType
                .getInstance().getMasks(patternId);

            if (maskList == null || maskList.size() < 1) {
                return ConfigErrorCode.EYESHADOW_SETTING_INVALID;
            }
            final Quad quad = new Quad();
            {
                final VenusPoint a = new VenusPoint();
                a.setX((float) maskList.get(0).getPointA().x);
                a.setY((float) maskList.get(0).getPointA().y);
                final VenusPoint b = new VenusPoint();
                b.setX((float) maskList.get(0).getPointB().x);
                b.setY((float) maskList.get(0).getPointB().y);
                final VenusPoint c = new VenusPoint();
                c.setX((float) maskList.get(0).getPointC().x);
                c.setY((float) maskList.get(0).getPointC().y);
                final VenusPoint d = new VenusPoint();
                d.setX((float) maskList.get(0).getPointD().x);
                d.setY((float) maskList.get(0).getPointD().y);
                quad.setPoint1(a);
                quad.setPoint2(b);
                quad.setPoint3(c);
                quad.setPoint4(d);
            }

            final IntVector sideList = new IntVector();
            for (UIDataType.Mask mask : maskList) {
                final UIDataType.Mask.EyeShadowSide side = mask.getEyeShadowSide();
                // Any side other than LEFT or RIGHT, null included, is sent as BOTH.
                int sideValue = BeautifierEditCenter.EyeShadowSide.BOTH.ordinal();
                if (side == UIDataType.Mask.EyeShadowSide.LEFT) {
                    sideValue = BeautifierEditCenter.EyeShadowSide.LEFT.ordinal();
                } else if (side == UIDataType.Mask.EyeShadowSide.RIGHT) {
                    sideValue = BeautifierEditCenter.EyeShadowSide.RIGHT.ordinal();
                }
                sideList.add(sideValue);
            }

            final IntVector layerTypes = new IntVector();
            final ColorVector colorList = new ColorVector();
            final IntVector overlayTypes = new IntVector();
            for (UIDataType.ColorValue c : sku.getColors()) {
                fillLayer(colorList, layerTypes, overlayTypes, c);
            }

            final List<UIDataType.TattooMask> maskTattoo = UIDataType.getInstance().getTattooMasks(patternId);
            // a single tattoo mask is mirrored onto the other eye
            boolean bTheOther = false;
            if (maskTattoo.size() == 1) {
                bTheOther = true;
            }

            if (maskTattoo.size() >= 1) {
                for (int i = 0; i < maskTattoo.size(); ++i) {
                    final Quad quadTattoo = new Quad();

                    final VenusPoint a = new VenusPoint();
                    a.setX((float) maskTattoo.get(i).getPointA().x);
                    a.setY((float) maskTattoo.get(i).getPointA().y);
                    final VenusPoint b = new VenusPoint();
                    b.setX((float) maskTattoo.get(i).getPointB().x);
                    b.setY((float) maskTattoo.get(i).getPointB().y);
                    final VenusPoint c = new VenusPoint();
                    c.setX((float) maskTattoo.get(i).getPointC().x);
                    c.setY((float) maskTattoo.get(i).getPointC().y);
                    final VenusPoint d = new VenusPoint();
                    d.setX((float) maskTattoo.get(i).getPointD().x);
                    d.setY((float) maskTattoo.get(i).getPointD().y);
                    quadTattoo.setPoint1(a);
                    quadTattoo.setPoint2(b);
                    quadTattoo.setPoint3(c);
                    quadTattoo.setPoint4(d);

                    final int layer = maskTattoo.get(i).getLayerId();
                    final int type = UIDataType.TattooMask.typeIndex(maskTattoo.get(i).getTattooType());

                    final Bitmap tattoo = BitmapUtils.decodeBitmap(maskTattoo.get(i).getPath());
                    if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.LEFT) {
                        BeautifierEditCenter.getInstance().addEyeshadowLeft(layer, type, tattoo, quadTattoo);
                        // The mirrored copy uses the same bitmap and quad but layer 0 instead of
                        // the mask's own layer.
                        if (bTheOther) {
                            BeautifierEditCenter.getInstance().addEyeshadowRight(0, type, tattoo, quadTattoo);
                        }
                    } else if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.RIGHT) {
                        BeautifierEditCenter.getInstance().addEyeshadowRight(layer, type, tattoo, quadTattoo);
                        if (bTheOther) {
                            BeautifierEditCenter.getInstance().addEyeshadowLeft(0, type, tattoo, quadTattoo);
                        }
                    } else if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.BOTH) {
                        // Sides other than LEFT, RIGHT and BOTH add nothing for that tattoo mask.
                        BeautifierEditCenter.getInstance().addEyeshadowBoth(layer, type, tattoo, quadTattoo);
                    }
                }
            }

            // Cache hit: the stored paths are reused and no mask bitmaps are decoded.
            if (eyeshadowCache.get(patternId) != null) {
                final StringVector clone = cloneList(eyeshadowCache.get(patternId));
                BeautifierEditCenter.getInstance().updateEyeshadow(layerTypes, overlayTypes, colorList, sideList,
                    clone, quad, patternId, false, maskTattoo.size(), taskInfo);
            } else {
                // Masks that fail to decode are dropped, so maskList2 can be shorter than
                // sideList, which has one entry per mask.
                final List<Bitmap> maskList2 = new ArrayList<Bitmap>();
                for (int i = 0; i < maskList.size(); ++i) {
                    final Bitmap bitmap = BitmapUtils.decodeBitmap(maskList.get(i).getPath());
                    if (bitmap != null) {
                        maskList2.add(bitmap);
                    }
                }
                final StringVector retval = BeautifierEditCenter.getInstance().createEyeshadow(
                    layerTypes, overlayTypes, colorList, sideList, maskList2, quad, patternId, false, maskTattoo.size(), taskInfo);
                // The error is read from the edit centre after the call. retval is cached only
                // when the code is NONE, so a failed creation is retried from scratch on the next
                // run.
                if (BeautifierEditCenter.getInstance().getErrorCode() != BeautifierEditCenter.BeautifierErrorCode.NONE) {
                    return ConfigErrorCode.DUMP_CACHE_FAILED;
                }
                eyeshadowCache.put(patternId, retval);
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Builds face contour from the intensity sku. It has the same checks as eyeshadow, but nothing
     * is cached: the masks are decoded on every run.
     */
    private final class FaceContourStep extends BitmapLoader {
        private void fillLayer(final ColorVector colorList, final IntVector layerTypes, final IntVector overlayTypes, final UIDataType.ColorValue c) {
            final RgbColor rgbColor = new RgbColor();
            rgbColor.setR(c.getRed());
            rgbColor.setG(c.getGreen());
            rgbColor.setB(c.getBlue());
            colorList.add(rgbColor);

            layerTypes.add(c.getLayerType());
            overlayTypes.add(c.getShade());
        }

        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getIntensitySku() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final String patternId = config.getIntensitySku().getPatternId();
            final String paletteId = config.getIntensitySku().getPaletteId();
            if (patternId == null || paletteId == null || config.getIntensitySku().getColors().isEmpty()) {
                return ConfigErrorCode.FACE_CONTOUR_PATTERN_SETTING_INVALID;
            }
            final UIDataType.ColorValue color = config.getIntensitySku().getColors().get(0);
            if (color == null) {
                return ConfigErrorCode.FACE_CONTOUR_PATTERN_SETTING_INVALID;
            }

            final List<UIDataType.Mask> maskList = UIDataType.getInstance().getMasks(patternId);

            if (maskList == null || maskList.size() < 1) {
                return ConfigErrorCode.FACE_CONTOUR_PATTERN_SETTING_INVALID;
            }

            final IntVector layerTypes = new IntVector();
            final IntVector overlayTypes = new IntVector();
            final ColorVector colorList = new ColorVector();
            for (UIDataType.ColorValue c : config.getIntensitySku().getColors()) {
                fillLayer(colorList, layerTypes, overlayTypes, c);
            }

            IntVector uiTypes = new IntVector();
            for (UIDataType.Mask m : maskList) {
                // A mask whose position is CONTOUR is sent as CONTOUR. Every other position is
                // sent as HIGHLIGHT.
                uiTypes.add(m.getPosition() == UIDataType.Mask.Position.CONTOUR
                        ? UIDataType.Mask.FaceContourLayerType.CONTOUR.ordinal()
                        : UIDataType.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
            }

            final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
            final List<Point> points = new ArrayList<Point>();
            // A point is added for every mask, but a bitmap only for masks that decode, so the two
            // lists can differ in length.
            for (int i = 0; i < maskList.size(); ++i) {
                final Bitmap bitmap = loadAlphaBitmap(maskList.get(i).getPath());
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                }
                points.add(maskList.get(i).getPoint());
            }
            final int intensity = config.getIntensitySku().getIntensity();

            BeautifierEditCenter.getInstance().applyFaceContour(intensity, layerTypes, overlayTypes, colorList,
                    uiTypes, bitmaps, points, patternId, false, taskInfo);
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Applies the model sku's first colour with its strength truncated to int, so 37.9 becomes 37.
     * Nothing is cached and no masks are read.
     */
    private final class SkinTonerStep extends StepBase {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getModelSku() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final UIDataType.ColorValue color = config.getModelSku().getFirstColor();
            if (config.getModelSku().getFirstColor() == null) {
                return ConfigErrorCode.SKIN_TONER_SETTING_INVALID;
            }
            final RgbColor c = new RgbColor();
            c.setR(color.getRed());
            c.setG(color.getGreen());
            c.setB(color.getBlue());
            BeautifierEditCenter.getInstance().applySkinToner((int) config.getModelSku().getStrength(), c, false, taskInfo);
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Builds blush from the highlight sku. It needs a pattern id, at least one mask and a first
     * colour. On a cache miss it requires both a LEFT and a RIGHT mask bitmap.
     */
    private final class BlushStep extends StepBase {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getHighlightSku() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            MakeupLook.Sku2 sku = config.getHighlightSku();
            final String productId = sku.getPatternId();
            if (productId == null) {
                return ConfigErrorCode.BLUSH_SETTING_INVALID;
            }
            final List<UIDataType.Mask> maskList = UIDataType.getInstance().getMasks(productId);

            if (maskList == null || maskList.size() < 1) {
                return ConfigErrorCode.BLUSH_SETTING_INVALID;
            }

            final UIDataType.ColorValue color = sku.getFirstColor();
            if (color == null) {
                return ConfigErrorCode.BLUSH_SETTING_INVALID;
            }
            final RgbColor rgbColor = new RgbColor();
            rgbColor.setR(color.getRed());
            rgbColor.setG(color.getGreen());
            rgbColor.setB(color.getBlue());
            if (blushPairs.get(productId) != null) {
                final Pair<String, String> clone = clonePair(blushPairs.get(productId));
                BeautifierEditCenter.getInstance().updateBlush((int) (sku.getStrength()), rgbColor,
                    clone.first, clone.second, productId, true, false, taskInfo);
            } else {
                Bitmap left = null;
                Bitmap right = null;
                // For each side, the last mask that decodes wins. Masks at any other position are
                // ignored.
                for (int i = 0; i < maskList.size(); ++i) {
                    final Bitmap bitmap = BitmapUtils.decodeBitmap(maskList.get(i).getPath());
                    if (bitmap != null) {
                        if (maskList.get(i).getPosition() == UIDataType.Mask.Position.LEFT) {
                            left = bitmap;
                        }
                        if (maskList.get(i).getPosition() == UIDataType.Mask.Position.RIGHT) {
                            right = bitmap;
                        }
                    }
                }
                // Missing either side fails with BLUSH_MASK_INVALID before createBlush is called,
                // so nothing is cached.
                if (left == null || right == null) {
                    return ConfigErrorCode.BLUSH_MASK_INVALID;
                }
                final Pair<String, String> retval = BeautifierEditCenter.getInstance().createBlush(
                    (int) (sku.getStrength()), rgbColor, left, right, productId, true, false, taskInfo);
                if (BeautifierEditCenter.getInstance().getErrorCode() != BeautifierEditCenter.BeautifierErrorCode.NONE) {
                    return ConfigErrorCode.DUMP_CACHE_FAILED;
                }
                blushPairs.put(productId, retval);
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Builds eyebrows from the strength sku. The first mask's nine points form three triangles.
     * Tattoo masks are added per side, and the eyebrow mode is chosen before the update or create
     * call.
     */
    private final class EyebrowStep extends StepBase {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getStrengthSku() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final MakeupLook.StrengthSku sku = config.getStrengthSku();
            final String productId = sku.getPatternId();
            if (productId == null) {
                return ConfigErrorCode.EYEBROW_SETTING_INVALID;
            }
            final List<UIDataType.Mask> maskList = UIDataType.getInstance().getMasks(productId);

            if (maskList == null || maskList.size() < 1) {
                return ConfigErrorCode.EYEBROW_SETTING_INVALID;
            }
            final UIDataType.ColorValue color = sku.getFirstColor();
            if (color == null) {
                return ConfigErrorCode.EYEBROW_SETTING_INVALID;
            }
            final RgbColor rgbColor = new RgbColor();
            rgbColor.setR(color.getRed());
            rgbColor.setG(color.getGreen());
            rgbColor.setB(color.getBlue());

            // Triangle a takes points 0 to 2, b takes points 3 to 5 and c takes points 6 to 8, all
            // from the first mask.
            final Triangle a = new Triangle();
            final VenusPoint p1 = new VenusPoint();
            p1.setX(maskList.get(0).getPoint0().x);
            p1.setY(maskList.get(0).getPoint0().y);
            final VenusPoint p2 = new VenusPoint();
            p2.setX(maskList.get(0).getPoint1().x);
            p2.setY(maskList.get(0).getPoint1().y);
            final VenusPoint p3 = new VenusPoint();
            p3.setX(maskList.get(0).getPoint2().x);
            p3.setY(maskList.get(0).getPoint2().y);
            a.setPoint1(p1);
            a.setPoint2(p2);
            a.setPoint3(p3);

            final Triangle b = new Triangle();
            final VenusPoint p4 = new VenusPoint();
            p4.setX(maskList.get(0).getPoint3().x);
            p4.setY(maskList.get(0).getPoint3().y);
            final VenusPoint p5 = new VenusPoint();
            p5.setX(maskList.get(0).getPoint4().x);
            p5.setY(maskList.get(0).getPoint4().y);
            final VenusPoint p6 = new VenusPoint();
            p6.setX(maskList.get(0).getPoint5().x);
            p6.setY(maskList.get(0).getPoint5().y);
            b.setPoint1(p4);
            b.setPoint2(p5);
            b.setPoint3(p6);

            final Triangle c = new Triangle();
            final VenusPoint p7 = new VenusPoint();
            p7.setX(maskList.get(0).getPoint6().x);
            p7.setY(maskList.get(0).getPoint6().y);
            final VenusPoint p8 = new VenusPoint();
            p8.setX(maskList.get(0).getPoint7().x);
            p8.setY(maskList.get(0).getPoint7().y);
            final VenusPoint p9 = new VenusPoint();
            p9.setX(maskList.get(0).getPoint8().x);
            p9.setY(maskList.get(0).getPoint8().y);
            c.setPoint1(p7);
            c.setPoint2(p8);
            c.setPoint3(p9);

            final List<UIDataType.TattooMask> maskTattoo = UIDataType.getInstance().getTattooMasks(productId);
            if (maskTattoo != null && maskTattoo.size() >= 1) {
                for (int i = 0; i < maskTattoo.size(); ++i) {
                    // Only the first three corners of the tattoo quad are set, from the brow
                    // points A to C.
                    final Quad quadTattoo = new Quad();

                    final VenusPoint aa = new VenusPoint();
                    aa.setX((float) maskTattoo.get(i).getBrowPointA().x);
                    aa.setY((float) maskTattoo.get(i).getBrowPointA().y);
                    final VenusPoint bb = new VenusPoint();
                    bb.setX((float) maskTattoo.get(i).getBrowPointB().x);
                    bb.setY((float) maskTattoo.get(i).getBrowPointB().y);
                    final VenusPoint cc = new VenusPoint();
                    cc.setX((float) maskTattoo.get(i).getBrowPointC().x);
                    cc.setY((float) maskTattoo.get(i).getBrowPointC().y);

                    quadTattoo.setPoint1(aa);
                    quadTattoo.setPoint2(bb);
                    quadTattoo.setPoint3(cc);

                    final int layer = maskTattoo.get(i).getLayerId();
                    final int type = UIDataType.TattooMask.typeIndex(maskTattoo.get(i).getTattooType());

                    final Bitmap tattoo = BitmapUtils.decodeBitmap(maskTattoo.get(i).getPath());
                    if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.LEFT) {
                        BeautifierEditCenter.getInstance().addBrowLeft(layer, type, tattoo, quadTattoo);
                    } else if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.RIGHT) {
                        BeautifierEditCenter.getInstance().addBrowRight(layer, type, tattoo, quadTattoo);
                    } else if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.BOTH) {
                        BeautifierEditCenter.getInstance().addBrowBoth(layer, type, tattoo, quadTattoo);
                    }
                }
            }

            // The category profile gives the default mode. When the label has a look in
            // EyebrowHelper, the product "Eyebrow_general" forces the original mode and any other
            // product uses the helper's mode for that label.
            UIEyebrowMode mode = UIDataType.getInstance().getCategory(productId).getEyebrowProfile().getEyebrowMode();
            final String label = config.getLabel();
            if (label != null && EyebrowHelper.INSTANCE.hasLooks() && EyebrowHelper.INSTANCE.hasLook(label)) {
                mode = "Eyebrow_general".equals(productId) ? UIEyebrowMode.EYEBROW_ORIGINAL_MODE
                    : EyebrowHelper.INSTANCE.getEyebrowMode(label);
            }
            if (eyebrowPairs.get(productId) != null) {
                final Pair<String, String> clone = clonePair(eyebrowPairs.get(productId));
                BeautifierEditCenter.getInstance().updateEyebrow((int) (sku.getStrength()), (int) (sku.getStrength2()), rgbColor,
                    clone.first, clone.second, a, b, c, productId, false, mode, false, label, maskTattoo.size(), taskInfo);
            } else {
                Bitmap base = null;
                Bitmap overlay = null;
                // Each pass overwrites both bitmaps, so the overlay and base of the last mask are
                // passed on. Either one is null if its decode failed.
                for (int i = 0; i < maskList.size(); ++i) {
                    final String path = maskList.get(i).getPath();
                    overlay = BitmapUtils.decodeBitmap(maskList.get(i).getOverlayPath());
                    base = BitmapUtils.decodeBitmap(path);
                }
                final Pair<String, String> retval = BeautifierEditCenter.getInstance().createEyebrow(
                    (int) (sku.getStrength()), (int) (sku.getStrength2()), rgbColor, overlay, base, a, b, c, productId,
                    false, mode, false, label, maskTattoo.size(), taskInfo);
                if (BeautifierEditCenter.getInstance().getErrorCode() != BeautifierEditCenter.BeautifierErrorCode.NONE) {
                    return ConfigErrorCode.DUMP_CACHE_FAILED;
                }
                // A null result is not cached, so the next run calls createEyebrow again.
                if (retval != null) {
                    eyebrowPairs.put(productId, retval);
                }
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Builds a wig from the texture sku. It needs a pattern id, at least one mask, a first colour
     * and a colour curve of exactly eight values; any other curve length gives
     * WIG_SETTING_INVALID. The feature is loaded by sku name, and the first mask gives the layer
     * and bounds.
     */
    private final class WigStep extends StepBase {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getTextureSku() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final MakeupLook.TextureSku sku = config.getTextureSku();
            final String productId = sku.getPatternId();
            if (productId == null) {
                return ConfigErrorCode.WIG_SETTING_INVALID;
            }
            final List<UIDataType.Mask> maskList = UIDataType.getInstance().getMasks(productId);

            if (maskList == null || maskList.size() < 1) {
                return ConfigErrorCode.WIG_SETTING_INVALID;
            }
            final UIDataType.ColorValue color = sku.getFirstColor();
            if (color == null) {
                return ConfigErrorCode.WIG_SETTING_INVALID;
            }

            boolean bNeedRestore = true;
            // Only the product "default_original_wig", compared case-insensitively, is created or
            // updated with restore turned off.
            if (productId.equalsIgnoreCase("default_original_wig")) {
                bNeedRestore = false;
            }

            final int[] u = sku.getFirstColor().getCurve();
            if (u != null && u.length == 8) {
                final WigParams param = new WigParams();
                param.setParam0(u[0]);
                param.setParam1(u[1]);
                param.setParam2(u[2]);
                param.setParam3(u[3]);
                param.setParam4(u[4]);
                param.setParam5(u[5]);
                param.setParam6(u[6]);
                param.setParam7(u[7]);

                final boolean smooth = sku.isSmooth();
                // The strength is truncated to int and used as alpha. For example, 80.6 becomes
                // 80.
                final int alpha = (int) sku.getStrength();
                final boolean preprocess = sku.isShiny();

                final FeatureConfig featureConfig = new FeatureConfig(productId, sku.getName(), sku.getModel());
                VenusHelper.getInstance().loadFeature(featureConfig.getCacheKey());

                // The template is copied when present so changes on the native side do not reach
                // the sku's model object. Otherwise a default WigConfig is used.
                final WigConfig wigConfig = featureConfig.template != null ? new WigConfig(featureConfig.template) : new WigConfig();

                final int layer = getMaskLayer(maskList.get(0));
                final MaskBounds cfg = buildMaskConfig(maskList.get(0));

                if (wigCache.get(productId) != null) {
                    final StringVector clone = cloneList(wigCache.get(productId));
                    BeautifierEditCenter.getInstance().updateWig(
                        bNeedRestore,
                        true,
                        smooth,
                        true /* NOTE: always true */,
                        preprocess,
                        wigConfig,
                        param,
                        clone,
                        alpha,
                        layer,
                        cfg,
                        false,
                        taskInfo);
                } else {
                    // Only one bitmap is passed to createWig, namely the last mask that decodes.
                    // If none decodes, the step fails with WIG_MASK_INVALID.
                    final List<Bitmap> maskList2 = new ArrayList<Bitmap>();
                    // keeps the last mask that could be loaded
                    Bitmap bm = null;
                    for (int i = 0; i < maskList.size(); ++i) {
                        final Bitmap loaded = BitmapUtils.decodeBitmap(maskList.get(i).getPath());
                        if (loaded != null) {
                            bm = loaded;
                        }
                    }
                    if (bm == null) {
                        return ConfigErrorCode.WIG_MASK_INVALID;
                    }
                    maskList2.add(bm);
                    final StringVector retval = BeautifierEditCenter.getInstance().createWig(
                        bNeedRestore,
                        true,
                        smooth,
                        true /* NOTE: always true */,
                        preprocess,
                        wigConfig,
                        param,
                        maskList2,
                        alpha,
                        layer,
                        cfg,
                        false,
                        taskInfo);
                    if (BeautifierEditCenter.getInstance().getErrorCode() != BeautifierEditCenter.BeautifierErrorCode.NONE) {
                        return ConfigErrorCode.DUMP_CACHE_FAILED;
                    }
                    wigCache.put(productId, retval);
                }
            } else {
                return ConfigErrorCode.WIG_SETTING_INVALID;
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Applies hair dye from the hair-dye sku's first colour and mode. Note the argument order:
     * strength3 comes first and strength second, both truncated to int.
     */
    private final class HairDyeStep extends StepBase {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getHairDyeSku() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final MakeupLook.HairDyeSku sku = config.getHairDyeSku();
            final UIDataType.ColorValue color = sku.getFirstColor();
            if (color == null) {
                return ConfigErrorCode.HAIRDYE_SETTING_INVALID;
            }

            final RgbColor rgb = new RgbColor();
            rgb.setR(color.getRed());
            rgb.setG(color.getGreen());
            rgb.setB(color.getBlue());
            final UIHairDyeMode mode = color.getMode();
            BeautifierEditCenter.getInstance().applyHairDye((int) (sku.getStrength3()),
                    (int) (sku.getStrength()), rgb, mode, false, taskInfo);
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Configures face widgets from the look's secondary tags. A false result from
     * configFaceWidgetFor, including an empty tag list or a failed mask decode, stops the
     * pipeline.
     */
    private final class FaceWidgetStep extends DefaultStep {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getSecondaryTags() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            if (!configFaceWidgetFor(config.getSecondaryTags(), taskInfo)) {
                return ConfigErrorCode.CONFIG_FACE_WIDGET_ERROR;
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Builds eyelashes from the shadow sku. It needs a pattern id, at least one mask and a first
     * colour. The first mask gives the quad, tattoo masks are added per side and per position, and
     * the mask paths go through update* or create*.
     */
    private final class EyelashStep extends StepBase {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getShadowSku() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final MakeupLook.Sku2 sku = config.getShadowSku();
            final String productId = sku.getPatternId();
            if (productId == null) {
                return ConfigErrorCode.EYELASH_SETTING_INVALID;
            }
            final List<UIDataType.Mask> maskList = UIDataType.getInstance().getMasks(productId);

            if (maskList == null || maskList.size() < 1) {
                return ConfigErrorCode.EYELASH_SETTING_INVALID;
            }
            final UIDataType.ColorValue color = sku.getFirstColor();
            if (color == null) {
                return ConfigErrorCode.EYELASH_SETTING_INVALID;
            }
            final RgbColor rgbColor = new RgbColor();
            rgbColor.setR(color.getRed());
            rgbColor.setG(color.getGreen());
            rgbColor.setB(color.getBlue());

            final Quad a = new Quad();
            {
                final VenusPoint p1 = new VenusPoint();
                p1.setX((float) maskList.get(0).getPointA().x);
                p1.setY((float) maskList.get(0).getPointA().y);
                final VenusPoint p2 = new VenusPoint();
                p2.setX((float) maskList.get(0).getPointB().x);
                p2.setY((float) maskList.get(0).getPointB().y);
                final VenusPoint p3 = new VenusPoint();
                p3.setX((float) maskList.get(0).getPointC().x);
                p3.setY((float) maskList.get(0).getPointC().y);
                final VenusPoint p4 = new VenusPoint();
                p4.setX((float) maskList.get(0).getPointD().x);
                p4.setY((float) maskList.get(0).getPointD().y);
                a.setPoint1(p1);
                a.setPoint2(p2);
                a.setPoint3(p3);
                a.setPoint4(p4);
            }

            boolean bTheOther = false;

            final List<UIDataType.TattooMask> maskTattoo = UIDataType.getInstance().getTattooMasks(productId);
            // A single tattoo mask is copied onto both the upper and the lower slot of the other
            // eye at layer 0.
            if (maskTattoo.size() == 1) {
                bTheOther = true;
            }

            if (maskTattoo != null && maskTattoo.size() >= 1) {
                for (int i = 0; i < maskTattoo.size(); ++i) {
                    final Quad quadTattoo = new Quad();
                    final VenusPoint p1 = new VenusPoint();
                    p1.setX((float) maskTattoo.get(i).getPointA().x);
                    p1.setY((float) maskTattoo.get(i).getPointA().y);
                    final VenusPoint p2 = new VenusPoint();
                    p2.setX((float) maskTattoo.get(i).getPointB().x);
                    p2.setY((float) maskTattoo.get(i).getPointB().y);
                    final VenusPoint p3 = new VenusPoint();
                    p3.setX((float) maskTattoo.get(i).getPointC().x);
                    p3.setY((float) maskTattoo.get(i).getPointC().y);
                    final VenusPoint p4 = new VenusPoint();
                    p4.setX((float) maskTattoo.get(i).getPointD().x);
                    p4.setY((float) maskTattoo.get(i).getPointD().y);
                    quadTattoo.setPoint1(p1);
                    quadTattoo.setPoint2(p2);
                    quadTattoo.setPoint3(p3);
                    quadTattoo.setPoint4(p4);

                    final int layer = maskTattoo.get(i).getLayerId();
                    final int type = UIDataType.TattooMask.typeIndex(maskTattoo.get(i).getTattooType());

                    final Bitmap tattoo = BitmapUtils.decodeBitmap(maskTattoo.get(i).getPath());
                    if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.LEFT) {
                        if (maskTattoo.get(i).getPosition() == UIDataType.TattooMask.TattooPosition.UPPER) {
                            BeautifierEditCenter.getInstance().addEyelashUpperLeft(layer, type, tattoo, quadTattoo);
                        } else if (maskTattoo.get(i).getPosition() == UIDataType.TattooMask.TattooPosition.LOWER) {
                            BeautifierEditCenter.getInstance().addEyelashLowerLeft(layer, type, tattoo, quadTattoo);
                        }
                        if (bTheOther) {
                            BeautifierEditCenter.getInstance().addEyelashUpperRight(0, type, tattoo, quadTattoo);
                            BeautifierEditCenter.getInstance().addEyelashLowerRight(0, type, tattoo, quadTattoo);
                        }
                    } else if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.RIGHT) {
                        if (maskTattoo.get(i).getPosition() == UIDataType.TattooMask.TattooPosition.UPPER) {
                            BeautifierEditCenter.getInstance().addEyelashUpperRight(layer, type, tattoo, quadTattoo);
                        } else if (maskTattoo.get(i).getPosition() == UIDataType.TattooMask.TattooPosition.LOWER) {
                            BeautifierEditCenter.getInstance().addEyelashLowerRight(layer, type, tattoo, quadTattoo);
                        }
                        if (bTheOther) {
                            BeautifierEditCenter.getInstance().addEyelashUpperLeft(0, type, tattoo, quadTattoo);
                            BeautifierEditCenter.getInstance().addEyelashLowerLeft(0, type, tattoo, quadTattoo);
                        }
                    } else {
                        if (maskTattoo.get(i).getPosition() == UIDataType.TattooMask.TattooPosition.UPPER) {
                            BeautifierEditCenter.getInstance().addEyelashUpper(layer, type, tattoo, quadTattoo);
                        } else if (maskTattoo.get(i).getPosition() == UIDataType.TattooMask.TattooPosition.LOWER) {
                            BeautifierEditCenter.getInstance().addEyelashLower(layer, type, tattoo, quadTattoo);
                        }
                    }
                }
            }

            if (eyelashCache.get(productId) != null) {
                final StringVector clone = cloneList(eyelashCache.get(productId));
                BeautifierEditCenter.getInstance().updateEyelash((int) (sku.getStrength()), rgbColor, clone, a, productId,
                    false, maskTattoo.size(), taskInfo);
            } else {
                final List<Bitmap> maskList2 = new ArrayList<Bitmap>();
                Bitmap base = null;
                Bitmap overlay = null;
                for (int i = 0; i < maskList.size(); ++i) {
                    final Bitmap bitmap = BitmapUtils.decodeBitmap(maskList.get(i).getPath());
                    if (bitmap != null) {
                        // UPPER and NONE masks fill the base and LOWER masks fill the overlay. For
                        // each of these, the last mask that decodes wins.
                        if (maskList.get(i).getPosition() == UIDataType.Mask.Position.UPPER || maskList.get(i).getPosition() == UIDataType.Mask.Position.NONE) {
                            base = bitmap;
                        }
                        if (maskList.get(i).getPosition() == UIDataType.Mask.Position.LOWER) {
                            overlay = bitmap;
                        }
                    }
                }
                if (base == null && overlay == null) {
                    return ConfigErrorCode.EYELASH_MASK_INVALID;
                }
                // The base is added before the overlay. When only the overlay exists, it ends up
                // at index 0. For example, masks [LOWER] give maskList2 [overlay].
                if (base != null) {
                    maskList2.add(base);
                }
                if (overlay != null) {
                    maskList2.add(overlay);
                }

                final StringVector retval = BeautifierEditCenter.getInstance().createEyelash(
                    (int) (sku.getStrength()), rgbColor, maskList2, a, productId, false, maskTattoo.size(), taskInfo);
                if (BeautifierEditCenter.getInstance().getErrorCode() != BeautifierEditCenter.BeautifierErrorCode.NONE) {
                    return ConfigErrorCode.DUMP_CACHE_FAILED;
                }
                eyelashCache.put(productId, retval);
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Builds eyeliner from the eyeline sku in the same way as eyelashes. Tattoo masks are not
     * mirrored: LEFT, RIGHT and BOTH each map to their own call, and any other side adds nothing.
     */
    private final class EyelineStep extends StepBase {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getEyelineSku() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final MakeupLook.Sku2 sku = config.getEyelineSku();
            final String productId = sku.getPatternId();
            if (productId == null) {
                return ConfigErrorCode.EYELINE_SETTING_INVALID;
            }
            final List<UIDataType.Mask> maskList = UIDataType.getInstance().getMasks(productId);

            if (maskList == null || maskList.size() < 1) {
                return ConfigErrorCode.EYELINE_SETTING_INVALID;
            }
            final UIDataType.ColorValue color = sku.getFirstColor();
            if (color == null) {
                return ConfigErrorCode.EYELINE_SETTING_INVALID;
            }
            final RgbColor rgbColor = new RgbColor();
            rgbColor.setR(color.getRed());
            rgbColor.setG(color.getGreen());
            rgbColor.setB(color.getBlue());

            final Quad a = new Quad();
            {
                final VenusPoint p1 = new VenusPoint();
                p1.setX((float) maskList.get(0).getPointA().x);
                p1.setY((float) maskList.get(0).getPointA().y);
                final VenusPoint p2 = new VenusPoint();
                p2.setX((float) maskList.get(0).getPointB().x);
                p2.setY((float) maskList.get(0).getPointB().y);
                final VenusPoint p3 = new VenusPoint();
                p3.setX((float) maskList.get(0).getPointC().x);
                p3.setY((float) maskList.get(0).getPointC().y);
                final VenusPoint p4 = new VenusPoint();
                p4.setX((float) maskList.get(0).getPointD().x);
                p4.setY((float) maskList.get(0).getPointD().y);
                a.setPoint1(p1);
                a.setPoint2(p2);
                a.setPoint3(p3);
                a.setPoint4(p4);
            }

            final List<UIDataType.TattooMask> maskTattoo = UIDataType.getInstance().getTattooMasks(productId);
            if (maskTattoo != null && maskTattoo.size() >= 1) {
                for (int i = 0; i < maskTattoo.size(); ++i) {
                    final Quad quadTattoo = new Quad();
                    final VenusPoint p1 = new VenusPoint();
                    p1.setX((float) maskTattoo.get(i).getPointA().x);
                    p1.setY((float) maskTattoo.get(i).getPointA().y);
                    final VenusPoint p2 = new VenusPoint();
                    p2.setX((float) maskTattoo.get(i).getPointB().x);
                    p2.setY((float) maskTattoo.get(i).getPointB().y);
                    final VenusPoint p3 = new VenusPoint();
                    p3.setX((float) maskTattoo.get(i).getPointC().x);
                    p3.setY((float) maskTattoo.get(i).getPointC().y);
                    final VenusPoint p4 = new VenusPoint();
                    p4.setX((float) maskTattoo.get(i).getPointD().x);
                    p4.setY((float) maskTattoo.get(i).getPointD().y);
                    quadTattoo.setPoint1(p1);
                    quadTattoo.setPoint2(p2);
                    quadTattoo.setPoint3(p3);
                    quadTattoo.setPoint4(p4);

                    final int layer = maskTattoo.get(i).getLayerId();
                    final int type = UIDataType.TattooMask.typeIndex(maskTattoo.get(i).getTattooType());

                    final Bitmap tattoo = BitmapUtils.decodeBitmap(maskTattoo.get(i).getPath());
                    if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.LEFT) {
                        BeautifierEditCenter.getInstance().addEyelineLeft(layer, type, tattoo, quadTattoo);
                    } else if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.RIGHT) {
                        BeautifierEditCenter.getInstance().addEyelineRight(layer, type, tattoo, quadTattoo);
                    } else if (maskTattoo.get(i).getEyeShadowSide() == UIDataType.TattooMask.TattooEyeShadowSide.BOTH) {
                        BeautifierEditCenter.getInstance().addEyelineBoth(layer, type, tattoo, quadTattoo);
                    }
                }
            }

            if (eyelineCache.get(productId) != null) {
                final StringVector clone = cloneList(eyelineCache.get(productId));
                BeautifierEditCenter.getInstance().updateEyeline((int) (sku.getStrength()), rgbColor, clone, a, productId,
                    false, maskTattoo.size(), taskInfo);
            } else {
                final List<Bitmap> maskList2 = new ArrayList<Bitmap>();
                Bitmap base = null;
                Bitmap overlay = null;
                for (int i = 0; i < maskList.size(); ++i) {
                    final Bitmap bitmap = BitmapUtils.decodeBitmap(maskList.get(i).getPath());
                    if (bitmap != null) {
                        if (maskList.get(i).getPosition() == UIDataType.Mask.Position.UPPER || maskList.get(i).getPosition() == UIDataType.Mask.Position.NONE) {
                            base = bitmap;
                        }
                        if (maskList.get(i).getPosition() == UIDataType.Mask.Position.LOWER) {
                            overlay = bitmap;
                        }
                    }
                }
                // At least one of base and overlay must have decoded. Otherwise the step fails
                // before createEyeline and nothing is cached.
                if (base == null && overlay == null) {
                    return ConfigErrorCode.EYELINE_MASK_INVALID;
                }
                if (base != null) {
                    maskList2.add(base);
                }
                if (overlay != null) {
                    maskList2.add(overlay);
                }

                final StringVector retval = BeautifierEditCenter.getInstance().createEyeline(
                    (int) (sku.getStrength()), rgbColor, maskList2, a, productId, false, maskTattoo.size(), taskInfo);
                if (BeautifierEditCenter.getInstance().getErrorCode() != BeautifierEditCenter.BeautifierErrorCode.NONE) {
                    return ConfigErrorCode.DUMP_CACHE_FAILED;
                }
                eyelineCache.put(productId, retval);
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Applies lipstick from the line sku. It needs a pattern id, a known category with a lipstick
     * profile, a palette id, and one of the four mapped lipstick types. The colour count picks
     * between a single call and a pair call.
     */
    private final class LipstickStep extends StepBase {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            MakeupLook.Sku2 sku = config.getLineSku();
            if (sku == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final String productId = sku.getPatternId();
            if (productId == null) {
                return ConfigErrorCode.LIPSTICK_SETTING_INVALID;
            }
            final UIDataType.CategoryKind cat = UIDataType.getInstance().getCategory(productId);
            if (cat == null) {
                return ConfigErrorCode.LIPSTICK_SETTING_INVALID;
            }

            final String paletteId = sku.getPaletteId();
            if (paletteId == null) {
                return ConfigErrorCode.LIPSTICK_SETTING_INVALID;
            }

            final List<UIDataType.ColorValue> colorList = sku.getColors();

            if (cat.getLipstickProfile() == null) {
                return ConfigErrorCode.LIPSTICK_SETTING_INVALID;
            }
            // The profile's type is mapped one to one onto the edit centre's type. Any other type
            // fails with LIPSTICK_SETTING_INVALID.
            BeautifierEditCenter.LipstickType type;
            if (cat.getLipstickProfile().getLipstickType() == UIDataType.LipstickProfile.LipstickType.BRIGHT) {
                type = BeautifierEditCenter.LipstickType.BRIGHT;
            } else if (cat.getLipstickProfile().getLipstickType() == UIDataType.LipstickProfile.LipstickType.THICK) {
                type = BeautifierEditCenter.LipstickType.THICK;
            } else if (cat.getLipstickProfile().getLipstickType() == UIDataType.LipstickProfile.LipstickType.GLOSS) {
                type = BeautifierEditCenter.LipstickType.GLOSS;
            } else if (cat.getLipstickProfile().getLipstickType() == UIDataType.LipstickProfile.LipstickType.CHERRY) {
                type = BeautifierEditCenter.LipstickType.CHERRY;
            } else {
                return ConfigErrorCode.LIPSTICK_SETTING_INVALID;
            }

            // One colour applies a single lipstick using that colour's width, softness and shine.
            // A list with any count other than one or two applies nothing and still returns NONE.
            if (colorList.size() == 1) {
                final int width = colorList.get(0).getWidth();
                BeautifierEditCenter.getInstance().applyLipstick((int) (sku.getStrength()), isEnabled(),
                    type, width, colorList.get(0).getSoftness(), colorList.get(0).getShine(), false, taskInfo);
            } else if (colorList.size() == 2) {
                final int strength = (int) (sku.getStrength());
                // The style's colour pair is preferred. When it is missing or has no values, the
                // palette's pair is used instead, and the two sku colours still supply each width,
                // softness and shine.
                UIDataType.ColorPair palette = FunCamEffects.getStyleColors(sku.getStyleId());
                if (palette == null || palette.getValues() == null) {
                    palette = FunCamEffects.getPaletteColors(sku.getPaletteId());
                }
                final int width1 = colorList.get(0).getWidth();
                final int width2 = colorList.get(1).getWidth();
                BeautifierEditCenter.getInstance().applyLipstickPair(strength, palette.getFirst(), palette.getSecond(), isEnabled(),
                    type, width1, width2,
                    colorList.get(0).getSoftness(), colorList.get(1).getSoftness(),
                    colorList.get(0).getShine(), colorList.get(1).getShine(), false, taskInfo);
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * The four NoOp steps take a place in the pipeline but make no calls and always return NONE.
     */
    private final class NoOpStep extends NoOpBase {
        @Override
        public ConfigErrorCode execute(StepInput stepInput) {
            return ConfigErrorCode.NONE;
        }
    }

    private final class NoOpStepB extends NoOpBase {
        @Override
        public ConfigErrorCode execute(StepInput stepInput) {
            return ConfigErrorCode.NONE;
        }
    }

    private final class NoOpStepC extends NoOpBase {
        @Override
        public ConfigErrorCode execute(StepInput stepInput) {
            return ConfigErrorCode.NONE;
        }
    }

    private final class NoOpStepD extends NoOpBase {
        @Override
        public ConfigErrorCode execute(StepInput stepInput) {
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Applies a double eyelid from its sku. It needs a non-empty pattern id, a first colour, a
     * known category and at least one mask. Only the first mask is used, for both the quad and the
     * bitmap, and nothing is cached.
     */
    private final class DoubleEyelidStep extends StepBase {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            final MakeupLook.DoubleEyelidSku sku = config.getDoubleEyelidSku();
            if (sku == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final String productId = sku.getPatternId();
            if (TextUtils.isEmpty(productId)) {
                return ConfigErrorCode.DOUBLE_EYELID_SETTING_INVALID;
            }
            if (sku.getFirstColor() == null) {
                return ConfigErrorCode.DOUBLE_EYELID_SETTING_INVALID;
            }
            if (UIDataType.getInstance().getCategory(productId) == null) {
                return ConfigErrorCode.DOUBLE_EYELID_SETTING_INVALID;
            }
            final RgbColor rgbColor = new RgbColor();
            rgbColor.setR(config.getDoubleEyelidSku().getFirstColor().getRed());
            rgbColor.setG(config.getDoubleEyelidSku().getFirstColor().getGreen());
            rgbColor.setB(config.getDoubleEyelidSku().getFirstColor().getBlue());

            final List<UIDataType.Mask> maskList = UIDataType.getInstance().getMasks(productId);
            if (maskList == null || maskList.size() < 1) {
                return ConfigErrorCode.DOUBLE_EYELID_SETTING_INVALID;
            }
            final Quad a = new Quad();
            {
                final VenusPoint p1 = new VenusPoint();
                p1.setX((float) maskList.get(0).getPointA().x);
                p1.setY((float) maskList.get(0).getPointA().y);
                final VenusPoint p2 = new VenusPoint();
                p2.setX((float) maskList.get(0).getPointB().x);
                p2.setY((float) maskList.get(0).getPointB().y);
                final VenusPoint p3 = new VenusPoint();
                p3.setX((float) maskList.get(0).getPointC().x);
                p3.setY((float) maskList.get(0).getPointC().y);
                final VenusPoint p4 = new VenusPoint();
                p4.setX((float) maskList.get(0).getPointD().x);
                p4.setY((float) maskList.get(0).getPointD().y);
                a.setPoint1(p1);
                a.setPoint2(p2);
                a.setPoint3(p3);
                a.setPoint4(p4);
            }

            final Bitmap bitmap = BitmapUtils.decodeBitmap(maskList.get(0).getPath());
            if (bitmap == null) {
                return ConfigErrorCode.DOUBLE_EYELID_MASK_INVALID;
            }
            BeautifierEditCenter.getInstance().applyDoubleEyelid((int) sku.getStrength(), rgbColor, bitmap, a, productId, false, taskInfo);
            // A non-NONE error code from the edit centre after the call is reported as
            // DUMP_CACHE_FAILED.
            return BeautifierEditCenter.getInstance().getErrorCode() != BeautifierEditCenter.BeautifierErrorCode.NONE
                ? ConfigErrorCode.DUMP_CACHE_FAILED : ConfigErrorCode.NONE;
        }
    }

    /**
     * Applies coloured contacts from the size sku. It needs a pattern id, at least one mask, and
     * at least as many colours as masks. The iris radius comes from the current face before the
     * update or create call.
     */
    private final class EyeContactStep extends StepBase {
        @Override
        public ConfigErrorCode execute(final StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getSizeSku() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final String productId = config.getSizeSku().getPatternId();
            if (productId == null) {
                return ConfigErrorCode.EYECONTACT_SETTING_INVALID;
            }

            final List<UIDataType.Mask> maskList = UIDataType.getInstance().getMasks(productId);

            if (maskList == null || maskList.size() < 1) {
                return ConfigErrorCode.EYECONTACT_SETTING_INVALID;
            }
            final List<UIDataType.ColorValue> color = config.getSizeSku().getColors();
            if (color == null || color.size() < maskList.size()) {
                return ConfigErrorCode.EYECONTACT_SETTING_INVALID;
            }

            // Colour i goes with mask i. Colours beyond the number of masks are ignored.
            final ColorVector colorList = new ColorVector();
            for (int i = 0; i < maskList.size(); ++i) {
                colorList.add(new RgbColor(color.get(i).getRed(), color.get(i).getGreen(), color.get(i).getBlue()));
            }

            float percent = 0;
            MakeupLook.SizeSku sku = config.getSizeSku();
            // The product "default_original_eye_contact" keeps percent at 0. Any other product
            // derives it from the sku's size through CurveMath.approachWithOffset.
            if (!"default_original_eye_contact".equals(productId)) {
                percent = CurveMath.approachWithOffset(0f, 100f, 1f, 1.5f, sku.getSize());
            }

            int iris_r;
            try {
                iris_r = getIrisRadius();
            } catch (Throwable t) {
                final long last = taskInfo.sessionId;
                final long current = StatusManager.getInstance().getImageId();
                Log.e(TAG, "EyeColorFeature", new Throwable("getDetectedIrisRadius() image(last, current)=(" + last + ", " + current + ")", t));
                return ConfigErrorCode.EYECONTACT_SETTING_INVALID;
            }

            if (eyeContactPairs.get(productId) != null) {
                final Pair<String, List<String>> clone = cloneListPair(eyeContactPairs.get(productId));
                BeautifierEditCenter.getInstance().updateEyeContact((int) (sku.getStrength()), percent, iris_r,
                    colorList, clone.first, clone.second, productId, false, taskInfo);
            } else {
                Bitmap previewBmp = null;
                final List<Bitmap> maskList2 = new ArrayList<Bitmap>();
                // Only the first mask supplies a preview bitmap. Every mask's decode result is
                // added, null included, so maskList2 always matches the mask count.
                for (int i = 0; i < maskList.size(); ++i) {
                    if (i == 0) {
                        previewBmp = BitmapUtils.decodeBitmap(maskList.get(i).getPreviewPath());
                    }
                    maskList2.add(BitmapUtils.decodeBitmap(maskList.get(i).getPath()));
                }

                final Pair<String, List<String>> retval = BeautifierEditCenter.getInstance().createEyeContact(
                    (int) (sku.getStrength()), percent, iris_r, colorList, previewBmp, maskList2, productId, false, taskInfo);
                // The result is cached only when the edit centre reports no error.
                if (BeautifierEditCenter.getInstance().getErrorCode() != BeautifierEditCenter.BeautifierErrorCode.NONE) {
                    return ConfigErrorCode.DUMP_CACHE_FAILED;
                }
                eyeContactPairs.put(productId, retval);
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Reads roll, truncated to int, and applies it through the call that also takes the enable
     * flag, which isEnabled() sets to false.
     */
    private final class IndexedFeatureStepA extends IndexedFeatureBase {
        @Override
        protected int readValue(final MakeupLook config) {
            return (int) config.getRoll();
        }
        @Override
        protected void applyValue(final int value, final BeautifierTaskInfo taskInfo) {
            BeautifierEditCenter.getInstance().setFeatureAWithFlag(value, isEnabled(), false, taskInfo);
        }
    }

    /**
     * Reads tilt, truncated to int. A negative value skips the call to setFeatureB.
     */
    private final class IndexedFeatureStepB extends IndexedFeatureBase {
        @Override
        protected int readValue(final MakeupLook config) {
            return (int) config.getTilt();
        }
        @Override
        protected void applyValue(final int value, final BeautifierTaskInfo taskInfo) {
            BeautifierEditCenter.getInstance().setFeatureB(value, false, taskInfo);
        }
    }

    /**
     * Reads stretch, truncated to int, for setFeatureC.
     */
    private final class IndexedFeatureStepC extends IndexedFeatureBase {
        @Override
        protected int readValue(final MakeupLook config) {
            return (int) config.getStretch();
        }
        @Override
        protected void applyValue(final int value, final BeautifierTaskInfo taskInfo) {
            BeautifierEditCenter.getInstance().setFeatureC(value, false, taskInfo);
        }
    }

    /**
     * Reads the vertical offset, truncated to int, for setFeatureD. With this base, a negative
     * offset is treated as not set.
     */
    private final class IndexedFeatureStepD extends IndexedFeatureBase {
        @Override
        protected int readValue(final MakeupLook config) {
            return (int) config.getOffsetY();
        }
        @Override
        protected void applyValue(final int value, final BeautifierTaskInfo taskInfo) {
            BeautifierEditCenter.getInstance().setFeatureD(value, false, taskInfo);
        }
    }

    /**
     * Reads depth, truncated to int, for setFeatureE.
     */
    private final class IndexedFeatureStepE extends IndexedFeatureBase {
        @Override
        protected int readValue(final MakeupLook config) {
            return (int) config.getDepth();
        }
        @Override
        protected void applyValue(final int value, final BeautifierTaskInfo taskInfo) {
            BeautifierEditCenter.getInstance().setFeatureE(value, false, taskInfo);
        }
    }

    /**
     * Reads the base scale, truncated to int, for setFeatureF.
     */
    private final class IndexedFeatureStepF extends IndexedFeatureBase {
        @Override
        protected int readValue(final MakeupLook config) {
            return (int) config.getBaseScale();
        }
        @Override
        protected void applyValue(final int value, final BeautifierTaskInfo taskInfo) {
            BeautifierEditCenter.getInstance().setFeatureF(value, false, taskInfo);
        }
    }

    /**
     * Reads the minimum scale, truncated to int, for setFeatureG.
     */
    private final class IndexedFeatureStepG extends IndexedFeatureBase {
        @Override
        protected int readValue(final MakeupLook config) {
            return (int) config.getMinScale();
        }
        @Override
        protected void applyValue(final int value, final BeautifierTaskInfo taskInfo) {
            BeautifierEditCenter.getInstance().setFeatureG(value, false, taskInfo);
        }
    }

    /**
     * Reads the horizontal offset, truncated to int, for setFeatureH. Here too, a negative value
     * means not set.
     */
    private final class IndexedFeatureStepH extends IndexedFeatureBase {
        @Override
        protected int readValue(final MakeupLook config) {
            return (int) config.getOffsetX();
        }
        @Override
        protected void applyValue(final int value, final BeautifierTaskInfo taskInfo) {
            BeautifierEditCenter.getInstance().setFeatureH(value, false, taskInfo);
        }
    }

    /**
     * Reads opacity, truncated to int, for setFeatureI.
     */
    private final class IndexedFeatureStepI extends IndexedFeatureBase {
        @Override
        protected int readValue(final MakeupLook config) {
            return (int) config.getOpacity();
        }
        @Override
        protected void applyValue(final int value, final BeautifierTaskInfo taskInfo) {
            BeautifierEditCenter.getInstance().setFeatureI(value, false, taskInfo);
        }
    }

    /**
     * A null visibility means not set and gives SKIPPED. Otherwise the unboxed value goes to
     * setVisible. This step runs last in the pipeline.
     */
    private final class FlagStepA extends FlagBase {
        @Override
        public ConfigErrorCode execute(StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getVisible() == null) {
                return ConfigErrorCode.SKIPPED;
            } else {
                BeautifierEditCenter.getInstance().setVisible(config.getVisible().booleanValue(), false, taskInfo);
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * A null locked value gives SKIPPED. Otherwise the unboxed value goes to setLocked.
     */
    private final class FlagStepB extends FlagBase {
        @Override
        public ConfigErrorCode execute(StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getLocked() == null) {
                return ConfigErrorCode.SKIPPED;
            } else {
                BeautifierEditCenter.getInstance().setLocked(config.getLocked().booleanValue(), false, taskInfo);
            }
            return ConfigErrorCode.NONE;
        }
    }

    /**
     * Configures face art from the look's primary tags. Anything configFaceArt throws is caught
     * and logged under this feature name together with the tag list, and is reported as
     * CONFIG_FACE_ART_ERROR, the same code as a false return.
     */
    private final class FacePaintStep extends DefaultStep {
        private final String featureName = "FacePaintFeature";
        @Override
        public ConfigErrorCode execute(StepInput stepInput) {
            final MakeupLook config = stepInput.config;
            final BeautifierTaskInfo taskInfo = stepInput.taskInfo;
            if (config.getPrimaryTags() == null) {
                return ConfigErrorCode.SKIPPED;
            }
            final List<String> tags = config.getPrimaryTags().getTagNames();
            try {
                if (!configFaceArt(tags, false, taskInfo)) {
                    return ConfigErrorCode.CONFIG_FACE_ART_ERROR;
                }
            } catch (Throwable t) {
                Log.e(featureName, tags.toString(), t);
                return ConfigErrorCode.CONFIG_FACE_ART_ERROR;
            }
            return ConfigErrorCode.NONE;
        }
    }

}
