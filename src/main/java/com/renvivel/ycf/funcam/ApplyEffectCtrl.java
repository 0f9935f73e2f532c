/*
 * Turns makeup looks, or the per-face state already held in BeautyParams, into Configuration2
 * objects whose apply2 pushes prepared effect data into the host's CLMakeupLiveFilter and the
 * shared EyebrowEngine kernel. An EffectBuilder collects one PatternSetting per face. Its
 * toConfiguration either fans a look list out into one FeatureConfiguration per beauty mode,
 * prepared in parallel on a bounded static executor, or prepares a single mode's configuration on
 * whichever thread calls it. Preparation loads masks, colors and models, runs kernel preprocessing
 * and sorts faces into ok and failed lists. apply2 later hands those results to the filter, runs
 * queued BeautyParams writes and switches filter features per face, with 3D accessory
 * configurations applied last so that object-3D enablement is recomputed after them.
 */
package com.renvivel.ycf.funcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Camera;
import android.text.TextUtils;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLMakeupLiveLipStickFilter;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.renvivel.ycf.funcamdatabase.BeautyMode;
import com.renvivel.ycf.funcamdatabase.FunCamEffects;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.utility.BitmapUtils;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.debug.Stopwatch;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.annotation.ValueHolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class ApplyEffectCtrl {
    /**
     * Accessory modes, each drawn as a 3D object: keepSingleAccessory lets at most one layer of
     * these modes through per look, and buildConfigurations collects their configurations into the
     * FilterToggleConfiguration that is applied after everything else.
     */
    static final Set<BeautyMode> accessoryModes = ImmutableSet.of(
        BeautyMode.EYE_WEAR,
        BeautyMode.HAIR_BAND,
        BeautyMode.NECKLACE,
        BeautyMode.EARRINGS,
        BeautyMode.HAT
    );

    /**
     * Modes that EffectBuilder.createConfiguration will prepare; any other mode makes it throw
     * IllegalArgumentException, including EYE_BROW, which createFeature does handle.
     * buildConfigurations also starts from this whole set and gives every member without a
     * prepared configuration one that turns its effect off.
     */
    public static final Set<BeautyMode> supportedModes = ImmutableSet.<BeautyMode>builder()
        .add(
            BeautyMode.EYE_SHADOW,
            BeautyMode.EYE_LINES,
            BeautyMode.EYE_LASHES,
            BeautyMode.LIP_STICK,
            BeautyMode.BLUSH,
            BeautyMode.EYE_CONTACT,
            BeautyMode.SKIN_TONER,
            BeautyMode.FACE_ART
        )
        .addAll(accessoryModes)
        .build();
    /**
     * The four eye-region modes, in this fixed order.
     */
    public static final List<BeautyMode> eyeModes = ImmutableList.of(
        BeautyMode.EYE_SHADOW,
        BeautyMode.EYE_LINES,
        BeautyMode.EYE_LASHES,
        BeautyMode.EYE_CONTACT
    );

    /**
     * Priority for keepSingleAccessory: the surviving accessory is the first of these modes that
     * has a model. UNDEFINED must stay in the list, because sortByOrder maps every layer of
     * another mode to UNDEFINED and Ordering.explicit throws ClassCastException for values it was
     * not given; being last, it also puts all non-accessory layers after the accessories.
     */
    private static final List<BeautyMode> accessoryOrder = ImmutableList.of(
        BeautyMode.EYE_WEAR,
        BeautyMode.HAIR_BAND,
        BeautyMode.HAT,
        BeautyMode.NECKLACE,
        BeautyMode.EARRINGS,
        BeautyMode.UNDEFINED
    );

    /**
     * Shared by every instance: a fixed pool one thread smaller than the processor count but never
     * empty, so 8 processors give 7 threads and 1 processor gives 1. buildConfigurations prepares
     * each beauty mode on it while the caller blocks.
     */
    private static final Executor prepareExecutor = Executors.newFixedThreadPool(
        Math.max(1, Runtime.getRuntime().availableProcessors() - 1),
        NamedThreadFactory.numbered("LOOK_EFFECT_PREPARE_EXECUTOR")
    );

    /** Scheduler running on the size-limited prepare executor. */
    private static final io.reactivex.Scheduler prepareScheduler = io.reactivex.schedulers.Schedulers.from(prepareExecutor);

    /**
     * Buffers passed to the filter in place of a face's own intermediate data when that face
     * failed eye shadow, eyelash or eyeliner preparation.
     */
    private final ScratchBuffers scratch = new ScratchBuffers();
    /**
     * Supplies the filter at construction and the camera preview size that EyeShadowConfiguration
     * uses to size its buffers.
     */
    private final LiveMakeupCtrl effectHost;
    /**
     * Length of every per-face array in the feature configurations and the upper bound checked
     * when a PatternSetting is created; buildConfiguration and ConfigurationSnapshot.apply2 loop
     * up to it, while FeatureConfiguration always visits faces 0 to 2.
     */
    private final int faceCount;

    private final CLMakeupLiveFilter makeupFilter;
    private final com.renvivel.ycf.venus.EyebrowEngine venusKernel;

    public ApplyEffectCtrl(LiveMakeupCtrl host, int faceCount) {
        effectHost = host;
        this.faceCount = faceCount;
        // The filter is read once here, so every configuration built by this instance targets the
        // filter the host had at construction.
        makeupFilter = host.getMakeupFilter();
        // Lipstick and eyebrow configuration synchronize on this reference while setting kernel
        // state.
        venusKernel = com.renvivel.ycf.venus.EyebrowEngine.getInstance();
    }

    /**
     * Builds one configuration per beauty mode of the looks. Supported modes without a
     * prepared configuration get one that turns the effect off.
     */
    private Collection<Configuration2> buildConfigurations(final EffectBuilder builder) {
        // The flag is read once so the cache loader below creates every per-mode builder with the
        // same single-look setting as the incoming look builder.
        final boolean keepSingleLook = builder.singleLook;
        // Lazily makes one mode-based EffectBuilder per beauty mode the first time a layer of that
        // mode asks for it, so afterwards the map holds exactly the modes the trimmed looks use.
        final LoadingCache<BeautyMode, EffectBuilder> builders = CacheBuilder.newBuilder()
            .build(new CacheLoader<BeautyMode, EffectBuilder>() {
                @Override
                public EffectBuilder load(BeautyMode key) {
                    return createEffect(key, keepSingleLook);
                }
            });
        // Only looks-based builders reach here; a mode-based builder has null looks and never
        // builds a ConfigurationSnapshot.
        assert builder.looks != null;



        // With one shared look name only the first look is read and written to face 0, and each
        // FeatureConfiguration then reuses face 0's result for faces 1 and 2. Otherwise look i
        // fills face i, so looks are matched to faces by position.
        if (builder.singleLook) {
            UIDataType.Look d = builder.looks.get(0);
            // applyColorValues stores lipstick palettes in BeautyParams, which
            // LipStickConfiguration.configureFace reads as its payload, so it must run here,
            // before the parallel preparation below.
            List<UIDataType.Layer> layers = keepSingleAccessory(keepSingleFaceArt(d.getLayers(), 0));
            applyLayerValues(builders, layers, d.getLookVersion(), 0);
            applyColorValues(0, layers);
        } else {
            for (int i = 0; i < builder.looks.size(); i++) {
                UIDataType.Look d = builder.looks.get(i);
                // Same trimming and per-face writes as the single-look case; if two layers of one
                // look share a mode, the later one overwrites the earlier in that mode's builder.
                List<UIDataType.Layer> ls = keepSingleAccessory(keepSingleFaceArt(d.getLayers(), i));
                applyLayerValues(builders, ls, d.getLookVersion(), i);
                applyColorValues(i, ls);
            }
        }

        // These collections are written from several pool threads at once, hence the concurrent
        // queues. effectGenerating starts as every supported mode and loses each mode whose
        // builder produced a configuration; the modes left afterwards get configurations that turn
        // their effect off.
        final Collection<Configuration2> configurations = new LinkedBlockingQueue<Configuration2>();
        final Collection<BeautyMode> effectGenerating = new LinkedBlockingQueue<BeautyMode>(supportedModes);
        final Collection<Configuration2> accessoryConfigurations = new LinkedBlockingQueue<Configuration2>();

        // Each cache entry becomes its own fromCallable task subscribed on prepareScheduler, so
        // modes are prepared in parallel, and toList().blockingGet() holds the calling thread
        // until every task has finished. The emitted list is discarded; results travel through the
        // queues, in completion order rather than mode order.
        io.reactivex.Observable.fromIterable(builders.asMap().entrySet())
                .flatMap(new io.reactivex.functions.Function<Map.Entry<BeautyMode, EffectBuilder>, io.reactivex.ObservableSource<Map.Entry<BeautyMode, EffectBuilder>>>() {
                    @Override
                    public io.reactivex.ObservableSource<Map.Entry<BeautyMode, EffectBuilder>> apply(final Map.Entry<BeautyMode, EffectBuilder> entry) {
                        return io.reactivex.Observable.fromCallable(new Callable<Map.Entry<BeautyMode, EffectBuilder>>() {
                            @Override
                            public Map.Entry<BeautyMode, EffectBuilder> call() throws Exception {
                                Map.Entry<BeautyMode, EffectBuilder> result = entry;
                                try {
                                    // Accessory configurations are kept apart so
                                    // FilterToggleConfiguration can apply them together and then
                                    // recompute object-3D enablement.
                                    if (accessoryModes.contains(entry.getKey())) {
                                        // toConfiguration prepares the feature here, on the pool
                                        // thread. Preparation failures are caught inside
                                        // FeatureConfiguration.prepare, so a mode whose faces all
                                        // failed still lands in a queue and is removed from
                                        // effectGenerating; it then unloads its effect when
                                        // applied.
                                        accessoryConfigurations.add(entry.getValue().toConfiguration());
                                    } else {
                                        configurations.add(entry.getValue().toConfiguration());
                                    }
                                    effectGenerating.remove(entry.getKey());
                                } catch (Throwable e) {
                                    Log.warn("ApplyEffectCtrl", "generateConfigurations", e);
                                }
                                return result;
                            }
                        }).subscribeOn(prepareScheduler);
                    }
                })
                .toList().blockingGet();

        // Off configurations follow the prepared ones in the same list, and the accessory group is
        // added last, so ConfigurationList applies it after everything else.
        configurations.addAll(createConfigurations(effectGenerating));
        configurations.add(new FilterToggleConfiguration(makeupFilter, accessoryConfigurations));
        return configurations;
    }

    /**
     * Keeps only the first face art layer whose category is 3D; 2D face art layers are dropped.
     */
    private static List<UIDataType.Layer> keepSingleFaceArt(List<UIDataType.Layer> input, int faceIndex) {
        // The category lookup decides 3D: a face art layer whose category is missing or not 3D is
        // dropped, the first 3D one is kept and every later face art layer is skipped, while other
        // layers pass through in order. Example: [2D art, lipstick, 3D art A, 3D art B] gives
        // [lipstick, A].
        List<UIDataType.Layer> output = new ArrayList<UIDataType.Layer>();
        boolean keepNewFaceArt = false;
        for (UIDataType.Layer layer : input) {
            if (layer.getBeautyMode() == BeautyMode.FACE_ART) {
                if (keepNewFaceArt) {
                    continue; // skip
                }
                UIDataType.Category category = UIDataType.getInstance().getCategory(layer.getPatternId());
                if (category != null && category.getKind().isThreeD()) {
                    keepNewFaceArt = true;
                } else {
                    continue;
                }
            }

            output.add(layer);
        }
        return output;
    }

    /**
     * Orders layers by the position of their mode in order, mapping modes not in the list to
     * UNDEFINED; immutableSortedCopy is a stable sort, so layers with equal keys keep their input
     * order.
     */
    private static List<UIDataType.Layer> sortByOrder(final List<BeautyMode> order, Iterable<UIDataType.Layer> layers) {
        return Ordering.explicit(order).onResultOf(new Function<UIDataType.Layer, BeautyMode>() {
            @Override
            public BeautyMode apply(UIDataType.Layer input) {
                return input != null && order.contains(input.getBeautyMode()) ? input.getBeautyMode(): BeautyMode.UNDEFINED;
            }
        }).immutableSortedCopy(layers);
    }

    /**
     * Like {@link #keepSingleFaceArt(List, int)}: after sorting by accessory order, keeps only the
     * first accessory layer that has a model.
     */
    private static List<UIDataType.Layer> keepSingleAccessory(Iterable<UIDataType.Layer> input) {
        // Sorting first makes the kept accessory the highest-priority one in accessoryOrder rather
        // than the first in the look, and the layers come back in that sorted order. Example:
        // [lipstick, HAT with model, EYE_WEAR without model, NECKLACE with model] sorts to
        // [EYE_WEAR, HAT, NECKLACE, lipstick]; EYE_WEAR is dropped for lacking a model, HAT is
        // kept and NECKLACE skipped, giving [HAT, lipstick].
        input = sortByOrder(accessoryOrder, input);
        List<UIDataType.Layer> output = new ArrayList<UIDataType.Layer>();
        boolean keepNew = false;
        for (UIDataType.Layer layer : input) {
            if (accessoryModes.contains(layer.getBeautyMode())) {
                if (keepNew) {
                    continue; // skip
                }
                List<UIDataType.Mask> masks = UIDataType.getInstance().getMasks(layer.getPatternId());
                // An accessory counts only when its first mask names a model path, the same test
                // Object3dConfiguration.configureFace applies before loading.
                if (!CollectionUtils.isEmpty(masks) && !TextUtils.isEmpty(masks.get(0).getModelPath())) {
                    keepNew = true;
                } else {
                    continue;
                }
            }

            output.add(layer);
        }
        return output;
    }

    private static void applyLayerValues(
        LoadingCache<BeautyMode, EffectBuilder> builders,
        List<UIDataType.Layer> layers,
        float lookVersion,
        int faceIndex
    ) {
        // Each layer writes into the builder for its mode at faceIndex, creating that builder on
        // first use; every value comes from the layer except the look version, which the whole
        // look shares.
        for (UIDataType.Layer layer : layers) {
            builders.getUnchecked(layer.getBeautyMode())
                .setPatternId(faceIndex, layer.getPatternId())
                .setPaletteId(faceIndex, layer.getPaletteId())
                .setColors(faceIndex, layer.getColors())
                .setLookVersion(faceIndex, lookVersion)
                .setHiddenIntensity(faceIndex, layer.getHiddenIntensity())
                .setSizeIntensity(faceIndex, layer.getSizeIntensity())
            ;
        }
    }

    private static void applyColorValues(int faceIndex, List<UIDataType.Layer> layers) {
        // Every layer is passed on, but only LIP_STICK layers with a palette ID change anything.
        for (UIDataType.Layer layer : layers) {
            applyLipstick(faceIndex, layer.getBeautyMode(), layer.getPaletteId(), layer.getFallbackLipPaletteId());
        }
    }

    private static void applyLipstick(int faceIndex, BeautyMode mode, String paletteId, String fallbackLipPaletteId) {
        // Backup & override for lip stick
        if (paletteId != null) {
            // Only lipstick stores a palette object per face; every other mode falls through
            // untouched.
            switch (mode) {
            case LIP_STICK:
                UIDataType.LipStickPalette fallbackLipPalette = null;
                if (!TextUtils.isEmpty(fallbackLipPaletteId)) {
                    // The fallback is looked up only for a non-empty ID; an unknown fallback stays
                    // null and the plain palette is used.
                    fallbackLipPalette = FunCamEffects.getLipStickPalette(fallbackLipPaletteId);
                }
                UIDataType.LipStickPalette lipStick = FunCamEffects.getLipStick(paletteId);
                // See LipStickConfiguration.configureFace()
                if (fallbackLipPalette != null && lipStick != null) {
                    // With both palettes found, the result keeps the lipstick's type but takes
                    // tint and tint alpha from the fallback palette.
                    lipStick = new UIDataType.LipStickPalette(lipStick.getType(), fallbackLipPalette.getTint(), fallbackLipPalette.getTintAlpha());
                }
                // An unknown palette ID stores DEFAULT rather than null.
                BeautyParams.forFace(faceIndex).setLipStick(mode, lipStick == null ? UIDataType.LipStickPalette.DEFAULT : lipStick);
                break;
            default:
                break;
            }
        }
    }

    private Collection<Configuration2> createConfigurations(Iterable<BeautyMode> beautyModes)
    {
        // One configuration per mode, in iteration order; createConfiguration never calls prepare,
        // so none of them is ready and each unloads its effect when applied.
        Collection<Configuration2> configurations = new ArrayList<Configuration2>();

        for (BeautyMode mode : beautyModes) {
            configurations.add(createConfiguration(mode));
        }

        return configurations;
    }

    /**
     * index becomes the lookIndex that the resulting ConfigurationSnapshot passes to
     * BeautyParams.finish.
     */
    public EffectBuilder createEffect(List<? extends UIDataType.Look> looks, int index) {
        return new EffectBuilder(looks, index);
    }

    public EffectBuilder createEffect(BeautyMode mode, boolean singleLook) {
        return new EffectBuilder(mode, singleLook);
    }

    /**
     * Uses the one-argument builder, so the configuration is single-face; it is not prepared, so
     * applying it disables the mode. Unlike EffectBuilder.createConfiguration it accepts EYE_BROW,
     * while UNDEFINED and other unhandled modes throw IllegalArgumentException.
     */
    public Configuration2 createConfiguration(BeautyMode beautyMode) {
        return new EffectBuilder(beautyMode).toFeatureConfiguration();
    }

    /** One configuration applying each of the modes in turn. */
    public Configuration2 createConfiguration(Iterable<BeautyMode> beautyModes) {
        // The modes are applied in iteration order, each turning its effect off.
        return new ConfigurationGroup(createConfigurations(beautyModes));
    }

    private static boolean hasSingleLookName(Collection<? extends UIDataType.Look> looks) {
        // Collects distinct names: looks named A, A, A give one entry and true; A, A, B give two
        // entries and false; an empty list gives no entries and false.
        Set<String> names = new HashSet<String>(Collections2.transform(looks, new Function<UIDataType.Look, String>() {
            @Override
            public String apply(UIDataType.Look look) {
                return look.getName();
            }
        }));
        return names.size() == 1;
    }

    public Configuration2 buildConfiguration(Iterable<BeautyMode> enabledEffects)
    {
        // Builders here are multi-face, so every feature prepares faces 0 to 2 separately even
        // when only one face has the mode enabled.
        final LoadingCache<BeautyMode, EffectBuilder> builders = CacheBuilder.newBuilder().build(new CacheLoader<BeautyMode, EffectBuilder>() {
            @Override
            public EffectBuilder load(BeautyMode key) {
                return createEffect(key, false);
            }
        });
        // Only modes enabled on a face are written for it; a face without the mode keeps an empty
        // PatternSetting whose null IDs make configureFace throw, so that face lands in
        // failedFaces.
        for (int i = 0; i < faceCount; i++) {
            BeautyParams params = BeautyParams.forFace(i);

            for (BeautyMode mode : enabledEffects)
            {
                if (!params.isEnabled(mode)) continue;
                builders.getUnchecked(mode)
                    .setPatternId(i, params.getPatternId(mode))
                    .setPaletteId(i, params.getPaletteId(mode))
                    .setColors(i, params.getColors(mode))
                    .setLookVersion(i, params.getLookVersion())
                    .setHiddenIntensity(i, params.getHiddenIntensity())
                    .setSizeIntensity(i, params.getSizeIntensity())
                ;
            }
        }
        // Collections2.transform is a lazy view; the ImmutableList copy in ConfigurationList
        // iterates it, so each builder's toConfiguration, and with it the feature preparation,
        // runs right here on the calling thread, one mode after another. A mode outside
        // supportedModes makes this throw IllegalArgumentException.
        return new ConfigurationGroup(Collections2.transform(builders.asMap().values(), new Function<EffectBuilder, Configuration2>() {
            @Override
            public Configuration2 apply(EffectBuilder builder) {
                return builder.toConfiguration();
            }
        }));
    }

    private static Stopwatch createProfiler(String message) {
        // The message is not used and the condition is always false; every profiler and step timer
        // in this file comes from here.
        return Stopwatch.createIf(false, "Profiler");
    }

    /**
     * Alpha masks per eye for one eye shadow pattern; hasSideMasks is true when at least one mask
     * was marked LEFT or RIGHT.
     */
    public static final class EyeShadowData {
        public byte[][] leftMasks;
        public byte[][] rightMasks;
        public boolean hasSideMasks;
    }

    public static EyeShadowData loadEyeShadowData(String patternId) {
        EyeShadowData data = new EyeShadowData();
        List<UIDataType.Mask> masks = UIDataType.getInstance().getMasks(patternId);
        List<byte[]> leftMasks = new ArrayList<byte[]>();
        List<byte[]> rightMasks = new ArrayList<byte[]>();
        // Masks with no side go to both eyes, sided masks to one. Example: masks [none, LEFT,
        // RIGHT] give left [m0, m1], right [m0, m2] and hasSideMasks true. A mask whose bitmap
        // fails to load is logged and skipped, so the arrays can be shorter than the mask list.
        for (int i = 0; i < masks.size(); i++) {
            UIDataType.Mask mask = masks.get(i);
            Bitmap bitmap = EyeModel.loadMaskBitmap(mask);
            if (bitmap != null) {
                Bitmap alphaBitmap = bitmap.extractAlpha();
                // The decoded bitmap is recycled once its alpha channel is extracted; only the
                // alpha bytes are kept.
                BitmapUtils2.recycle(bitmap);
                byte[] alphaBytes = EyeModel.toAlphaBytes(alphaBitmap);
                UIDataType.Mask.EyeShadowSide side = mask.getEyeShadowSide();
                if (side == UIDataType.Mask.EyeShadowSide.LEFT) {
                    leftMasks.add(alphaBytes);
                    data.hasSideMasks = true;
                } else if (side == UIDataType.Mask.EyeShadowSide.RIGHT) {
                    rightMasks.add(alphaBytes);
                    data.hasSideMasks = true;
                } else {
                    leftMasks.add(alphaBytes);
                    rightMasks.add(alphaBytes);
                }
            } else {
                Log.error("ApplyEffectCtrl", "bitmap == null", new NullPointerException("mask=" + mask));
            }
        }

        data.leftMasks = new byte[leftMasks.size()][];
        for (byte i = 0; i < leftMasks.size(); i++) {
            data.leftMasks[i] = leftMasks.get(i);
        }
        data.rightMasks = new byte[rightMasks.size()][];
        for (int i = 0; i < rightMasks.size(); i++) {
            data.rightMasks[i] = rightMasks.get(i);
        }
        return data;
    }

    /**
     * Slot 0 holds the LEFT mask and slot 1 the RIGHT one; a later mask at the same position
     * replaces an earlier one, masks at other positions are ignored, and a missing side stays
     * null, which BlushConfiguration rejects.
     */
    private static Bitmap[] loadBlushBitmaps(String patternId) {
        Bitmap[] blushBmps = new Bitmap[2];
        List<UIDataType.Mask> masks = UIDataType.getInstance().getMasks(patternId);
        for (int i = 0; i < masks.size(); i++) {
            Bitmap bmp = BitmapUtils.decodeBitmap(masks.get(i).getPath());
            if (bmp != null) {
                if (masks.get(i).getPosition() == UIDataType.Mask.Position.LEFT) {
                    blushBmps[0] = bmp;
                }
                if (masks.get(i).getPosition() == UIDataType.Mask.Position.RIGHT) {
                    blushBmps[1] = bmp;
                }
            }
        }
        return blushBmps;
    }

    public static Bitmap loadMaskBitmap(String patternId) {
        List<UIDataType.Mask> masks = UIDataType.getInstance().getMasks(patternId);
        // Decodes the first mask's thumbnail path and returns null when the pattern has no masks;
        // EyeBrowConfiguration treats null as a failure.
        return masks.isEmpty() ? null : BitmapUtils.decodeBitmap(masks.get(0).getThumbPath());
    }

    public static PointF[] loadMaskPoints(String patternId) {
        // Always returns nine points; when the pattern has no masks they stay at (0, 0).
        // EyeBrowConfiguration passes point 1 to the filter as the model top.
        PointF[] maskPoints = new PointF[9];
        for (int i = 0; i < 9; i++) {
            maskPoints[i] = new PointF();
        }
        List<UIDataType.Mask> masks = UIDataType.getInstance().getMasks(patternId);
        if (!masks.isEmpty()) {
            UIDataType.Mask mask = masks.get(0);
            maskPoints[0].x = mask.getPoint0().x;
            maskPoints[0].y = mask.getPoint0().y;
            maskPoints[1].x = mask.getPoint1().x;
            maskPoints[1].y = mask.getPoint1().y;
            maskPoints[2].x = mask.getPoint2().x;
            maskPoints[2].y = mask.getPoint2().y;
            maskPoints[3].x = mask.getPoint3().x;
            maskPoints[3].y = mask.getPoint3().y;
            maskPoints[4].x = mask.getPoint4().x;
            maskPoints[4].y = mask.getPoint4().y;
            maskPoints[5].x = mask.getPoint5().x;
            maskPoints[5].y = mask.getPoint5().y;
            maskPoints[6].x = mask.getPoint6().x;
            maskPoints[6].y = mask.getPoint6().y;
            maskPoints[7].x = mask.getPoint7().x;
            maskPoints[7].y = mask.getPoint7().y;
            maskPoints[8].x = mask.getPoint8().x;
            maskPoints[8].y = mask.getPoint8().y;
        }
        return maskPoints;
    }

    private static byte[] loadMaskData(String patternId) {
        List<UIDataType.Mask> masks = UIDataType.getInstance().getMasks(patternId);
        // Each mask's preview is decoded in turn but every iteration replaces maskData, so the
        // result is the last mask's bytes, or an empty array when there are no masks.
        byte[] maskData = new byte[0];
        for(int i = 0; i < masks.size(); i++) {
            Bitmap bitmap = BitmapUtils.decodeBitmap(masks.get(i).getPreviewPath());
            maskData = LiveMakeupCtrl.bitmapToBytes(bitmap);
        }
        return maskData;
    }

    private static byte[][] loadEyeLayers(String patternId) {
        List<UIDataType.Mask> masks = UIDataType.getInstance().getMasks(patternId);
        // One alpha byte array per mask, in mask order, with each decoded bitmap recycled after
        // extraction. A null bitmap throws NullPointerException at extractAlpha, which fails the
        // face being prepared.
        byte[][] layers = new byte[masks.size()][];
        for(int i = 0; i < masks.size(); i++) {
            Bitmap bitmap = BitmapUtils.decodeBitmap(masks.get(i).getPath(), EyeModel.decodeOptions);
            Bitmap alphaBitmap = bitmap.extractAlpha();
            BitmapUtils2.recycle(bitmap);
            layers[i] = EyeModel.toAlphaBytes(alphaBitmap);
        }
        return layers;
    }

    private static int[] buildColorPositions(String pattern, List<UIDataType.MakeupColor> colors) {
        // One slot per mask; slot i takes color i and slots without a matching color are 0.
        // Example: three masks and two colors give [c0, c1, 0].
        int[] patterns = new int[countMasks(pattern)];
        for (int i = 0; i < patterns.length; i++) {
            patterns[i] = colors.size() > i ? colors.get(i).getColor() : 0;
        }
        return patterns;
    }

    private static int countMasks(String pattern) {
        // Each call looks the masks up again, so callers that also use other loaders read the same
        // pattern more than once.
        return UIDataType.getInstance().getMasks(pattern).size();
    }

    /**
     * Applies the accessory configurations, then recomputes object-3D enablement from
     * BeautyParams; several accessory configurations switch the same OBJECT3D feature, so the
     * final state is decided here rather than by whichever member ran last.
     */
    private static class FilterToggleConfiguration extends ConfigurationGroup {
        private final CLMakeupLiveFilter filter;

        FilterToggleConfiguration(CLMakeupLiveFilter filter, Collection<Configuration2> configurations) {
            super(configurations);
            this.filter = filter;
        }

        @Override
        public void apply2() {
            super.apply2();

            boolean hasAnyWear = false;
            // Faces 0 to 2 each get their own flag, and the feature as a whole is on when any face
            // has a 3D object. Example: only face 1 wearing one gives per-face false, true, false
            // and global true.
            for (int i = 0; i < 3; i++) {
                boolean hasWear = BeautyParams.forFace(i).hasObject3d();
                hasAnyWear |= hasWear;
                filter.setFaceFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.OBJECT3D, i, hasWear);
            }
            filter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.OBJECT3D, hasAnyWear);
        }
    }

    private static class ConfigurationGroup extends ConfigurationList {
        ConfigurationGroup(Collection<Configuration2> configurations) {
            super(configurations);
        }
    }

    /**
     * One step that writes prepared state into the filter, the kernel or BeautyParams when
     * applied.
     */
    public interface Configuration2 {
        void apply2();
    }

    private abstract static class ConfigurationList implements Configuration2 {
        final List<Configuration2> configurations;

        ConfigurationList(Collection<Configuration2> configurations) {
            // Copies the members once, in the given collection's iteration order;
            // ImmutableList.copyOf rejects null elements and forces a lazy view to compute its
            // elements now.
            this.configurations = ImmutableList.copyOf(configurations);
        }

        @Override
        public void apply2() {
            // Members run in list order, so a later member can override state set by an earlier
            // one.
            for (Configuration2 c : configurations) {
                c.apply2();
            }
        }
    }

    /**
     * Collects per-face settings for either a list of looks or a single beauty mode: exactly one
     * of looks and beautyMode is non-null, and that choice decides what toConfiguration builds.
     */
    public final class EffectBuilder {
        private final List<? extends UIDataType.Look> looks;
        private final BeautyMode beautyMode;
        private final boolean singleLook;
        private final int lookIndex;

        /**
         * Mode-based builder: looks stay null and lookIndex 0, and singleLook decides whether
         * features prepare only face 0.
         */
        public EffectBuilder(BeautyMode beautyMode, boolean singleLook) {
            this.looks = null;
            this.beautyMode = ObjectUtils.requireNonNull(beautyMode);
            this.singleLook = singleLook;
            this.lookIndex = 0;
        }

        /**
         * Looks-based builder: beautyMode stays null, so toFeatureConfiguration would throw;
         * singleLook is true only when all looks share one name.
         */
        public EffectBuilder(List<? extends UIDataType.Look> looks, int index) {
            this.looks = ObjectUtils.requireNonNull(looks);
            this.beautyMode = null;
            this.singleLook = ApplyEffectCtrl.hasSingleLookName(looks);
            this.lookIndex = index;
        }

        public EffectBuilder(BeautyMode beautyMode) {
            this(beautyMode, true);
        }

        /**
         * One PatternSetting per face index, created on first access. checkPositionIndex accepts 0
         * through faceCount inclusive and throws IndexOutOfBoundsException otherwise, which
         * getUnchecked reports wrapped in an UncheckedExecutionException.
         */
        private final LoadingCache<Integer, PatternSetting> settingsCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<Integer, PatternSetting>() {
                @Override
                public PatternSetting load(Integer key) {
                    Preconditions.checkPositionIndex(key, faceCount);
                    return new PatternSetting();
                }
            });

        public PatternSetting getSetting(int faceIndex) {
            return settingsCache.getUnchecked(faceIndex);
        }

        public EffectBuilder setPatternId(int faceIndex, String patternId)
        {
            // Each setter returns this so the calls chain, as applyLayerValues and
            // buildConfiguration do.
            getSetting(faceIndex).patternId = patternId;
            return this;
        }

        public EffectBuilder setPaletteId(int faceIndex, String paletteId)
        {
            getSetting(faceIndex).paletteId = paletteId;
            return this;
        }

        /**
         * @param colors Copy the {@code colors} list
         */
        public EffectBuilder setColors(int faceIndex, Collection<UIDataType.MakeupColor> colors)
        {
            // A null list stays null, which validateSetting later rejects; otherwise an immutable
            // copy is stored, so later changes to the caller's collection do not reach the
            // setting.
            getSetting(faceIndex).colors = colors == null ? null : ImmutableList.copyOf(colors);
            return this;
        }

        /**
         * PatternSetting starts lookVersion at -1; EyeBrowConfiguration refuses a face whose look
         * version or hidden intensity is still negative.
         */
        public EffectBuilder setLookVersion(int faceIndex, float lookVersion) {
            getSetting(faceIndex).lookVersion = lookVersion;
            return this;
        }

        public EffectBuilder setHiddenIntensity(int faceIndex, int intensity) {
            getSetting(faceIndex).hiddenIntensity = intensity;
            return this;
        }

        public EffectBuilder setSizeIntensity(int faceIndex, int sizeChangeValue) {
            getSetting(faceIndex).sizeIntensity = sizeChangeValue;
            return this;
        }

        public Configuration2 toConfiguration() {
            // A looks-based builder yields a ConfigurationSnapshot, whose constructor blocks while
            // every mode is prepared; a mode-based one prepares its single feature immediately.
            return looks != null
                ? new ConfigurationSnapshot(this)
                : createConfiguration();
        }

        FeatureConfiguration toFeatureConfiguration() {
            // Looks-based builders have no mode, so null maps to UNDEFINED and createFeature
            // throws IllegalArgumentException.
            return createFeature(beautyMode != null ? beautyMode : BeautyMode.UNDEFINED);
        }

        private Configuration2 createConfiguration() {
            // The guard is supportedModes rather than createFeature, so EYE_BROW is refused here.
            // prepare runs before returning, so the configuration's readiness is fixed from the
            // start.
            if (supportedModes.contains(beautyMode)) {
                FeatureConfiguration feature = toFeatureConfiguration();
                feature.prepare(this);
                return feature;
            }
            throw new IllegalArgumentException("UnsupportedEffect=" + beautyMode);
        }

        private FeatureConfiguration createFeature(BeautyMode mode) {
            FeatureConfiguration c;
            // Maps each mode to its configuration class; the five accessory modes all get
            // Object3dConfiguration subclasses. The null check repeats toFeatureConfiguration's
            // mapping for direct callers.
            switch (mode != null ? mode : BeautyMode.UNDEFINED) {
            case LIP_STICK         :    c = new LipStickConfiguration(this)     ; break;
            case EYE_SHADOW        :    c = new EyeShadowConfiguration(this)    ; break;
            case EYE_LASHES        :    c = new EyeLashesConfiguration(this)    ; break;
            case EYE_LINES         :    c = new EyeLinerConfiguration(this)     ; break;
            case BLUSH             :    c = new BlushConfiguration(this)        ; break;
            case EYE_BROW          :    c = new EyeBrowConfiguration(this)      ; break;
            case EYE_CONTACT       :    c = new EyeContactConfiguration(this)   ; break;
            case SKIN_TONER        :    c = new FoundationConfiguration(this)   ; break;
            case FACE_ART          :    c = new FaceArtConfiguration(this)      ; break;
            case EYE_WEAR          :    c = new EyeWearConfiguration(this)      ; break;
            case HAIR_BAND         :    c = new HairBandConfiguration(this)     ; break;
            case NECKLACE          :    c = new NecklaceConfiguration(this)     ; break;
            case EARRINGS          :    c = new EarringsConfiguration(this)     ; break;
            case HAT               :    c = new HatConfiguration(this)          ; break;
            default:
                throw new IllegalArgumentException("UnsupportedEffect=" + mode);
            }
            return c;
        }

        void validateSetting(int faceIndex) {
            // Pattern, palette and colors must be set for the face; an empty colors list passes,
            // so each configureFace handles zero colors itself.
            ObjectUtils.requireNonNullWithMessage(beautyMode, "beautyMode == null");
            ObjectUtils.requireNonNullWithMessage(getSetting(faceIndex).patternId, "patternId == null");
            ObjectUtils.requireNonNullWithMessage(getSetting(faceIndex).paletteId, "paletteId == null");
            ObjectUtils.requireNonNullWithMessage(getSetting(faceIndex).colors, "colors == null");
        }
    }

    /**
     * A look list turned into per-mode configurations; after applying them it restores the look
     * data in BeautyParams.
     */
    private final class ConfigurationSnapshot extends ConfigurationList {
        private final List<? extends UIDataType.Look> looks;
        private final int lookIndex;

        ConfigurationSnapshot(EffectBuilder builder) {
            // buildConfigurations runs inside the super call, so constructing a snapshot blocks
            // until every mode is prepared on the pool.
            super(buildConfigurations(builder));
            this.looks = builder.looks;
            this.lookIndex = builder.lookIndex;
        }

        @Override
        public void apply2() {
            // Children run first; each ready feature's applyLayers sets every face's look to
            // DEFAULT and calls finish(0), so the loop below must follow them to put back the real
            // looks and finish with this lookIndex.
            super.apply2();
            // Reads looks.get(i) for every face below faceCount, so the look list needs at least
            // faceCount entries, even for a single-look builder.
            for (int i = 0; i < faceCount; i++) {
                BeautyParams.forFace(i).setLookVersion(looks.get(i).getLookVersion());
                BeautyParams.forFace(i).setLook(looks.get(i));
            }
            BeautyParams.finish(lookIndex);
        }
    }

    /**
     * Base for every per-mode feature: prepare sorts faces into okFaces and failedFaces and builds
     * the data, and apply2 later uses it or, when no face prepared, switches the mode off.
     */
    private abstract static class FeatureConfiguration implements Configuration2 {
        private final CLMakeupLiveFilter filter;
        /**
         * BeautyParams writes queued by configureFace; they run on every apply2 of a ready
         * configuration, in registration order, and are never cleared.
         */
        private final Collection<Runnable> deferred = new ArrayList<Runnable>();
        private final List<Integer> okFaces = new ArrayList<Integer>();
        private final List<Integer> failedFaces = new ArrayList<Integer>();
        /**
         * Filter features this configuration switches on in applyLayers and off in unloadEffect.
         */
        private final List<CLMakeupLiveFilter.MakeupLiveFeatures> features;

        final BeautyMode beautyMode;
        /**
         * Copied from the builder: when true only face 0 is prepared and its outcome is reused for
         * faces 1 and 2.
         */
        final boolean singleFace;
        /**
         * prepared makes prepare a one-shot call; ready is set only when at least one face
         * succeeded and decides what apply2 does.
         */
        private boolean prepared;
        private boolean ready;

        /**
         * Timers shared by all methods of one configuration; each step overwrites the field with a
         * fresh timer.
         */
        Stopwatch.Timer profiler;
        Stopwatch.Timer stepProfiler;

        FeatureConfiguration(ApplyEffectCtrl ctrl, BeautyMode mode, EffectBuilder builder, CLMakeupLiveFilter.MakeupLiveFeatures... features) {
            this.filter = ctrl.makeupFilter;
            this.beautyMode = mode;
            this.singleFace = builder.singleLook;
            this.features = ImmutableList.copyOf(features);
        }

        /**
         * Hook run straight after configureFace for the same face during preparation; a throw here
         * fails the face just as one in configureFace does.
         */
        void applyFace(int faceIndex) { }
        /**
         * Hook run once after all faces; subclasses drop preparation-only inputs here while
         * keeping what configure needs.
         */
        void release() { }

        final void prepare(final EffectBuilder builder) {
            // prepared is set before any work, so after a failure later calls are still no-ops and
            // ready stays false.
            if (!prepared) {
                prepared = true;
                try {
                    // The configuration's own mode must equal the builder's; a mismatch is logged
                    // and leaves the configuration unready, so apply2 unloads the mode.
                    checkMode(beautyMode, builder.beautyMode);
                    prepareFaces(builder);

                    if (!okFaces.isEmpty()) {
                        ready = true;
                    }
                } catch (UnsupportedBeautyModeException e) {
                    Log.error("FeatureConfiguration", "doPrepare "
                        + "UnsupportedBeautyModeException::" + e.getMessage());
                } catch (Throwable e) {
                    Log.error("FeatureConfiguration", "doPrepare", e);
                }
            }
        }

        private void prepareFaces(EffectBuilder builder) {
            if (singleFace) {
                // Single-face: face 0 is prepared once and faces 1 and 2 join whichever list face
                // 0 went to without being prepared, so success gives okFaces [0, 1, 2] and failure
                // gives failedFaces [0, 1, 2]. Per-face data then exists only at index 0, which is
                // why configure implementations read index 0 in this case.
                List<Integer> targetFaces = prepareFace(builder, 0) ? okFaces : failedFaces;

                for (int i = 1; i < 3; ++i) {
                    targetFaces.add(i);
                }
            } else {
                // Multi-face: faces 0 to 2 are prepared independently whatever faceCount is; a
                // face at or beyond faceCount has no usable settings or array slot, throws in
                // configureFace and is recorded as failed.
                for (int i = 0; i < 3; i++) {
                    prepareFace(builder, i);
                }
            }

            release();
        }

        private boolean prepareFace(EffectBuilder builder, int face) {
            boolean result = false;
            try {
                // configureFace may already have queued a deferred write before throwing; the face
                // still goes to failedFaces while that write stays queued and runs in apply2.
                configureFace(builder, face);
                applyFace(face);
                okFaces.add(face);
                result = true;
            } catch (Throwable e) {
                Log.error("FeatureConfiguration", "prepare faceIndex=" + face, e);
                failedFaces.add(face);
            }
            return result;
        }

        /** Ready to apply effect */
        public final boolean isReady() {
            return ready;
        }

        @Override
        public final void apply2() {
            // Ready: the filter and kernel are configured first, with read-only views of the face
            // lists, then the queued BeautyParams writes run, then faces are marked and features
            // switched. Not ready: the mode is disabled and its features turned off.
            if (isReady()) {
                configure(Collections.unmodifiableList(okFaces), Collections.unmodifiableList(failedFaces));
                runDeferred();
                applyLayers();
            } else {
                unloadEffect();
            }
        }

        final void defer(Runnable runnable) {
            this.deferred.add(runnable);
        }

        private void runDeferred() {
            for (Runnable r : deferred) {
                r.run();
            }
        }

        abstract void configureFace(EffectBuilder builder, int faceIndex);

        abstract void configure(List<Integer> okFaces, List<Integer> failedFaces);

        /**
         * Writes this mode's pattern and palette IDs for the face into BeautyParams; each
         * applyColor variant starts with it.
         */
        private void applyPattern(EffectBuilder b, int faceIndex) {
            BeautyParams.forFace(faceIndex).setPatternId(beautyMode, b.getSetting(faceIndex).patternId);
            BeautyParams.forFace(faceIndex).setPaletteId(beautyMode, b.getSetting(faceIndex).paletteId);
        }

        final void applyColorsFor(EffectBuilder builder, int faceIndex) {
            applyPattern(builder, faceIndex);
            BeautyParams.forFace(faceIndex).setColors(beautyMode, builder.getSetting(faceIndex).colors);
        }

        final void applyColor(EffectBuilder b, int faceIndex, UIDataType.MakeupColor color) {
            applyPattern(b, faceIndex);
            BeautyParams.forFace(faceIndex).setColor(beautyMode, color);
        }

        final void applyColorList(EffectBuilder b, int faceIndex, List<UIDataType.MakeupColor> colors) {
            applyPattern(b, faceIndex);
            BeautyParams.forFace(faceIndex).setColors(beautyMode, colors);
        }

        private void unloadEffect() {
            // Disables the mode in BeautyParams, turns each feature off both globally and for face
            // index -1, the index single-face configurations pass to the filter, then resets
            // BeautyParams.
            BeautyParams.disable(beautyMode);
            for (CLMakeupLiveFilter.MakeupLiveFeatures feature : features) {
                filter.setFeatureEnabled(feature, false);
                filter.setFaceFeatureEnabled(feature, -1, false);
            }
            BeautyParams.reset();
        }

        private void applyLayers() {
            // Faces are marked in BeautyParams, then each feature is switched on globally and on
            // or off per face. Afterwards every face's look is set to DEFAULT and finish(0) is
            // called, which ConfigurationSnapshot overwrites because it applies after its
            // children.
            for (int faceIndex : okFaces) {
                BeautyParams.forFace(faceIndex).markReady(beautyMode);
            }
            for (int faceIndex : failedFaces) {
                BeautyParams.forFace(faceIndex).markFailed(beautyMode);
            }
            for (CLMakeupLiveFilter.MakeupLiveFeatures feature : features) {
                filter.setFeatureEnabled(feature, true);
                for (int index : okFaces) {
                    filter.setFaceFeatureEnabled(feature, index, true);
                }
                for (int index : failedFaces) {
                    filter.setFaceFeatureEnabled(feature, index, false);
                }
            }
            for (int i = 0; i < 3; ++i) {
                BeautyParams.forFace(i).setLook(UIDataType.Look.DEFAULT);
            }
            BeautyParams.finish(0);
        }

        static void validateFace(EffectBuilder b, int faceIndex) {
            // Wraps any validation failure into an IllegalArgumentException naming the mode and
            // the face's PatternSetting, so the logged failure shows which values were missing.
            try {
                b.validateSetting(faceIndex);
            } catch (Throwable e) {
                rethrowInvalid(e, b, faceIndex);
            }
        }

        static void rethrowInvalid(Throwable e, EffectBuilder b, int faceIndex) {
            // Always throws; EyeBrowConfiguration calls it with a null cause for its own range
            // checks.
            throw new IllegalArgumentException("Invalid ConfigurationBuilder. " +
                "BeautyMode=" + b.beautyMode + ", " + b.getSetting(faceIndex), e);
        }

        private static void checkMode(BeautyMode supportedMode, BeautyMode beautyMode) {
            // Enum identity comparison, so null matches only null.
            if (supportedMode != beautyMode)
            {
                throw new UnsupportedBeautyModeException(supportedMode, beautyMode);
            }
        }

        @SuppressWarnings("serial")
        private static final class UnsupportedBeautyModeException extends IllegalStateException {
            UnsupportedBeautyModeException(BeautyMode supportedMode, BeautyMode beautyMode) {
                super("Supported BeautyMode=" + supportedMode + ", Given BeautyMode=" + beautyMode);
            }
        }
    }

    /**
     * Lipstick: per face a profile per color, an intensity and a multiply flag, all sent to the
     * kernel in configure. colorCount and blendMode are single fields, so with several faces the
     * values of the last face prepared are the ones that remain.
     */
    private final class LipStickConfiguration extends FeatureConfiguration {
        private final CLMakeupLiveLipStickFilter.LipStickProfile[][] faceProfiles = new CLMakeupLiveLipStickFilter.LipStickProfile[faceCount][];
        private final int[] faceIntensities = new int[faceCount];
        private boolean[] faceMultiply = new boolean[faceCount];
        private int colorCount;
        private CLMakeupLiveLipStickFilter.BlendMode blendMode;

        LipStickConfiguration(EffectBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.LIP_STICK, builder, CLMakeupLiveFilter.MakeupLiveFeatures.LIPSTICK);
        }

        @Override
        void configureFace(final EffectBuilder builder, final int faceIndex) {
            validateFace(builder, faceIndex);
            Object payload = BeautyParams.forFace(faceIndex).getPayload(BeautyMode.LIP_STICK);
            // The payload comes from BeautyParams, where applyLipstick stores a LipStickPalette;
            // anything else fails this face.
            if (!(payload instanceof UIDataType.LipStickPalette)) {
                throw new IllegalArgumentException("LipStick's payload is not valid!");
            }

            profiler = createProfiler("----- LIP_STICK prepare spend time:: ").start();
            String mpath = builder.getSetting(faceIndex).patternId;
            List<UIDataType.MakeupColor> colors = builder.getSetting(faceIndex).colors;
            colorCount = colors.size();
            // One kernel profile per color: red, green and blue from the color int, its shininess
            // and glossiness, and the palette's tint and tint alpha, which are the same for every
            // color. An empty colors list gives an empty profile array.
            CLMakeupLiveLipStickFilter.LipStickProfile[] profiles = new CLMakeupLiveLipStickFilter.LipStickProfile[colorCount];
            UIDataType.LipStickPalette palette = (UIDataType.LipStickPalette) payload;
            // The multiply flag comes from the palette's blend mode and is kept per face.
            faceMultiply[faceIndex] = palette.getBlendMode().isMultiply();
            final List<UIDataType.MakeupColor> finalColors = new ArrayList<UIDataType.MakeupColor>();

            for(int colorIndex = 0; colorIndex < colorCount; colorIndex++) {
                UIDataType.MakeupColor color;
                if (!colors.isEmpty() && colors.size() > colorIndex)
                {
                    color = colors.get(colorIndex);
                }
                else
                {
                    color = new UIDataType.MakeupColor(Color.TRANSPARENT);
                }
                profiles[colorIndex] = new CLMakeupLiveLipStickFilter.LipStickProfile(
                    Color.red(color.getColor()),
                    Color.green(color.getColor()),
                    Color.blue(color.getColor()),
                    color.getShininess(),
                    color.getGlossiness(),
                    palette.getTint(),
                    palette.getTintAlpha()
                );
                finalColors.add(color);
            }

            // The colors actually profiled are written to BeautyParams later, during apply2.
            defer(new Runnable() {
                @Override
                public void run() {
                    applyColorList(builder, faceIndex, finalColors);
                }
            });

            // The blend mode follows the pattern's position among the default lipstick pattern
            // names: names [a, b, c] and pattern c give index 2 and BlendMode.values()[2]. An
            // unlisted pattern falls back to index 0, and a position past the last BlendMode
            // throws and fails the face.
            List<String> patternNames = UIDataType.getInstance().getPatternNames(beautyMode, UIDataType.SourceType.DEFAULT);
            int index = 0;
            for (int i = 0; i < patternNames.size(); i++) {
                if (patternNames.get(i).equals(mpath)) {
                    index = i;
                    break;
                }
            }
            blendMode = CLMakeupLiveLipStickFilter.BlendMode.values()[index];

            faceProfiles[faceIndex] = profiles;
            // Intensity is the first color's, or the mode's default when there are no colors.
            faceIntensities[faceIndex] = colors.isEmpty() || colors.get(0) == null
                ? (int) BeautyParams.getDefaultIntensity(beautyMode)
                : colors.get(0).getIntensity();

            profiler.stop();
        }

        @Override
        void configure(List<Integer> okFaces, List<Integer> failedFaces) {
            profiler = createProfiler("----- LIP_STICK configure spend time:: ").start();
            // Kernel calls are made holding the engine's lock, which EyeBrowConfiguration also
            // takes.
            synchronized (venusKernel) {
                for(int index : okFaces) {
                    stepProfiler = createProfiler("applyEffect LIPSTICK kernel.SetLipstickProfile time:: ").start();
                    // Every ok face is configured under its own index, but a single-face
                    // configuration reads face 0's profiles, multiply flag and intensity for all
                    // of them; the profile count passed is the length of that same array.
                    venusKernel.setLipstickProfile(
                        blendMode,
                        (singleFace ? faceProfiles[0] : faceProfiles[index]).length,
                        singleFace ? faceProfiles[0] : faceProfiles[index],
                        singleFace ? faceMultiply[0] : faceMultiply[index],
                        index
                    );
                    stepProfiler.stop();
                    stepProfiler = createProfiler("applyEffect LIPSTICK kernel.SetLipstickIntensity time:: ").start();
                    venusKernel.setLipstickIntensity(singleFace ? faceIntensities[0] : faceIntensities[index], 50, index);
                    stepProfiler.stop();
                }
                // Failed faces are given intensity 0.
                for (int index : failedFaces) {
                    venusKernel.setLipstickIntensity(0, 50, index);
                }
            }
            profiler.stop();
        }
    }

    /**
     * Eye shadow: per face, masks, colors, intensities and specials are preprocessed by the kernel
     * into an int intermediate and two byte buffers. configure hands them to the filter twice:
     * with flag true and the left data, then with flag false and the right data, or the left again
     * when the pattern has no sided masks.
     */
    private final class EyeShadowConfiguration extends FeatureConfiguration {
        /**
         * A failure reading the preview size is kept rather than thrown, so construction inside
         * createFeature succeeds and configureFace rethrows the error for each face, failing it.
         */
        private final Throwable initError;

        private final int[][] leftIntermediates = new int[faceCount][];

        private final byte[][] leftBuffersA = new byte[faceCount][];
        private final byte[][] leftBuffersB = new byte[faceCount][];
        private final int[][] rightIntermediates = new int[faceCount][];
        private final byte[][] rightBuffersA = new byte[faceCount][];
        private final byte[][] rightBuffersB = new byte[faceCount][];
        private byte[][][] leftModels = new byte[faceCount][][];
        private int[][] leftColors = new int[faceCount][];
        private int[][] leftIntensities = new int[faceCount][];
        private int[] leftModelCounts = new int[faceCount];
        private int[][] leftSpecials = new int[faceCount][];
        private byte[][][] rightModels = new byte[faceCount][][];
        private int[][] rightColors = new int[faceCount][];
        private int[][] rightIntensities = new int[faceCount][];
        private int[] rightModelCounts = new int[faceCount];
        private int[][] rightSpecials = new int[faceCount][];

        private int halfSize;
        private int height;
        private int bufferSize;

        private boolean hasSideMasks;

        EyeShadowConfiguration(EffectBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.EYE_SHADOW, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EYESHADOW);
            Throwable e = null;
            try {
                // Sizes follow the shorter preview side: 1280 by 720 gives halfSize 360 and height
                // 240, and bufferSize sums two levels, 360 × 240 + 180 × 120 = 86400 + 21600 =
                // 108000 bytes.
                Camera.Size size = ObjectUtils.requireNonNullWithMessage(effectHost.getPreviewSize(), "preview_size is null!!!");
                halfSize = Math.min(size.height, size.width) / 2;
                height = halfSize * 2 / 3;
                int aLevel = 2;
                int bufferSize = 0;
                for (int i = 0; i < aLevel; i++) {
                    bufferSize += (halfSize >> i) * (height >> i);
                }
                this.bufferSize = bufferSize;
            } catch (Throwable ex) {
                e = ex;
            }
            initError = e;
        }

        @Override
        void configureFace(final EffectBuilder builder, final int faceIndex) {
            if (initError != null) throw new RuntimeException(initError);
            validateFace(builder, faceIndex);
            profiler = createProfiler("----- EYE_SHADOW prepare spend time:: ").start();
            String mpath = builder.getSetting(faceIndex).patternId;
            List<UIDataType.MakeupColor> colors = builder.getSetting(faceIndex).colors;
            int colorCount = colors.size();

            defer(new Runnable() {
                @Override
                public void run() {
                    applyColorsFor(builder, faceIndex);
                }
            });

            stepProfiler = createProfiler("applyEffect EYE_SHADOW getEyeShadowModel time:: ").start();
            EyeShadowData data = loadEyeShadowData(mpath);
            stepProfiler.stop();

            byte[][] leftModelImageData = data.leftMasks;
            int leftHasModelCount = leftModelImageData.length;
            // Too few colors is logged but not fatal: masks without a color keep color, intensity
            // and special 0. Example: three left masks and two colors give colors [c0, c1, 0].
            if (colorCount < leftHasModelCount) {
                Log.error("ApplyEffectCtrl",
                    "[Eye Shadow left] Color count is less than pattern count. color=" + colorCount +
                        ", pattern=" + leftHasModelCount);
            }
            int[] leftPatternColors = new int[leftHasModelCount];
            int[] leftPatternIntensities = new int[leftHasModelCount];
            for (int i = 0; i < Math.min(colorCount, leftHasModelCount); i++) {
                leftPatternColors[i] = colors.get(i).getColor();
                leftPatternIntensities[i] = colors.get(i).getIntensity();
            }
            int[] leftPatternSpecials = new int[leftHasModelCount];
            for (int i = 0; i < Math.min(colorCount, leftPatternSpecials.length); i++) {
                leftPatternSpecials[i] = colors.get(i).getSpecial();
            }

            // hasSideMasks is one field for all faces, so the last face prepared decides whether
            // configure uses right-eye data for every face.
            hasSideMasks = data.hasSideMasks;

            leftBuffersA[faceIndex] = new byte[bufferSize];
            leftBuffersB[faceIndex] = new byte[bufferSize];
            // 2 × 225 × 300 = 135000 ints, the same length as the scratch buffer used for failed
            // faces.
            leftIntermediates[faceIndex] = new int[2 * 225 * 300];
            leftModels[faceIndex] = leftModelImageData;
            leftColors[faceIndex] = leftPatternColors;
            leftIntensities[faceIndex] = leftPatternIntensities;
            leftModelCounts[faceIndex] = leftHasModelCount;
            leftSpecials[faceIndex] = leftPatternSpecials;

            // Right-eye arrays are filled only for sided patterns.
            if (hasSideMasks) {
                byte[][] rightModelImageData = data.rightMasks;
                int rightHasModelCount = rightModelImageData.length;
                if (colorCount < rightHasModelCount) {
                    Log.error("ApplyEffectCtrl",
                        "[Eye Shadow right] Color count is less than pattern count. color="
                            + colorCount + ", pattern=" + rightHasModelCount);
                }
                rightBuffersA[faceIndex] = new byte[bufferSize];
                rightBuffersB[faceIndex] = new byte[bufferSize];
                int[] rightPatternColors = new int[rightHasModelCount];
                int[] rightPatternIntensities = new int[rightHasModelCount];
                int[] rightPatternSpecials = new int[rightHasModelCount];
                for (int i = 0; i < Math.min(colorCount, rightHasModelCount); i++) {
                    rightPatternColors[i] = colors.get(i).getColor();
                    rightPatternIntensities[i] = colors.get(i).getIntensity();
                    rightPatternSpecials[i] = colors.get(i).getSpecial();
                }
                rightIntermediates[faceIndex] = new int[2 * 225 * 300];
                rightModels[faceIndex] = rightModelImageData;
                rightColors[faceIndex] = rightPatternColors;
                rightIntensities[faceIndex] = rightPatternIntensities;
                rightModelCounts[faceIndex] = rightHasModelCount;
                rightSpecials[faceIndex] = rightPatternSpecials;
            }
            profiler.stop();
        }

        @Override
        void applyFace(int faceIndex) {
            profiler = createProfiler("----- EYE_SHADOW preprocess spend time:: ").start();
            //Process left process
            stepProfiler = createProfiler("applyEffect EYE_SHADOW kernel.PreprocessEyeshadowModel time:: ").start();
            // The kernel fills the face's intermediate and both byte buffers from the arrays
            // configureFace stored; the sizes and the 2 passed here are the same ones configure
            // later passes to the filter.
            venusKernel.preprocessEyeshadow(
                leftIntermediates[faceIndex],
                leftModels[faceIndex],
                leftColors[faceIndex],
                leftIntensities[faceIndex],
                leftModelCounts[faceIndex],
                450, 300,
                halfSize, height,
                leftSpecials[faceIndex],
                2, leftBuffersA[faceIndex], leftBuffersB[faceIndex]
            );
            stepProfiler.stop();

            //Process right process
            if(hasSideMasks) {
                // Only sided patterns need a separate right-eye pass.
                venusKernel.preprocessEyeshadow(
                    rightIntermediates[faceIndex],
                    rightModels[faceIndex],
                    rightColors[faceIndex],
                    rightIntensities[faceIndex],
                    rightModelCounts[faceIndex],
                    450, 300,
                    halfSize, height,
                    rightSpecials[faceIndex],
                    2, rightBuffersA[faceIndex], rightBuffersB[faceIndex]
                );
            }
            profiler.stop();
        }

        /**
         * Runs once after every face's applyFace, so the preprocessing inputs are no longer read
         * by this configuration.
         */
        @Override
        void release() {
            // NOTE: Don't release other fields, that is used in {@link #configure(List, List)}
            leftModels = null;
            leftColors = null;
            leftIntensities = null;
            leftModelCounts = null;
            leftSpecials = null;
            rightModels = null;
            rightColors = null;
            rightIntensities = null;
            rightModelCounts = null;
            rightSpecials = null;
        }

        @Override
        void configure(List<Integer> okFaces, List<Integer> failedFaces) {
            profiler = createProfiler("----- EYE_SHADOW configure spend time:: ").start();

            stepProfiler = createProfiler(
                "applyEffect EYE_SHADOW makeupLiveFilter.SetEyeshadowIntermediate(true) time:: ").start();
            // Single-face sends face 0's buffers once with index -1; multi-face sends each ok face
            // its own buffers under its index.
            if (singleFace) {
                makeupFilter.setEyeshadowIntermediate(
                    true,
                    leftIntermediates[0],
                    leftBuffersA[0], leftBuffersB[0],
                    halfSize,
                    height,
                    2,
                    -1
                );
            } else {
                for (int index : okFaces) {
                    makeupFilter.setEyeshadowIntermediate(
                        true,
                        leftIntermediates[index],
                        leftBuffersA[index], leftBuffersB[index],
                        halfSize,
                        height,
                        2,
                        index
                    );
                }
            }
            stepProfiler.stop();

            stepProfiler = createProfiler("applyEffect EYE_SHADOW makeupLiveFilter.SetEyeshadowIntermediate(false) time:: ").start();
            // The second call uses right-eye data for sided patterns and repeats the left data
            // otherwise.
            if (hasSideMasks) {
                if (singleFace) {
                    makeupFilter.setEyeshadowIntermediate(
                        false,
                        rightIntermediates[0],
                        rightBuffersA[0], rightBuffersB[0],
                        halfSize,
                        height,
                        2,
                        -1
                    );
                } else {
                    for (int index : okFaces) {
                        makeupFilter.setEyeshadowIntermediate(
                            false,
                            rightIntermediates[index],
                            rightBuffersA[index], rightBuffersB[index],
                            halfSize,
                            height,
                            2,
                            index
                        );
                    }
                }
            } else {
                if (singleFace) {
                    makeupFilter.setEyeshadowIntermediate(
                        false,
                        leftIntermediates[0],
                        leftBuffersA[0], leftBuffersB[0],
                        halfSize,
                        height,
                        2,
                        -1
                    );
                } else {
                    for (int index : okFaces) {
                        makeupFilter.setEyeshadowIntermediate(
                            false,
                            leftIntermediates[index],
                            leftBuffersA[index], leftBuffersB[index],
                            halfSize,
                            height,
                            2,
                            index
                        );
                    }
                }
            }
            stepProfiler.stop();

            // Only multi-face configurations with failures get here. configure runs only when at
            // least one face is ok, so okFaces.get(0) exists; failed faces receive the scratch int
            // buffer and new zero byte arrays sized like that face's buffers, for both calls.
            if (!singleFace && !failedFaces.isEmpty()) {
                byte[] tempA = new byte[leftBuffersA[okFaces.get(0)].length];
                byte[] tempB = new byte[leftBuffersB[okFaces.get(0)].length];
                for (int index : failedFaces) {
                    makeupFilter.setEyeshadowIntermediate(
                        true,
                        scratch.intBuffer,
                        tempA,
                        tempB,
                        halfSize,
                        height,
                        2,
                        index
                    );
                    makeupFilter.setEyeshadowIntermediate(
                        false,
                        scratch.intBuffer,
                        tempA,
                        tempB,
                        halfSize,
                        height,
                        2,
                        index
                    );
                }
            }

            profiler.stop();
        }
    }

    /**
     * Allocated per controller; both arrays hold 135000 elements, matching the 2 × 225 × 300 eye
     * shadow intermediates and the eyelash and eyeliner buffers.
     */
    private static final class ScratchBuffers {
        /** Empty intermediate buffer for eye shadow on faces that failed to prepare. */
        final int[] intBuffer = new int[135000];
        /**
         * Passed for failed faces in eyelash and eyeliner configure, with color 0.
         */
        final byte[] byteBuffer = new byte[135000];
    }

    /**
     * Eyelashes: each face's first color and its mask models are preprocessed by the kernel into a
     * 135000-byte intermediate, which configure passes to the filter twice, with flag true and
     * then false.
     */
    private final class EyeLashesConfiguration extends FeatureConfiguration {
        private final byte[][] intermediates = new byte[faceCount][];
        private final int[] colorValues = new int[faceCount];
        private byte[][][] models = new byte[faceCount][][];
        private int[] intensities = new int[faceCount];
        private int[] modelCounts = new int[faceCount];

        EyeLashesConfiguration(EffectBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.EYE_LASHES, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EYELASH);
        }

        @Override
        void configureFace(final EffectBuilder builder, final int faceIndex) {
            validateFace(builder, faceIndex);
            profiler = createProfiler("----- EYE_LASHES prepare spend time:: ").start();
            String mpath = builder.getSetting(faceIndex).patternId;
            List<UIDataType.MakeupColor> colors = builder.getSetting(faceIndex).colors;

            stepProfiler = createProfiler("applyEffect EYE_LASHES getEyelashesModel time:: ").start();
            EyeModel model = new EyeModel(mpath);
            stepProfiler.stop();

            byte[][] modelImageData = model.maskData;
            int hasModelCount = modelImageData.length;
            byte[] bufferALight = new byte[135000];
            int color;
            int intensity;
            // Only the first color is used; with no colors the face gets color 0 and intensity 0,
            // and null is queued for BeautyParams.
            final UIDataType.MakeupColor finalColor = !colors.isEmpty() ? colors.get(0) : null;
            if(finalColor != null) {
                color = colors.get(0).getColor();
                intensity = colors.get(0).getIntensity();
            } else {
                color = 0;
                intensity = 0;
            }
            intermediates[faceIndex] = bufferALight;
            models[faceIndex] = modelImageData;
            intensities[faceIndex] = intensity;
            modelCounts[faceIndex] = hasModelCount;
            colorValues[faceIndex] = color;

            defer(new Runnable() {
                @Override
                public void run() {
                    applyColor(builder, faceIndex, finalColor);
                }
            });

            profiler.stop();
        }

        @Override
        void applyFace(int faceIndex) {
            profiler = createProfiler("----- EYE_LASHES preprocess spend time:: ").start();
            stepProfiler = createProfiler("applyEffect EYE_LASHES kernel.PreprocessEyelashModel time:: ").start();
            // 450 and 300 are the same values eye shadow preprocessing passes.
            venusKernel.preprocessEyelash(intermediates[faceIndex], models[faceIndex], intensities[faceIndex], modelCounts[faceIndex], 450, 300);
            stepProfiler.stop();
            profiler.stop();
        }

        @Override
        void release() {
            // NOTE: Don't release other fields, that is used in {@link #configure(List, List)}
            models = null;
            intensities = null;
            modelCounts = null;
        }

        @Override
        void configure(List<Integer> okFaces, List<Integer> failedFaces) {
            profiler = createProfiler("----- EYE_LASHES configure spend time:: ").start();
            stepProfiler = createProfiler("applyEffect EYE_LASHES makeupLiveFilter.SetEyelashModelIntermediateAndColor(true) time:: ").start();
            // Single-face sends face 0 once with index -1; multi-face sends each ok face its own
            // data and each failed face the scratch buffer with color 0.
            if(singleFace) {
                makeupFilter.setEyelashModelIntermediateAndColor(true, intermediates[0], colorValues[0], -1);
            } else {
                for(int index : okFaces) {
                    makeupFilter.setEyelashModelIntermediateAndColor(true, intermediates[index], colorValues[index], index);
                }
                for(int index : failedFaces) {
                    makeupFilter.setEyelashModelIntermediateAndColor(true, scratch.byteBuffer, 0, index);
                }
            }
            stepProfiler.stop();
            stepProfiler = createProfiler("applyEffect EYE_LASHES makeupLiveFilter.SetEyelashModelIntermediateAndColor(false) time:: ").start();
            if(singleFace) {
                makeupFilter.setEyelashModelIntermediateAndColor(false, intermediates[0], colorValues[0], -1);
            } else {
                for(int index : okFaces) {
                    makeupFilter.setEyelashModelIntermediateAndColor(false, intermediates[index], colorValues[index], index);
                }
                for(int index : failedFaces) {
                    makeupFilter.setEyelashModelIntermediateAndColor(false, scratch.byteBuffer, 0, index);
                }
            }
            stepProfiler.stop();
            profiler.stop();
        }
    }

    /**
     * Eyeliner: the same flow as eyelashes, using the kernel's eyeliner preprocessing and the
     * filter's eyeliner setter.
     */
    private final class EyeLinerConfiguration extends FeatureConfiguration {
        private final byte[][] intermediates = new byte[faceCount][];
        private final int[] colorValues = new int[faceCount];
        private byte[][][] models = new byte[faceCount][][];
        private int[] intensities = new int[faceCount];
        private int[] modelCounts = new int[faceCount];

        EyeLinerConfiguration(EffectBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.EYE_LINES, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EYELINER);
        }

        @Override
        void configureFace(final EffectBuilder builder, final int faceIndex) {
            validateFace(builder, faceIndex);
            profiler = createProfiler("----- EYE_LINES prepare spend time:: ").start();
            String mpath = builder.getSetting(faceIndex).patternId;
            List<UIDataType.MakeupColor> colors = builder.getSetting(faceIndex).colors;

            stepProfiler = createProfiler("applyEffect EYE_LINES getEyeLinerModel time:: ").start();
            EyeModel model = new EyeModel(mpath);
            stepProfiler.stop();

            byte[][] modelImageData = model.maskData;
            int hasModelCount = modelImageData.length;
            byte[] bufferALight = new byte[135000];
            int color;
            int intensity;
            final UIDataType.MakeupColor finalColor = !colors.isEmpty() ? colors.get(0) : null;
            if(finalColor != null) {
                color = colors.get(0).getColor();
                intensity = colors.get(0).getIntensity();
            } else {
                color = 0;
                intensity = 0;
            }
            intermediates[faceIndex] = bufferALight;
            models[faceIndex] = modelImageData;
            intensities[faceIndex] = intensity;
            modelCounts[faceIndex] = hasModelCount;
            colorValues[faceIndex] = color;

            defer(new Runnable() {
                @Override
                public void run() {
                    applyColor(builder, faceIndex, finalColor);
                }
            });

            profiler.stop();
        }

        @Override
        void applyFace(int faceIndex) {
            // Process prepare
            profiler = createProfiler("----- EYE_LINES preprocess spend time:: ").start();
            stepProfiler = createProfiler("applyEffect EYE_LINES kernel.PreprocessEyelinerModel time:: ").start();
            venusKernel.preprocessEyeliner(intermediates[faceIndex], models[faceIndex], intensities[faceIndex], modelCounts[faceIndex], 450, 300);
            stepProfiler.stop();
            profiler.stop();
        }

        @Override
        void release() {
            // NOTE: Don't release other fields, that is used in {@link #configure(List, List)}
            models = null;
            intensities = null;
            modelCounts = null;
        }

        @Override
        void configure(List<Integer> okFaces, List<Integer> failedFaces) {
            profiler = createProfiler("----- EYE_LINES configure spend time:: ").start();
            stepProfiler = createProfiler("applyEffect EYE_LINES makeupLiveFilter.SetEyelinerModelIntermediateAndColor(true) time:: ").start();

            if(singleFace) {
                makeupFilter.setEyelinerModelIntermediateAndColor(true, intermediates[0], colorValues[0], -1);
            } else {
                for(int index : okFaces) {
                    makeupFilter.setEyelinerModelIntermediateAndColor(true, intermediates[index], colorValues[index], index);
                }
                for(int index : failedFaces) {
                    makeupFilter.setEyelinerModelIntermediateAndColor(true, scratch.byteBuffer, 0, index);
                }
            }
            stepProfiler.stop();
            stepProfiler = createProfiler("applyEffect EYE_LINES makeupLiveFilter.SetEyelinerModelIntermediateAndColor(false) time:: ").start();
            if(singleFace) {
                makeupFilter.setEyelinerModelIntermediateAndColor(false, intermediates[0], colorValues[0], -1);
            } else {
                for(int index : okFaces) {
                    makeupFilter.setEyelinerModelIntermediateAndColor(false, intermediates[index], colorValues[index], index);
                }
                for(int index : failedFaces) {
                    makeupFilter.setEyelinerModelIntermediateAndColor(false, scratch.byteBuffer, 0, index);
                }
            }
            stepProfiler.stop();
            profiler.stop();
        }
    }

    /**
     * Eyebrow: one model image, nine model points and one color, held in single fields, so the
     * last face prepared wins, and configure sends them without a face index. EYE_BROW is not in
     * supportedModes, so EffectBuilder.createConfiguration refuses it.
     */
    private final class EyeBrowConfiguration extends FeatureConfiguration {
        private Bitmap modelImage;
        private PointF[] modelPoints;
        private int color;

        EyeBrowConfiguration(EffectBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.EYE_BROW, builder,
                CLMakeupLiveFilter.MakeupLiveFeatures.EYEBROW,
                CLMakeupLiveFilter.MakeupLiveFeatures.EYEBROW_TRIMMING);
        }

        @Override
        void configureFace(final EffectBuilder builder, final int faceIndex) {
            validateFace(builder, faceIndex);
            // lookVersion and hiddenIntensity start at -1 in PatternSetting, so both must be set
            // explicitly before an eyebrow face can prepare.
            if (builder.getSetting(faceIndex).lookVersion < 0
                || builder.getSetting(faceIndex).hiddenIntensity < 0) {
                rethrowInvalid(null, builder, faceIndex);
            }

            profiler = createProfiler("----- EYE_BROW prepare spend time:: ").start();
            String mpath = builder.getSetting(faceIndex).patternId;
            List<UIDataType.MakeupColor> colors = builder.getSetting(faceIndex).colors;

            // Whether the eyebrow counts as the original one depends on look version and pattern
            // together.
            final boolean original = UIDataType.isOriginalEyebrow(
                    builder.getSetting(faceIndex).lookVersion, mpath
            );

            final UIDataType.MakeupColor finalColor;
            if(!colors.isEmpty())
            {
                // The color is copied, so setting the mode below never changes the builder's list
                // element.
                finalColor = new UIDataType.MakeupColor(colors.get(0));
            } else {
                finalColor = new UIDataType.MakeupColor(Color.TRANSPARENT);
            }

            if (original) {
                finalColor.setMode(UIDataType.EyebrowMode.ORIGINAL.getMode());
            }

            defer(new Runnable() {
                @Override
                public void run() {
                    applyColor(builder, faceIndex, finalColor);
                    BeautyParams.forFace(faceIndex).setLookVersion(builder.getSetting(faceIndex).lookVersion);
                    // An original eyebrow replaces the hidden intensity with the ORIGINAL mode's
                    // value.
                    BeautyParams.forFace(faceIndex).setHiddenIntensity(original
                            ? UIDataType.EyebrowMode.ORIGINAL.getIntensity()
                            : builder.getSetting(faceIndex).hiddenIntensity);
                }
            });

            stepProfiler = createProfiler("applyEffect EYE_BROW getEyebrowModelImage time:: ").start();
            // A pattern without masks gives a null image and fails the face here.
            modelImage = ObjectUtils.requireNonNullWithMessage(loadMaskBitmap(mpath), "EyebrowModelImage is null!!!");
            stepProfiler.stop();

            stepProfiler = createProfiler("applyEffect EYE_BROW getEyebrowModelPoints time:: ").start();
            modelPoints = loadMaskPoints(mpath);
            stepProfiler.stop();
            color = finalColor.getColor();
            profiler.stop();
        }

        @Override
        void configure(List<Integer> okFaces, List<Integer> failedFaces) {
            profiler = createProfiler("----- EYE_BROW configure spend time:: ").start();

            // The kernel model is set under the engine lock, as lipstick's profiles are.
            synchronized (venusKernel) {
                stepProfiler = createProfiler("applyEffect EYE_BROW kernel.SetEyebrowModel time:: ").start();
                venusKernel.setEyebrowModel(modelPoints);
                stepProfiler.stop();
            }

            stepProfiler = createProfiler("applyEffect EYE_BROW makeupLiveFilter.SetEyebrowModel time:: ").start();
            makeupFilter.setEyebrowModel(modelImage);
            stepProfiler.stop();

            stepProfiler = createProfiler("applyEffect EYE_BROW makeupLiveFilter.SetEyebrowModelTop time:: ").start();
            // Point 1 of the nine is the one given to the filter as the model top.
            makeupFilter.setEyebrowModelTop(modelPoints[1]);
            stepProfiler.stop();

            stepProfiler = createProfiler("applyEffect EYE_BROW makeupLiveFilter.SetEyebrowColor time:: ").start();
            makeupFilter.setEyebrowColor(color);
            stepProfiler.stop();
            profiler.stop();
        }
    }

    /**
     * Eye contact: per-face intermediates from the kernel, built from the last mask's preview
     * bytes, every mask's alpha layer and one color per mask; tracking values and buffer size come
     * from BeautyParams, not from the builder.
     */
    private final class EyeContactConfiguration extends FeatureConfiguration {
        private int firstTrackingValue;
        private int secondTrackingValue;
        private final int[][] intermediates = new int[faceCount][];
        private final int[] intensities = new int[faceCount];
        private byte[][] upperImages = new byte[faceCount][];
        private byte[][][] layerAlphas = new byte[faceCount][][];
        private int[][] patternColorSets = new int[faceCount][];
        private int[] modelCounts = new int[faceCount];

        EyeContactConfiguration(EffectBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.EYE_CONTACT, builder, CLMakeupLiveFilter.MakeupLiveFeatures.EYECONTACTS);
        }

        @Override
        void configureFace(final EffectBuilder builder, final int faceIndex) {
            validateFace(builder, faceIndex);
            profiler = createProfiler("----- EYE_CONTACT prepare spend time:: ").start();
            String mpath = builder.getSetting(faceIndex).patternId;
            final List<UIDataType.MakeupColor> colors = builder.getSetting(faceIndex).colors;

            stepProfiler = createProfiler("applyEffect EYE_CONTACT get layer model(s) time:: ").start();
            byte[] upperImageData = loadMaskData(mpath);
            byte[][] layersAlphaImageData = loadEyeLayers(mpath);
            stepProfiler.stop();

            // Colors are padded to the mask count with 0, so masks beyond the color list get color
            // 0.
            int[] patternColors = buildColorPositions(mpath, colors);
            int hasModelCount =  countMasks(mpath);
            final UIDataType.MakeupColor finalColor = !colors.isEmpty() ? colors.get(0) : null;

            defer(new Runnable() {
                @Override
                public void run() {
                    applyColor(builder, faceIndex, finalColor);
                    // Runs for every face below faceCount, not only faceIndex; getSetting creates
                    // settings for faces never set, whose sizeIntensity is 0.
                    for (int i = 0; i < faceCount; i++) {
                        BeautyParams.forFace(i).setSizeIntensityOf(builder.getSetting(i).sizeIntensity);
                    }
                }
            });

            // Tracking values are single fields, read again for each face, so configure passes the
            // same pair to every face.
            firstTrackingValue = BeautyParams.getTrackingA().value;
            secondTrackingValue = BeautyParams.getTrackingB().value;
            int bufferSize = BeautyParams.getBufferSize().value;
            intermediates[faceIndex] = new int[bufferSize];
            upperImages[faceIndex] = upperImageData;
            layerAlphas[faceIndex] = layersAlphaImageData;
            patternColorSets[faceIndex] = patternColors;
            modelCounts[faceIndex] = hasModelCount;
            // Intensity always comes from the mode's default; color intensities are not used here.
            intensities[faceIndex] = (int) BeautyParams.getDefaultIntensity(beautyMode);
            profiler.stop();
        }

        @Override
        void applyFace(int faceIndex) {
            stepProfiler = createProfiler("applyEffect EYE_CONTACT kernel.PreprocessEyeContactModel time:: ").start();
            venusKernel.preprocessEyeContact(
                intermediates[faceIndex],
                upperImages[faceIndex], layerAlphas[faceIndex],
                patternColorSets[faceIndex], modelCounts[faceIndex],
                intensities[faceIndex],
                200, 200,
                firstTrackingValue, secondTrackingValue
            );
            stepProfiler.stop();
        }

        @Override
        void release() {
            // NOTE: Don't release other fields, that is used in {@link #configure(List, List)}
            upperImages = null;
            layerAlphas = null;
            patternColorSets = null;
            modelCounts = null;
        }

        @Override
        void configure(List<Integer> okFaces, List<Integer> failedFaces) {
            profiler = createProfiler("----- EYE_CONTACT configure spend time:: ").start();
            stepProfiler = createProfiler("applyEffect EYE_CONTACT makeupLiveFilter.SetEyeContactIntermediate time:: ").start();
            // No call is made for failed faces here; applyLayers switches the feature off for
            // them.
            if (singleFace) {
                makeupFilter.setEyeContactIntermediate(intermediates[0], firstTrackingValue, secondTrackingValue, intensities[0], -1);
            } else {
                for (int index : okFaces) {
                    makeupFilter.setEyeContactIntermediate(intermediates[index], firstTrackingValue, secondTrackingValue, intensities[index], index);
                }
            }
            stepProfiler.stop();
            profiler.stop();
        }
    }

    /**
     * Blush: per face a left and right bitmap pair, the first color's intensity and its color,
     * passed to the filter in configure.
     */
    private final class BlushConfiguration extends FeatureConfiguration {
        private final Bitmap[][] bitmaps = new Bitmap[faceCount][];
        private final float[] intensities = new float[faceCount];
        private final int[] colorValues = new int[faceCount];

        BlushConfiguration(EffectBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.BLUSH, builder, CLMakeupLiveFilter.MakeupLiveFeatures.BLUSH);
        }

        @Override
        void configureFace(final EffectBuilder builder, final int faceIndex) {
            validateFace(builder, faceIndex);
            profiler = createProfiler("----- BLUSH prepare spend time:: ").start();
            String mpath = builder.getSetting(faceIndex).patternId;
            List<UIDataType.MakeupColor> colors = builder.getSetting(faceIndex).colors;

            stepProfiler = createProfiler("applyEffect BLUSH getBlushModelImages time:: ").start();
            Bitmap[] blushBmps = loadBlushBitmaps(mpath);
            stepProfiler.stop();

            // Both slots must be filled, so a pattern missing its LEFT or RIGHT mask fails the
            // face.
            for (Bitmap blushBmp : blushBmps) {
                ObjectUtils.requireNonNullWithMessage(blushBmp, "bitmap == null");
            }

            int intensity = 0;
            int color = 0;
            UIDataType.MakeupColor finalColor = !colors.isEmpty() ? colors.get(0) : null;
            if (finalColor != null) {
                intensity = finalColor.getIntensity();
                color = finalColor.getColor();
            }

            final UIDataType.MakeupColor fc1 = finalColor;
            defer(new Runnable() {
                @Override
                public void run() {
                    applyColor(builder, faceIndex, fc1);
                }
            });

            bitmaps[faceIndex] = blushBmps;
            intensities[faceIndex] = intensity;
            colorValues[faceIndex] = color;
            profiler.stop();
        }

        @Override
        void configure(List<Integer> okFaces, List<Integer> failedFaces) {
            profiler = createProfiler("----- BLUSH configure spend time:: ").start();
            stepProfiler = createProfiler("applyEffect BLUSH makeupLiveFilter.SetBlushXXX time:: ").start();
            if(singleFace) {
                makeupFilter.setBlushModels(bitmaps[0], -1);
                makeupFilter.setBlushIntensity(intensities[0], -1);
                makeupFilter.setBlushColor(colorValues[0], -1);
            } else {
                for (int index : okFaces) {
                    makeupFilter.setBlushModels(bitmaps[index], index);
                    makeupFilter.setBlushIntensity(intensities[index], index);
                    makeupFilter.setBlushColor(colorValues[index], index);
                }
                // Failed faces get only intensity 0; their bitmaps and color are left as they
                // were.
                for (int index : failedFaces) {
                    makeupFilter.setBlushIntensity(0.0F, index);
                }
            }
            stepProfiler.stop();
            profiler.stop();
        }
    }

    /**
     * Foundation: per face the first color's red, green and blue and its intensity. configure
     * passes the whole arrays at once, so faces never configured keep {0, 0, 0} and intensity 0
     * from construction.
     */
    private final class FoundationConfiguration extends FeatureConfiguration {
        final int[][] colorsPerFace;
        float[] intensities;

        FoundationConfiguration(EffectBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.SKIN_TONER, builder, CLMakeupLiveFilter.MakeupLiveFeatures.FOUNDATION);
            colorsPerFace = new int[faceCount][3];
            intensities = new float[faceCount];
        }

        @Override
        void configureFace(final EffectBuilder builder, final int faceIndex) {
            // There is no validateFace here; a face with null colors throws at isEmpty and fails.
            profiler = createProfiler("----- FOUNDATION prepare spend time:: ").start();
            int[] colors = new int[3];
            UIDataType.MakeupColor finalColor = null;
            int intensity = 0;

            List<UIDataType.MakeupColor> foundations = builder.getSetting(faceIndex).colors;
            if(!foundations.isEmpty()) {
                finalColor = foundations.get(0);
            }
            if(null != finalColor) {
                colors[0] = finalColor.getRed();
                colors[1] = finalColor.getGreen();
                colors[2] = finalColor.getBlue();
                intensity = finalColor.getIntensity();
            }
            colorsPerFace[faceIndex] = colors;
            intensities[faceIndex] = intensity;

            final UIDataType.MakeupColor fc1 = finalColor;
            defer(new Runnable() {
                @Override
                public void run() {
                    applyColor(builder, faceIndex, fc1);
                }
            });
            profiler.stop();
        }

        @Override
        void configure(List<Integer> okFaces, List<Integer> failedFaces) {
            profiler = createProfiler("----- FOUNDATION configure spend time:: ").start();
            // Every face's values go to the filter in one call, whichever faces are in okFaces.
            makeupFilter.setFoundationColors(colorsPerFace);
            makeupFilter.setFoundationIntensities(intensities);
            profiler.stop();
        }
    }

    /**
     * Face art: the pattern's masks are packed into buffers that the kernel turns into one
     * template bitmap; template is a single field, so the last face prepared wins.
     */
    private final class FaceArtConfiguration extends FeatureConfiguration {
        private CLMakeupLiveFilter.LiveFaceArtTemplate template;

        FaceArtConfiguration(EffectBuilder builder) {
            super(ApplyEffectCtrl.this, BeautyMode.FACE_ART, builder, CLMakeupLiveFilter.MakeupLiveFeatures.FACEART);
        }

        @Override
        void configureFace(final EffectBuilder builder, final int faceIndex) {
            if (TextUtils.isEmpty(builder.getSetting(faceIndex).patternId)) {
                throw new IllegalStateException("FaceArtConfiguration pattern is empty");
            }

            // A pattern with no category throws NullPointerException here and fails the face, as a
            // 2D one does.
            if (!UIDataType.getInstance().getCategory(builder.getSetting(faceIndex).patternId).getKind().isThreeD()) {
                throw new IllegalStateException("FaceArtConfiguration pattern is 2D. Skip it.");
            }

            profiler = createProfiler("----- FACE_ART prepare spend time:: ").start();
            defer(new Runnable() {
                @Override
                public void run() {
                    applyColorsFor(builder, faceIndex);
                }
            });

            stepProfiler = createProfiler("----- FACE_ART setupFaceArtTattooProfile spend time:: ").start();
            FaceArtBuffer[] buffers = loadFaceArtBuffers(builder.getSetting(faceIndex).patternId);
            stepProfiler.close();

            stepProfiler = createProfiler("----- FACE_ART setupLiveFaceArtTemplate spend time:: ").start();
            template = buildTemplate(buffers);
            stepProfiler.close();
            profiler.stop();
        }

        @Override
        void configure(List<Integer> okFaces, List<Integer> failedFaces) {
            profiler = createProfiler("----- FACE_ART configure spend time:: ").start();
            makeupFilter.setFaceArtTemplate(template);
            profiler.stop();
        }

        /**
         * Returns null when the pattern has no masks, which buildTemplate turns into an empty
         * template; otherwise one buffer per mask, with its region origin taken from the mask's
         * point.
         */
        private FaceArtBuffer[] loadFaceArtBuffers(String maskId) {
            List<UIDataType.Mask> masks = new ArrayList<UIDataType.Mask>();
            masks.addAll(UIDataType.getInstance().getMasks(maskId));
            FaceArtBuffer[] faceArtBuf = null;
            if(!masks.isEmpty()) {
                faceArtBuf= new FaceArtBuffer[masks.size()];
                for(int i = 0; i < masks.size(); i++) {
                    faceArtBuf[i] = new FaceArtBuffer();
                }
                for (int i = 0; i < masks.size(); i++) {
                    Bitmap bitmap = BitmapUtils.decodeBitmap(masks.get(i).getPath());
                    // Each mask gets intensity 100 and a stride of four bytes per pixel, so a
                    // 512-pixel-wide mask has stride 2048; a null bitmap throws at getWidth and
                    // fails the face.
                    faceArtBuf[i].intensity = 100;
                    faceArtBuf[i].width = bitmap.getWidth();
                    faceArtBuf[i].height = bitmap.getHeight();
                    faceArtBuf[i].stride = faceArtBuf[i].width * 4;     // A:8 R:8 G:8 B:8
                    faceArtBuf[i].data = LiveMakeupCtrl.bitmapToBytes(bitmap);
                    faceArtBuf[i].face_art_roi.x = masks.get(i).getPoint().x;
                    faceArtBuf[i].face_art_roi.y = masks.get(i).getPoint().y;
                }
            }
            return faceArtBuf;
        }

        private CLMakeupLiveFilter.LiveFaceArtTemplate buildTemplate(FaceArtBuffer[] faceArtBuf) {
            CLMakeupLiveFilter.LiveFaceArtTemplate faceart_template = new CLMakeupLiveFilter.LiveFaceArtTemplate();
            // Without buffers the template is returned empty.
            if (faceArtBuf != null && faceArtBuf.length != 0)
            {
                FaceArtBuffer ftB = new FaceArtBuffer();
                FaceArtBuffer specKB = new FaceArtBuffer();
                FaceArtBuffer diffEnB = new FaceArtBuffer();
                FaceArtBuffer fnB = new FaceArtBuffer();
                FaceArtBuffer normalB = new FaceArtBuffer();
                FaceArtBuffer eTB = new FaceArtBuffer();
                FaceArtBuffer diffAoB = new FaceArtBuffer();
                FaceArtBuffer specAoB = new FaceArtBuffer();
                FaceArtBuffer faceartTmpB = new FaceArtBuffer();

                Stopwatch.Timer t = createProfiler("applyEffect FACE_ART kernel.UpdateFaceArtAndTattooTexture time:: ").start();
                // The kernel fills all nine output buffers; only faceartTmpB is read afterwards.
                venusKernel.updateFaceArt(faceArtBuf,
                    normalB,
                    fnB,
                    eTB,
                    diffEnB,
                    ftB,
                    specKB,
                    specAoB,
                    diffAoB,
                    faceartTmpB);
                t.close();

                // copyPixelsFromBuffer needs width × height × 4 bytes for ARGB_8888 and throws
                // otherwise, which fails the face.
                if (faceartTmpB.data != null) {
                    ByteBuffer buffer = ByteBuffer.wrap(faceartTmpB.data);
                    faceart_template.faceart_template = Bitmap.createBitmap(faceartTmpB.width,
                        faceartTmpB.height,
                        Bitmap.Config.ARGB_8888);
                    faceart_template.faceart_template.copyPixelsFromBuffer(buffer);
                    faceart_template.texture_width = faceartTmpB.width;
                    faceart_template.texture_height = faceartTmpB.height;
                }
            }
            return faceart_template;
        }
    }

    /**
     * Base of the five accessory configurations: loads a 3D model with its textures and an
     * occluder, then hands them to the filter with face index 0. models, occluders and bitmapCache
     * belong to the configuration, not to a face, so every prepared face appends to the same
     * lists.
     */
    private abstract class Object3dConfiguration extends FeatureConfiguration {
        private final List<CLMakeupLiveFilter.LiveObject3DModel> models = new ArrayList<CLMakeupLiveFilter.LiveObject3DModel>();
        private final List<CLMakeupLiveFilter.LiveObject3DModel> occluders = new ArrayList<CLMakeupLiveFilter.LiveObject3DModel>();
        private final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
        private final ValueHolder valueHolder = new ValueHolder();
        private final boolean modelEnabled;
        private final boolean texturesEnabled;
        private final boolean occluderEnabled;

        Object3dConfiguration(BeautyMode beautyMode, EffectBuilder b) {
            super(ApplyEffectCtrl.this, beautyMode, b, CLMakeupLiveFilter.MakeupLiveFeatures.OBJECT3D);
            modelEnabled = true;
            texturesEnabled = true;
            occluderEnabled = true;
        }

        @Override
        void configureFace(final EffectBuilder builder, final int faceIndex) {
            // The same model-path test keepSingleAccessory applies; a pattern without one fails
            // the face.
            if (TextUtils.isEmpty(builder.getSetting(faceIndex).patternId)) {
                throw new IllegalStateException("Object3dConfiguration pattern is empty");
            }
            List<UIDataType.Mask> masks = UIDataType.getInstance().getMasks(builder.getSetting(faceIndex).patternId);
            if (CollectionUtils.isEmpty(masks) || TextUtils.isEmpty(masks.get(0).getModelPath())) {
                throw new IllegalStateException("Object3dConfiguration mask is empty");
            }

            profiler = createProfiler("----- OBJECT_3D prepare spend time:: ").start();
            defer(new Runnable() {
                @Override
                public void run() {
                    applyColorsFor(builder, faceIndex);
                }
            });

            // A model path missing on disk loads nothing, yet the face still counts as prepared.
            File modelFile = new File(masks.get(0).getModelPath());
            if (modelFile.exists()) {
                // The object name is the file name up to its first dot: "hat.v2.obj" gives "hat".
                String objectName = modelFile.getName().split("\\.")[0];
                loadObject3DModel(modelFile.getParent(), objectName, models, false, true, valueHolder);

                // Textures and the occluder are loaded only when the kernel produced at least one
                // model.
                if (!models.isEmpty()) {
                    stepProfiler = createProfiler("----- OBJECT_3D loadTextureBitmaps spend time:: ").start();
                    loadTextures(modelFile.getParent(), models);
                    stepProfiler.close();

                    stepProfiler = createProfiler("----- OBJECT_3D loadOccluder spend time:: ").start();
                    loadOccluder(masks);
                    stepProfiler.close();
                }
            }

            profiler.stop();
        }

        @Override
        void configure(List<Integer> okFaces, List<Integer> failedFaces) {
            Log.debug("taro", "object3D configure");
            profiler = createProfiler("----- OBJECT_3D configure spend time:: ").start();
            // valueHolder.value is whatever the kernel stored while loading the main model.
            makeupFilter.setObject3DModels(models, bitmapCache, occluders, valueHolder.value, 0);
            profiler.stop();
        }

        /**
         * An empty occluder path or a missing occluder file falls back to the default occluder;
         * each occluder load gets its own ValueHolder, which is discarded.
         */
        private void loadOccluder(List<UIDataType.Mask> masks) {
            if (!CollectionUtils.isEmpty(masks)) {
                String occluderPath = masks.get(0).getOccluderPath();
                if (TextUtils.isEmpty(occluderPath)) {
                    loadDefaultOccluder();
                }else {
                    File occluderFile = new File(occluderPath);
                    if (occluderFile.exists()) {
                        String objectName = occluderFile.getName().split("\\.")[0];
                        loadObject3DModel(occluderFile.getParent(), objectName, occluders, true, true, new ValueHolder());
                    } else {
                        loadDefaultOccluder();
                    }
                }
            }
        }

        private void loadDefaultOccluder() {
            //default occluder
            loadObject3DModel(com.torletro.youcammakeup.core.CoreResources.getModelDirectory(), "mean_face_occluder", occluders, true, true, new ValueHolder());
        }

        private void loadObject3DModel(String path, String objectName, List<CLMakeupLiveFilter.LiveObject3DModel> models, boolean occluder, boolean lowPolyModel, ValueHolder valueHoldr) {
            Stopwatch.Timer timer = createProfiler("----- OBJECT_3D kernel.LoadObject3DModel spend time:: ").start();
            venusKernel.loadObject3DModel(path, objectName, models, occluder, lowPolyModel, valueHoldr);
            timer.close();
        }

        /**
         * Four material textures per model, each resolved against the model's directory.
         */
        private void loadTextures(String path, List<CLMakeupLiveFilter.LiveObject3DModel> models) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 1;
            opt.inJustDecodeBounds = false;
            for (int modelIndex = 0; modelIndex < models.size(); modelIndex++) {
                CLMakeupLiveFilter.LiveObject3DModel model = models.get(modelIndex);

                loadTexture(path, model.ambient_data);
                loadTexture(path, model.diffuse_data);
                loadTexture(path, model.specular_data);
                loadTexture(path, model.environment_data);
            }
        }

        private void loadTexture(String rootPath, CLMakeupLiveFilter.LiveObject3DMaterialData materialData) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 1;
            opt.inJustDecodeBounds = false;

            // Textures are cached by relative name, so a name shared by several materials or
            // models is decoded once; a file that fails to decode clears that material's
            // texture_image to the empty string.
            if (!materialData.texture_image.isEmpty()) {
                String imagePath = rootPath + "/" + materialData.texture_image;
                Bitmap bm = bitmapCache.get(materialData.texture_image);
                if (bm == null) {
                    bm = BitmapFactory.decodeFile(imagePath, opt);
                    if (bm != null) {
                        bitmapCache.put(materialData.texture_image, bm);
                    } else {
                        materialData.texture_image = "";
                    }
                }
            }
        }

    }

    /**
     * Accessory subclasses only fix the mode; they all drive the OBJECT3D feature, which
     * FilterToggleConfiguration recomputes after them.
     */
    private final class HairBandConfiguration extends Object3dConfiguration {
        HairBandConfiguration(EffectBuilder b) {
            super(BeautyMode.HAIR_BAND, b);
        }
    }

    private final class EyeWearConfiguration extends Object3dConfiguration {
        EyeWearConfiguration(EffectBuilder b) {
            super(BeautyMode.EYE_WEAR, b);
        }
    }

    private final class NecklaceConfiguration extends Object3dConfiguration {
        NecklaceConfiguration(EffectBuilder b) {
            super(BeautyMode.NECKLACE, b);
        }
    }

    private final class EarringsConfiguration extends Object3dConfiguration {
        EarringsConfiguration(EffectBuilder b) {
            super(BeautyMode.EARRINGS, b);
        }
    }

    private final class HatConfiguration extends Object3dConfiguration {
        HatConfiguration(EffectBuilder b) {
            super(BeautyMode.HAT, b);
        }
    }

    /**
     * One face's settings for one mode; toString appears in validation error messages.
     */
    private static final class PatternSetting {
        /** Pattern ID for UIDataType. */
        private String patternId;
        private String paletteId;
        private List<UIDataType.MakeupColor> colors;
        /**
         * -1 marks an unset look version and hidden intensity; EyeBrowConfiguration refuses
         * negatives, while sizeIntensity starts at 0.
         */
        private float lookVersion = -1;
        private int hiddenIntensity = -1;
        private int sizeIntensity = 0;

        @Override
        public String toString() {
            return "Setting ["
                + "patternId='" + patternId + '\''
                + ", paletteId='" + paletteId + '\''
                + ", colors=" + colors
                + ", lookVersion=" + lookVersion
                + ", hiddenIntensity=" + hiddenIntensity
                + ", sizeIntensity=" + sizeIntensity
                + ']';
        }
    }
}
