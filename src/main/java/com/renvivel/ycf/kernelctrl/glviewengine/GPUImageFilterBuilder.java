/*
 * Turns the DevelopSetting carried by a GLViewEngine.EffectParam into a tree of GPU filters, and
 * caches the result so that repeat calls with the same setting object only update strengths. The
 * builders read the setting's params one at a time, create a filter for each param they recognise
 * in a fixed order, and wrap the filters in a FilterGroup, a FilterChain or a PassThroughFilter.
 * The smart-focus builders put the setting's filters on one side of a FilterChain and a plain
 * filter on the other. Caches are keyed by the identity of the setting object, and several
 * builders share cachedFilterGroup and cachedSetting, so a call to one builder can replace or
 * invalidate another builder's cached result. buildPanZoomFilter then wraps the returned filter in
 * a GPUImagePanZoomFilter that carries the pan/zoom matrix and the final strength, and static
 * helpers create a live makeup filter after an offscreen GPU precision check.
 */
package com.renvivel.ycf.kernelctrl.glviewengine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;

import com.torletro.clgpuimage.AdvanceEffectChain;
import com.torletro.clgpuimage.CLAphroditeColorFilter;
import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.CLBlendModesFilter;
import com.torletro.clgpuimage.CLBokehEffectFilter;
import com.torletro.clgpuimage.CLCheckGPUQualityFilter;
import com.torletro.clgpuimage.CLFocusEffectFilter.FocusMode;
import com.torletro.clgpuimage.CLFocusGroupFilter;
import com.torletro.clgpuimage.CLHdrEdgeFilter;
import com.torletro.clgpuimage.CLHdrGlowFilter;
import com.torletro.clgpuimage.CLLiveBlurFilter;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLSmoothFilter;
import com.torletro.clgpuimage.ColorPrepFilter;
import com.torletro.clgpuimage.ColorSpaceFilter;
import com.torletro.clgpuimage.FilterChain;
import com.torletro.clgpuimage.FilterGroup;
import com.torletro.clgpuimage.GPUImageBrightnessFilter;
import com.torletro.clgpuimage.GPUImageClarityFilter;
import com.torletro.clgpuimage.GPUImageColorMatrixFilter;
import com.torletro.clgpuimage.GPUImageContrastFilter;
import com.torletro.clgpuimage.GPUImageExposureFilter;
import com.torletro.clgpuimage.GPUImageHighlightShadowFilter;
import com.torletro.clgpuimage.GPUImageHsvExFilter;
import com.torletro.clgpuimage.GPUImageHsvFilter;
import com.torletro.clgpuimage.GPUImageMonochromeFilter;
import com.torletro.clgpuimage.GPUImageRenderer;
import com.torletro.clgpuimage.GPUImageRgbFilter;
import com.torletro.clgpuimage.GPUImageSaturationFilter;
import com.torletro.clgpuimage.GPUImageSepiaFilter;
import com.torletro.clgpuimage.GPUImageSplitToneFilter;
import com.torletro.clgpuimage.GPUImageToneCurveRgbFilter;
import com.torletro.clgpuimage.GPUImageVignetteFilter;
import com.torletro.clgpuimage.GPUImageWhiteBalanceFilter;
import com.torletro.clgpuimage.IBeautyFilter2;
import com.torletro.clgpuimage.OffscreenRenderTarget;
import com.torletro.clgpuimage.OutputFilter;
import com.torletro.clgpuimage.PostProcessFilter;
import com.torletro.clgpuimage.Rotation;
import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.funcam.EyeModel;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting.GPUImageFilterParamType;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.AutoToneParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BeautyParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BitmapParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BlendParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BokehParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BrightnessSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BrushSystemParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CLToneSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ClaritySetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ColorMatrixSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ContrastSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CurveValuesParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.DevelopSettingsBundle;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ExposureParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.FocusParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.HdrSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.HighlightShadowSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.HsvExSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.LensFlareParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.LevelValuesParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.PreviewBitmapParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.RegionParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ResourceKey;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.RgbGainParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.SaturationParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.SepiaSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ShadowHighlightParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ToneParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.VignetteParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.WhiteBalanceParam;
import com.renvivel.ycf.kernelctrl.gpuimage.BitmapOverlayFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.BlurConfig;
import com.renvivel.ycf.kernelctrl.gpuimage.CLContrastFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.CLHighlightShadowFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.CLLensFlareFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.CLToneFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.ExposureFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.FloatSetting;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImagePanZoomFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.MultiPassFilterGroup;
import com.renvivel.ycf.kernelctrl.gpuimage.PassThroughFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.SpotlightFilter;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.model.AdvanceEffectSetting;
import com.pf.common.utility.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;

/**
 * Every cache below belongs to one instance, and each public builder both reads and overwrites
 * those caches. The order of calls on one instance therefore decides which filter objects get
 * reused. No method here is synchronized.
 */
public final class GPUImageFilterBuilder {

    /**
     * Maps each portrait color param type to an effect mode. When a setting has no
     * CLAphroditeColorFilter param, getBeautyFilter walks this key set and takes the first key
     * whose param the setting holds. HashMap iteration order is not defined, so a setting with two
     * of these params has no fixed winner. The map is public, static and mutable, and every
     * builder instance shares it.
     */
    public static Map<DevelopSetting.GPUImageFilterParamType, IBeautyFilter2.EffectMode> effectModeMap = new HashMap<DevelopSetting.GPUImageFilterParamType, IBeautyFilter2.EffectMode>();

    static {
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLCandyColor, IBeautyFilter2.EffectMode.PORTRAIT_CANDY);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLAestheticColor, IBeautyFilter2.EffectMode.PORTRAIT_AESTHETIC);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLGentleColor, IBeautyFilter2.EffectMode.PORTRAIT_GENTLE);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLCoolColor, IBeautyFilter2.EffectMode.PORTRAIT_COOL);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLRetroColor, IBeautyFilter2.EffectMode.PORTRAIT_RETRO);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLForestColor, IBeautyFilter2.EffectMode.PORTRAIT_FOREST);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLFreshColor, IBeautyFilter2.EffectMode.PORTRAIT_FRESH);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLElegantColor, IBeautyFilter2.EffectMode.PORTRAIT_ELEGANT);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLSoftlightColor, IBeautyFilter2.EffectMode.PORTRAIT_SOFTLIGHT);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLVintageColor, IBeautyFilter2.EffectMode.PORTRAIT_VINTAGE);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLBlackWhiteColor, IBeautyFilter2.EffectMode.PORTRAIT_BLACK_WHITE);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLRedColor, IBeautyFilter2.EffectMode.PORTRAIT_RED);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLWarmColor, IBeautyFilter2.EffectMode.PORTRAIT_WARM);
        effectModeMap.put(DevelopSetting.GPUImageFilterParamType.CLLightColor, IBeautyFilter2.EffectMode.PORTRAIT_LIGHT);
    }

    /**
     * One plain filter per builder. It is returned whenever both sides or the whole setting are
     * default, and it is placed into chains as the no-setting stage. The same instance can sit in
     * several chains at once, and even on both sides of one FilterChain.
     */
    private final CLBaseFilter defaultFilter = new CLBaseFilter();
    /**
     * Holds the last group built by buildEffectFilter, getCutoutFilter or either smart-focus
     * method. These writers overwrite each other, and the smart-focus default case sets the field
     * back to null.
     */
    private FilterGroup cachedFilterGroup = null;
    /**
     * Holds the chain built by the beauty branch of either smart-focus method. The foreground and
     * background methods read and replace this single field.
     */
    private CLBaseFilter cachedFocusFilter = null;
    /**
     * Identity key for cachedFilterGroup in buildEffectFilter, for beautyFilter and for
     * advanceFilterGroup. getBeautyFilter, getAdvanceFilter, getCutoutFilter and buildEffectFilter
     * all write it. Comparisons use != on references, so editing a DevelopSetting in place does
     * not trigger a rebuild.
     */
    private DevelopSetting cachedSetting = null;
    /**
     * Identity key for the group built by getSmartFocusForegroundFilter. A background build clears
     * it.
     */
    private DevelopSetting cachedFocusSetting = null;
    /**
     * Identity key for the group built by getSmartFocusBackgroundFilter. A foreground build clears
     * it.
     */
    private DevelopSetting cachedBackgroundSetting = null;
    /**
     * The pass-through chain built by getBeautyFilter. It is reused while cachedSetting still
     * points at the same setting object.
     */
    private PassThroughFilter beautyFilter = null;
    /**
     * Identity key and cached group for getAutoToneFilter. They are kept apart from cachedSetting
     * and cachedFilterGroup, so auto-tone builds leave the effect caches alone.
     */
    private DevelopSetting autoToneSetting = null;
    private FilterGroup autoToneFilterGroup = null;
    /**
     * The pass-through chain from getAdvanceFilter. Whether it is reused depends on cachedSetting
     * and on whether its content still fits the current strength.
     */
    private PassThroughFilter advanceFilterGroup = null;
    /**
     * Identity of the filter last wrapped by buildPanZoomFilter, together with the wrapper made
     * for it. A new wrapper is made only when a different filter object arrives.
     */
    private CLBaseFilter lastBaseFilter = null;
    private GPUImagePanZoomFilter panZoomFilter = null;

    /**
     * All caches start empty, so the first call to each builder always creates its filters.
     */
    public GPUImageFilterBuilder() {
        Log.info("GPUImageFilterBuilder", "GPUImageFilterBuilder has been created, " + this);
    }

    /**
     * Builds the foreground side of a smart-focus edit from foreground.developSetting;
     * background.developSetting is read only for the both-default check. A beauty setting yields a
     * FilterChain with the beauty chain on the primary side and defaultFilter on the secondary
     * side. Any other setting puts its filters on the primary side of a FilterChain inside a
     * FilterGroup. createNewOne must not be null, because comparing a Boolean with true unboxes
     * it.
     */
    public CLBaseFilter getSmartFocusForegroundFilter(GLViewEngine.EffectParam foreground, GLViewEngine.EffectParam background, Boolean isLowMemoryCase, Boolean createNewOne,
            Integer basePixelCount, Integer pixelCount) {
        Log.info("GPUImageFilterBuilder", "getSmartFocusForegroundFilter");
        final DevelopSetting devSetting = foreground.developSetting;
        final DevelopSetting backgroundSetting = background.developSetting;
        // Despite the local's name, this is foreground.strength. It feeds the 1 − strength group
        // intensity below.
        final double backgroundStrength = foreground.strength;
        final float version = devSetting.getVersion();
        boolean isBeautyFilter = devSetting.isBeautyFilter();
        // When neither side has edits, the method returns defaultFilter and clears
        // cachedFilterGroup and cachedSetting. The next buildEffectFilter or smart-focus call then
        // builds from scratch.
        if (devSetting.isDefault() && backgroundSetting.isDefault()) {
            Log.error("GPUImageFilterBuilder", "return default filter");
            cachedFilterGroup = null;
            cachedSetting = null;
            return defaultFilter;
        }

        // beautyFilter
        if (isBeautyFilter) {
            // Rebuilds when a rebuild is forced, when no chain or beauty chain exists yet, or when
            // the setting object differs from cachedSetting. getBeautyFilter stores cachedSetting,
            // so a second call with the same setting reuses the chain.
            if (createNewOne == true || cachedFocusFilter == null || beautyFilter == null || cachedSetting != devSetting) {
                FilterChain filterChain = new FilterChain();
                // The first getBitmap call, with no arguments, only tests whether a bitmap exists.
                // In the low-memory case a second call with the pixel counts supplies the bitmap
                // that is actually attached. If that call returns null, the chain gets no bitmap.
                if (Globals.getInstance().getSmartFocusHelper().getBitmap() != null) {
                    Bitmap device2CaptureBitmap;
                    if (isLowMemoryCase == true) {
                        device2CaptureBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap(basePixelCount, pixelCount);
                    } else {
                        device2CaptureBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap();
                    }
                    if (device2CaptureBitmap != null) {
                        filterChain.setBitmap(device2CaptureBitmap);
                    }
                }
                // defaultFilter fills the secondary side, so only the primary side carries the
                // beauty effect. A default setting puts defaultFilter on both sides.
                filterChain.addSecondaryFilter(defaultFilter);
                if (devSetting.isDefault()) {
                    filterChain.addFilter(defaultFilter);
                } else {
                    filterChain.addFilter(getBeautyFilter(foreground));
                }
                cachedFocusFilter = filterChain;
            } else {
                // The cached chain is kept, but getBeautyFilter is still called so the beauty
                // filters inside it pick up the new strength.
                getBeautyFilter(foreground);
            }

            return cachedFocusFilter;
        }

        // This branch keys on cachedFocusSetting, while the background method keys on
        // cachedBackgroundSetting. Both write cachedFilterGroup, so each build clears the other
        // method's key and a group built by the other method is never reused here.
        if (createNewOne == true || cachedFilterGroup == null || cachedFocusSetting != devSetting) {
            Log.info("GPUImageFilterBuilder", "create new filter group");
            FilterGroup filterGroup = new FilterGroup(true, true);

            FilterChain filterChain = new FilterChain();
            if (Globals.getInstance().getSmartFocusHelper().getBitmap() != null) {
                Bitmap device2CaptureBitmap;
                if (isLowMemoryCase == true) {
                    device2CaptureBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap(basePixelCount, pixelCount);
                } else {
                    device2CaptureBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap();
                }
                if (device2CaptureBitmap != null) {
                    filterChain.setBitmap(device2CaptureBitmap);
                }
            }
            filterChain.addSecondaryFilter(defaultFilter);
            if (devSetting.isDefault()) {
                filterChain.addFilter(defaultFilter);
            }

            // Only an exact version of 6.0 takes this branch, because the float is compared with
            // the double 6.0. A version of 6.1 or 5.0 falls through to the legacy branch with
            // ColorPrep/ColorSpace framing.
            if (version == 6.0) {
                // Each block below adds one filter to the chain's primary side when its param
                // exists. The filters are added in the order the blocks appear.
                WhiteBalanceParam whiteBalanceParam = (WhiteBalanceParam) devSetting.getParam(GPUImageFilterParamType.WhiteBalance);
                if (whiteBalanceParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageWhiteBalanceFilter)");
                    GPUImageWhiteBalanceFilter whiteBalanceFilter = new GPUImageWhiteBalanceFilter();
                    whiteBalanceFilter.setTemperature(whiteBalanceParam.getTemperature());
                    whiteBalanceFilter.setTint(whiteBalanceParam.getTint());
                    filterChain.addFilter(whiteBalanceFilter);
                }

                // All four tone values (exposure, contrast, saturation and sharpness) are copied
                // into one CLToneFilter.
                CLToneSetting clToneSetting = (CLToneSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CLTone);
                if (clToneSetting != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (CLToneFilter)");
                    CLToneFilter clToneFilter = new CLToneFilter();
                    clToneFilter.setExposure(clToneSetting.getExposure());
                    clToneFilter.setContrast(clToneSetting.getContrast());
                    clToneFilter.setSaturation(clToneSetting.getSaturation());
                    clToneFilter.setSharpness(clToneSetting.getSharpness());
                    filterChain.addFilter(clToneFilter);
                }
                // exposure
                ExposureParam exposureParam = (ExposureParam) devSetting.getParam(GPUImageFilterParamType.Exposure);
                if (exposureParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageExposureFilter)");
                    GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter();
                    exposureFilter.setExposure(exposureParam.getExposure());
                    filterChain.addFilter(exposureFilter);
                }
                // The GPUImage and the CL highlight/shadow params are both read as
                // HighlightShadowSetting. Each one that is present adds its own filter, so a
                // setting can carry both.
                HighlightShadowSetting highlightShadowParam = (HighlightShadowSetting) devSetting.getParam(GPUImageFilterParamType.HighlightShadow);
                if (highlightShadowParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageHighlightShadowFilter)");
                    GPUImageHighlightShadowFilter highlightShadowFilter = new GPUImageHighlightShadowFilter();
                    highlightShadowFilter.setHighlightLevel(highlightShadowParam.getHighlights());
                    highlightShadowFilter.setShadowLevel(highlightShadowParam.getShadows());
                    filterChain.addFilter(highlightShadowFilter);
                }
                HighlightShadowSetting clHighlightShadowParam = (HighlightShadowSetting) devSetting.getParam(GPUImageFilterParamType.CLHighlightShadow);
                if (clHighlightShadowParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (CLHighlightShadowFilter)");
                    CLHighlightShadowFilter clHighlightShadowFilter = new CLHighlightShadowFilter();
                    clHighlightShadowFilter.setHighlights(clHighlightShadowParam.getHighlights());
                    clHighlightShadowFilter.setShadows(clHighlightShadowParam.getShadows());
                    filterChain.addFilter(clHighlightShadowFilter);
                }
                BrightnessSetting setting = (BrightnessSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Brightness);
                if (setting != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageBrightnessFilter)");
                    GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
                    brightnessFilter.setBrightness(setting.getBrightness());
                    filterChain.addFilter(brightnessFilter);
                }
                ContrastSetting param = (ContrastSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Contrast);
                if (param != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageContrastFilter)");
                    GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
                    contrastFilter.setContrast(param.getContrast());
                    filterChain.addFilter(contrastFilter);
                }
                ContrastSetting clContrastParam = (ContrastSetting) devSetting.getParam(GPUImageFilterParamType.CLContrast);
                if (clContrastParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (CLContrastFilter)");
                    CLContrastFilter clContrastFilter = new CLContrastFilter();
                    clContrastFilter.setContrast(clContrastParam.getContrast());
                    filterChain.addFilter(clContrastFilter);
                }
                // The tone curve is skipped when the param has no values, not only when the param
                // is absent.
                LevelValuesParam toneCurveParam = (LevelValuesParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.ToneCurveRGB);
                if (toneCurveParam != null && toneCurveParam.getValues() != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageToneCurveRGBFilter)");
                    GPUImageToneCurveRgbFilter toneCurveFilter = new GPUImageToneCurveRgbFilter();
                    toneCurveFilter.setCurveValues(toneCurveParam.getValues());
                    filterChain.addFilter(toneCurveFilter);
                }
                ClaritySetting clarityParam = (ClaritySetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Clarity);
                if (clarityParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageClarityFilter)");
                    GPUImageClarityFilter clarityFilter = new GPUImageClarityFilter();
                    clarityFilter.setClarity(clarityParam.getClarity());
                    filterChain.addFilter(clarityFilter);
                }
                SaturationParam saturationParam = (SaturationParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Saturation);
                if (saturationParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageSaturationFilter)");
                    GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
                    saturationFilter.setSaturation(saturationParam.getSaturation());
                    filterChain.addFilter(saturationFilter);
                }
                HsvExSetting hsvExParam = (HsvExSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.HSVEx);
                if (hsvExParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageHSVExFilter)");
                    GPUImageHsvExFilter hsvExFilter = new GPUImageHsvExFilter();
                    // Hue, saturation and luminance each fill eight indexed slots, 0 through 7,
                    // with one getter per slot.
                    hsvExFilter.setHue(0, hsvExParam.getHue0());
                    hsvExFilter.setHue(1, hsvExParam.getHue1());
                    hsvExFilter.setHue(2, hsvExParam.getHue2());
                    hsvExFilter.setHue(3, hsvExParam.getHue3());
                    hsvExFilter.setHue(4, hsvExParam.getHue4());
                    hsvExFilter.setHue(5, hsvExParam.getHue5());
                    hsvExFilter.setHue(6, hsvExParam.getHue6());
                    hsvExFilter.setHue(7, hsvExParam.getHue7());

                    hsvExFilter.setSaturation(0, hsvExParam.getSaturation0());
                    hsvExFilter.setSaturation(1, hsvExParam.getSaturation1());
                    hsvExFilter.setSaturation(2, hsvExParam.getSaturation2());
                    hsvExFilter.setSaturation(3, hsvExParam.getSaturation3());
                    hsvExFilter.setSaturation(4, hsvExParam.getSaturation4());
                    hsvExFilter.setSaturation(5, hsvExParam.getSaturation5());
                    hsvExFilter.setSaturation(6, hsvExParam.getSaturation6());
                    hsvExFilter.setSaturation(7, hsvExParam.getSaturation7());

                    hsvExFilter.setLuminance(0, hsvExParam.getLuminance0());
                    hsvExFilter.setLuminance(1, hsvExParam.getLuminance1());
                    hsvExFilter.setLuminance(2, hsvExParam.getLuminance2());
                    hsvExFilter.setLuminance(3, hsvExParam.getLuminance3());
                    hsvExFilter.setLuminance(4, hsvExParam.getLuminance4());
                    hsvExFilter.setLuminance(5, hsvExParam.getLuminance5());
                    hsvExFilter.setLuminance(6, hsvExParam.getLuminance6());
                    hsvExFilter.setLuminance(7, hsvExParam.getLuminance7());
                    filterChain.addFilter(hsvExFilter);
                }
                ShadowHighlightParam splitToneParam = (ShadowHighlightParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.SplitTone);
                if (splitToneParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageSplitToneFilter)");
                    GPUImageSplitToneFilter splitToneFilter = new GPUImageSplitToneFilter();
                    // The split-tone values are packed from the param's getters as they stand.
                    // Balance takes strength, the highlight tint takes shadows, highlights and
                    // midtones, and the shadow tint takes radius, threshold and smoothness.
                    splitToneFilter.setBalance(splitToneParam.getStrength());
                    splitToneFilter.setHighlightTint(new float[]{splitToneParam.getShadows(), splitToneParam.getHighlights(), splitToneParam.getMidtones()});
                    splitToneFilter.setShadowTint(new float[]{splitToneParam.getRadius(), splitToneParam.getThreshold(), splitToneParam.getSmoothness()});
                    filterChain.addFilter(splitToneFilter);
                }
                SepiaSetting sepiaParam = (SepiaSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Sepia);
                if (sepiaParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageSepiaFilter)");
                    GPUImageSepiaFilter sepiaFilter = new GPUImageSepiaFilter();
                    sepiaFilter.setIntensity(sepiaParam.getIntensity());
                    filterChain.addFilter(sepiaFilter);
                }
                ToneParam toneParam = (ToneParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Monochrome);
                if (toneParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageMonochromeFilter)");
                    GPUImageMonochromeFilter monochromeFilter = new GPUImageMonochromeFilter();
                    // Monochrome reuses the ToneParam fields. Exposure becomes the intensity, and
                    // contrast, saturation and sharpness form the filter color.
                    monochromeFilter.setIntensity(toneParam.getExposure());
                    monochromeFilter.setFilterColor(new float[]{toneParam.getContrast(), toneParam.getSaturation(), toneParam.getSharpness()});
                    filterChain.addFilter(monochromeFilter);
                }
                RgbGainParam rgbParam = (RgbGainParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.RGB);
                if (rgbParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageRGBFilter)");
                    GPUImageRgbFilter rgbFilter = new GPUImageRgbFilter();
                    rgbFilter.setRedGain(rgbParam.getRedGain());
                    rgbFilter.setGreenGain(rgbParam.getGreenGain());
                    rgbFilter.setBlueGain(rgbParam.getBlueGain());
                    filterChain.addFilter(rgbFilter);
                }
                VignetteParam vignetteParam = (VignetteParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Vignette);
                if (vignetteParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageVignetteFilter)");
                    GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
                    // In the version-6 path the vignette gets intensity and separate red, green
                    // and blue values, but no center or feather. The legacy path below differs.
                    vignetteFilter.setIntensity(vignetteParam.getIntensity());
                    vignetteFilter.setRgbArray(new float[]{vignetteParam.getRed(), vignetteParam.getGreen(), vignetteParam.getBlue()});
                    filterChain.addFilter(vignetteFilter);
                }

                RegionParam clvignetteParam = (RegionParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CLVignette);
                if (clvignetteParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (CLVignetteFilter)");
                    // The CLVignette param drives a SpotlightFilter. Center comes from getCenter,
                    // radius from getPoints, feather from getAngle and tint from getFeather.
                    final SpotlightFilter clvignetteFilter = new SpotlightFilter();
                    clvignetteFilter.setCenter(clvignetteParam.getCenter());
                    clvignetteFilter.setRadius(clvignetteParam.getPoints());
                    clvignetteFilter.setFeather(clvignetteParam.getAngle());
                    clvignetteFilter.setTint(clvignetteParam.getFeather());
                    filterChain.addFilter(clvignetteFilter);
                }

                filterGroup.addFilter(filterChain);
            } else {
                // Legacy settings get color-prep and color-space stages before the chain, and
                // post-process and output stages after it. The chain therefore sits between them
                // in the group.
                filterGroup.addFilter(new ColorPrepFilter());
                filterGroup.addFilter(new ColorSpaceFilter());

                // In this branch the white-balance matrix and the filters that follow go onto the
                // chain's primary side, not straight into the group. The chain joins the group
                // only after all of them.
                CurveValuesParam wbMatrixParam = (CurveValuesParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.WhiteBalanceMatrix);
                if (wbMatrixParam != null && wbMatrixParam.getValues() != null) {
                    Log.error("GPUImageFilterBuilder", "create new filter (ColorMatrix) for WB");
                    GPUImageColorMatrixFilter wbMatrixFilter = new GPUImageColorMatrixFilter();
                    wbMatrixFilter.setColorMatrix(wbMatrixParam.getValues());
                    filterChain.addFilter(wbMatrixFilter);
                }
                LevelValuesParam toneCurveParam = (LevelValuesParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.ToneCurveRGB);
                if (toneCurveParam != null && toneCurveParam.getValues() != null) {
                    Log.info("GPUImageFilterBuilder", "create new filter (ToneCurveRGB)");
                    GPUImageToneCurveRgbFilter toneCurveFilter = new GPUImageToneCurveRgbFilter();
                    toneCurveFilter.setCurveValues(toneCurveParam.getValues());
                    filterChain.addFilter(toneCurveFilter);
                }
                ClaritySetting clarityParam = (ClaritySetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Clarity);
                if (clarityParam != null) {
                    Log.error("GPUImageFilterBuilder", "create new filter (Clarity)");
                    GPUImageClarityFilter clarityFilter = new GPUImageClarityFilter();
                    clarityFilter.setClarity(clarityParam.getClarity());
                    filterChain.addFilter(clarityFilter);
                }
                SaturationParam saturationParam = (SaturationParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Saturation);
                if (saturationParam != null) {
                    Log.info("GPUImageFilterBuilder", "create new filter (Saturation) for Saturation");
                    GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
                    saturationFilter.setSaturation(saturationParam.getSaturation());
                    filterChain.addFilter(saturationFilter);
                }
                // HSL and vibrance each become a GPUImageHsvFilter fed with a bitmap. Either one
                // is skipped when its bitmap is null.
                BitmapParam hslParam = (BitmapParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.HSL);
                if (hslParam != null) {
                    if (hslParam.getBitmap() != null) {
                        Log.info("GPUImageFilterBuilder", "create new filter (HSV) for HSL");
                        GPUImageHsvFilter hsvFilter = new GPUImageHsvFilter();
                        hsvFilter.setHsvValues(hslParam.getBitmap());
                        filterChain.addFilter(hsvFilter);
                    }
                }
                PreviewBitmapParam vibranceParam = (PreviewBitmapParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Vibrance);
                if (vibranceParam != null) {
                    if (vibranceParam.getBitmap() != null) {
                        Log.info("GPUImageFilterBuilder", "create new filter (HSV) for Vibrancy");
                        GPUImageHsvFilter vibrancyFilter = new GPUImageHsvFilter();
                        vibrancyFilter.setHsvValues(vibranceParam.getBitmap());
                        filterChain.addFilter(vibrancyFilter);
                    }
                }

                VignetteParam vignetteParam = (VignetteParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Vignette);
                if (vignetteParam != null) {
                    Log.info("GPUImageFilterBuilder", "create new filter (Vignette) for Vignette");
                    GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
                    // The legacy vignette is centered at (0.5, 0.5) and takes a packed RGB array
                    // plus a feather value.
                    vignetteFilter.setCenter(new PointF(.5f, .5f));
                    vignetteFilter.setRgbArray(vignetteParam.getRgbArray());
                    vignetteFilter.setIntensity(vignetteParam.getIntensity());
                    vignetteFilter.setFeather(vignetteParam.getFeather());
                    filterChain.addFilter(vignetteFilter);
                }

                filterGroup.addFilter(filterChain);
                filterGroup.addFilter(new PostProcessFilter());
                filterGroup.addFilter(new OutputFilter());
            }

            // Intensity is the complement of strength. For example, foreground.strength 0.3 gives
            // intensity 0.7, and strength 1.0 gives 0.
            filterGroup.setIntensity(1.0f - (float) backgroundStrength);
            // Like the other groups built here, this group receives the negation of verticalFlip.
            // Keep that negation in any new build path so its output matches the others.
            filterGroup.setRotation(foreground.rotation, foreground.horizontalFlip, !foreground.verticalFlip);

            // cache filterGroup and devSetting
            cachedFilterGroup = filterGroup;
            cachedFocusSetting = devSetting;
            cachedBackgroundSetting = null;

            // return filterGroup
            return filterGroup;
        } else {
            // On reuse only the intensity is refreshed. Rotation, filter values and the chain's
            // bitmap keep what the build set.
            Log.error("GPUImageFilterBuilder", "reuse old filter");
            float flippedIntensity = 1.0f - (float) backgroundStrength;
            cachedFilterGroup.setIntensity(flippedIntensity);
            return cachedFilterGroup;
        }
    }

    /**
     * Mirrors the foreground method for the background side. Version, beauty flag and strength
     * come from background, the setting's filters go to the chain's secondary side, and
     * defaultFilter holds the primary side. The method shares cachedFocusFilter and
     * cachedFilterGroup with the foreground method, so alternating foreground and background calls
     * rebuild each time. createNewOne must not be null, for the same unboxing reason.
     */
    public CLBaseFilter getSmartFocusBackgroundFilter(GLViewEngine.EffectParam foreground, GLViewEngine.EffectParam background, Boolean isLowMemoryCase, Boolean createNewOne,
            Integer basePixelCount, Integer pixelCount) {
        Log.info("GPUImageFilterBuilder", "getSmartFocusBackgroundFilter");
        final DevelopSetting devSetting = foreground.developSetting;
        final DevelopSetting backgroundSetting = background.developSetting;
        final double backgroundStrength = background.strength;
        float version = backgroundSetting.getVersion();
        boolean isBeautyFilter = backgroundSetting.isBeautyFilter();

        if (devSetting.isDefault() && backgroundSetting.isDefault()) {
            Log.info("GPUImageFilterBuilder", "return default filter");
            cachedFilterGroup = null;
            cachedSetting = null;
            return defaultFilter;
        }

        // beautyFilter
        if (isBeautyFilter) {
            // This check is keyed on backgroundSetting. The chain built below replaces whatever
            // chain the foreground method left in cachedFocusFilter.
            if (createNewOne == true || cachedFocusFilter == null || beautyFilter == null || cachedSetting != backgroundSetting) {
                FilterChain filterChain = new FilterChain();
                if (Globals.getInstance().getSmartFocusHelper().getBitmap() != null) {
                    Bitmap device2CaptureBitmap;
                    if (isLowMemoryCase == true) {
                        device2CaptureBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap(basePixelCount, pixelCount);
                    } else {
                        device2CaptureBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap();
                    }
                    if (device2CaptureBitmap != null) {
                        filterChain.setBitmap(device2CaptureBitmap);
                    }
                }
                // The sides are swapped compared with the foreground method. defaultFilter is
                // primary, and the beauty chain (or defaultFilter for a default setting) is
                // secondary.
                filterChain.addFilter(defaultFilter);
                if (backgroundSetting.isDefault()) {
                    filterChain.addSecondaryFilter(defaultFilter);
                } else {
                    filterChain.addSecondaryFilter(getBeautyFilter(background));
                }
                cachedFocusFilter = filterChain;
            } else {
                getBeautyFilter(background);
            }

            return cachedFocusFilter;
        }

        // The rebuild test uses cachedBackgroundSetting, which a foreground build resets to null.
        if (createNewOne == true || cachedFilterGroup == null || cachedBackgroundSetting != backgroundSetting) {
            Log.info("GPUImageFilterBuilder", "create new filter group");
            FilterChain filterChain = new FilterChain();
            if (Globals.getInstance().getSmartFocusHelper().getBitmap() != null) {
                Bitmap device2CaptureBitmap;
                if (isLowMemoryCase == true) {
                    device2CaptureBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap(basePixelCount, pixelCount);
                } else {
                    device2CaptureBitmap = Globals.getInstance().getSmartFocusHelper().getBitmap();
                }
                if (device2CaptureBitmap != null) {
                    filterChain.setBitmap(device2CaptureBitmap);
                }
            }
            // defaultFilter leaves the primary side unchanged. A default background setting also
            // gets defaultFilter as its secondary stage; otherwise the blocks below fill that
            // side.
            filterChain.addFilter(defaultFilter);
            if (backgroundSetting.isDefault()) {
                filterChain.addSecondaryFilter(defaultFilter);
            }
            FilterGroup filterGroup = new FilterGroup(true, true);

            if (version == 6.0) {
                WhiteBalanceParam whiteBalanceParam = (WhiteBalanceParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.WhiteBalance);
                if (whiteBalanceParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageWhiteBalanceFilter)");
                    GPUImageWhiteBalanceFilter whiteBalanceFilter = new GPUImageWhiteBalanceFilter();
                    whiteBalanceFilter.setTemperature(whiteBalanceParam.getTemperature());
                    whiteBalanceFilter.setTint(whiteBalanceParam.getTint());
                    // From here on, every background filter is added with addSecondaryFilter.
                    filterChain.addSecondaryFilter(whiteBalanceFilter);
                }

                CLToneSetting clToneSetting = (CLToneSetting) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.CLTone);
                if (clToneSetting != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (CLToneFilter)");
                    CLToneFilter clToneFilter = new CLToneFilter();
                    clToneFilter.setExposure(clToneSetting.getExposure());
                    clToneFilter.setContrast(clToneSetting.getContrast());
                    clToneFilter.setSaturation(clToneSetting.getSaturation());
                    clToneFilter.setSharpness(clToneSetting.getSharpness());
                    filterChain.addSecondaryFilter(clToneFilter);
                }

                // exposure
                ExposureParam exposureParam = (ExposureParam) backgroundSetting.getParam(GPUImageFilterParamType.Exposure);
                if (exposureParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageExposureFilter)");
                    GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter();
                    exposureFilter.setExposure(exposureParam.getExposure());
                    filterChain.addSecondaryFilter(exposureFilter);
                }
                HighlightShadowSetting highlightShadowParam = (HighlightShadowSetting) backgroundSetting.getParam(GPUImageFilterParamType.HighlightShadow);
                if (highlightShadowParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageHighlightShadowFilter)");
                    GPUImageHighlightShadowFilter highlightShadowFilter = new GPUImageHighlightShadowFilter();
                    highlightShadowFilter.setHighlightLevel(highlightShadowParam.getHighlights());
                    highlightShadowFilter.setShadowLevel(highlightShadowParam.getShadows());
                    filterChain.addSecondaryFilter(highlightShadowFilter);
                }
                HighlightShadowSetting clHighlightShadowParam = (HighlightShadowSetting) backgroundSetting.getParam(GPUImageFilterParamType.CLHighlightShadow);
                if (clHighlightShadowParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (CLHighlightShadowFilter)");
                    CLHighlightShadowFilter clHighlightShadowFilter = new CLHighlightShadowFilter();
                    clHighlightShadowFilter.setHighlights(clHighlightShadowParam.getHighlights());
                    clHighlightShadowFilter.setShadows(clHighlightShadowParam.getShadows());
                    filterChain.addSecondaryFilter(clHighlightShadowFilter);
                }
                BrightnessSetting setting = (BrightnessSetting) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Brightness);
                if (setting != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageBrightnessFilter)");
                    GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
                    brightnessFilter.setBrightness(setting.getBrightness());
                    filterChain.addSecondaryFilter(brightnessFilter);
                }
                ContrastSetting param = (ContrastSetting) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Contrast);
                if (param != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageContrastFilter)");
                    GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
                    contrastFilter.setContrast(param.getContrast());
                    filterChain.addSecondaryFilter(contrastFilter);
                }
                ContrastSetting clContrastParam = (ContrastSetting) backgroundSetting.getParam(GPUImageFilterParamType.CLContrast);
                if (clContrastParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (CLContrastFilter)");
                    CLContrastFilter clContrastFilter = new CLContrastFilter();
                    clContrastFilter.setContrast(clContrastParam.getContrast());
                    filterChain.addSecondaryFilter(clContrastFilter);
                }
                LevelValuesParam toneCurveParam = (LevelValuesParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.ToneCurveRGB);
                if (toneCurveParam != null && toneCurveParam.getValues() != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageToneCurveRGBFilter)");
                    GPUImageToneCurveRgbFilter toneCurveFilter = new GPUImageToneCurveRgbFilter();
                    toneCurveFilter.setCurveValues(toneCurveParam.getValues());
                    filterChain.addSecondaryFilter(toneCurveFilter);
                }
                ClaritySetting clarityParam = (ClaritySetting) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Clarity);
                if (clarityParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageClarityFilter)");
                    GPUImageClarityFilter clarityFilter = new GPUImageClarityFilter();
                    clarityFilter.setClarity(clarityParam.getClarity());
                    filterChain.addSecondaryFilter(clarityFilter);
                }
                SaturationParam saturationParam = (SaturationParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Saturation);
                if (saturationParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageSaturationFilter)");
                    GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
                    saturationFilter.setSaturation(saturationParam.getSaturation());
                    filterChain.addSecondaryFilter(saturationFilter);
                }
                HsvExSetting hsvExParam = (HsvExSetting) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.HSVEx);
                if (hsvExParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageHSVExFilter)");
                    GPUImageHsvExFilter hsvExFilter = new GPUImageHsvExFilter();
                    hsvExFilter.setHue(0, hsvExParam.getHue0());
                    hsvExFilter.setHue(1, hsvExParam.getHue1());
                    hsvExFilter.setHue(2, hsvExParam.getHue2());
                    hsvExFilter.setHue(3, hsvExParam.getHue3());
                    hsvExFilter.setHue(4, hsvExParam.getHue4());
                    hsvExFilter.setHue(5, hsvExParam.getHue5());
                    hsvExFilter.setHue(6, hsvExParam.getHue6());
                    hsvExFilter.setHue(7, hsvExParam.getHue7());

                    hsvExFilter.setSaturation(0, hsvExParam.getSaturation0());
                    hsvExFilter.setSaturation(1, hsvExParam.getSaturation1());
                    hsvExFilter.setSaturation(2, hsvExParam.getSaturation2());
                    hsvExFilter.setSaturation(3, hsvExParam.getSaturation3());
                    hsvExFilter.setSaturation(4, hsvExParam.getSaturation4());
                    hsvExFilter.setSaturation(5, hsvExParam.getSaturation5());
                    hsvExFilter.setSaturation(6, hsvExParam.getSaturation6());
                    hsvExFilter.setSaturation(7, hsvExParam.getSaturation7());

                    hsvExFilter.setLuminance(0, hsvExParam.getLuminance0());
                    hsvExFilter.setLuminance(1, hsvExParam.getLuminance1());
                    hsvExFilter.setLuminance(2, hsvExParam.getLuminance2());
                    hsvExFilter.setLuminance(3, hsvExParam.getLuminance3());
                    hsvExFilter.setLuminance(4, hsvExParam.getLuminance4());
                    hsvExFilter.setLuminance(5, hsvExParam.getLuminance5());
                    hsvExFilter.setLuminance(6, hsvExParam.getLuminance6());
                    hsvExFilter.setLuminance(7, hsvExParam.getLuminance7());
                    filterChain.addSecondaryFilter(hsvExFilter);
                }
                ShadowHighlightParam splitToneParam = (ShadowHighlightParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.SplitTone);
                if (splitToneParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageSplitToneFilter)");
                    GPUImageSplitToneFilter splitToneFilter = new GPUImageSplitToneFilter();
                    splitToneFilter.setBalance(splitToneParam.getStrength());
                    splitToneFilter.setHighlightTint(new float[]{splitToneParam.getShadows(), splitToneParam.getHighlights(), splitToneParam.getMidtones()});
                    splitToneFilter.setShadowTint(new float[]{splitToneParam.getRadius(), splitToneParam.getThreshold(), splitToneParam.getSmoothness()});
                    filterChain.addSecondaryFilter(splitToneFilter);
                }
                SepiaSetting sepiaParam = (SepiaSetting) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Sepia);
                if (sepiaParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageSepiaFilter)");
                    GPUImageSepiaFilter sepiaFilter = new GPUImageSepiaFilter();
                    sepiaFilter.setIntensity(sepiaParam.getIntensity());
                    filterChain.addSecondaryFilter(sepiaFilter);
                }
                ToneParam toneParam = (ToneParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Monochrome);
                if (toneParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageMonochromeFilter)");
                    GPUImageMonochromeFilter monochromeFilter = new GPUImageMonochromeFilter();
                    monochromeFilter.setIntensity(toneParam.getExposure());
                    monochromeFilter.setFilterColor(new float[]{toneParam.getContrast(), toneParam.getSaturation(), toneParam.getSharpness()});
                    filterChain.addSecondaryFilter(monochromeFilter);
                }
                RgbGainParam rgbParam = (RgbGainParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.RGB);
                if (rgbParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageRGBFilter)");
                    GPUImageRgbFilter rgbFilter = new GPUImageRgbFilter();
                    rgbFilter.setRedGain(rgbParam.getRedGain());
                    rgbFilter.setGreenGain(rgbParam.getGreenGain());
                    rgbFilter.setBlueGain(rgbParam.getBlueGain());
                    filterChain.addSecondaryFilter(rgbFilter);
                }
                VignetteParam vignetteParam = (VignetteParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Vignette);
                if (vignetteParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageVignetteFilter)");
                    GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
                    vignetteFilter.setIntensity(vignetteParam.getIntensity());
                    vignetteFilter.setRgbArray(new float[]{vignetteParam.getRed(), vignetteParam.getGreen(), vignetteParam.getBlue()});
                    filterChain.addSecondaryFilter(vignetteFilter);
                }
                RegionParam clvignetteParam = (RegionParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.CLVignette);
                if (clvignetteParam != null) {
                    Log.debug("GPUImageFilterBuilder", "create new filter (CLVignetteFilter)");
                    final SpotlightFilter clvignetteFilter = new SpotlightFilter();
                    clvignetteFilter.setCenter(clvignetteParam.getCenter());
                    clvignetteFilter.setRadius(clvignetteParam.getPoints());
                    clvignetteFilter.setFeather(clvignetteParam.getAngle());
                    clvignetteFilter.setTint(clvignetteParam.getFeather());
                    filterChain.addSecondaryFilter(clvignetteFilter);
                }

                filterGroup.addFilter(filterChain);
            } else {
                filterGroup.addFilter(new ColorPrepFilter());
                filterGroup.addFilter(new ColorSpaceFilter());

                // Legacy background filters also go to the secondary side. The chain is added
                // after ColorPrep and ColorSpace and before PostProcess and Output.
                CurveValuesParam wbMatrixParam = (CurveValuesParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.WhiteBalanceMatrix);
                if (wbMatrixParam != null && wbMatrixParam.getValues() != null) {
                    Log.info("GPUImageFilterBuilder", "create new filter (ColorMatrix) for WB");
                    GPUImageColorMatrixFilter wbMatrixFilter = new GPUImageColorMatrixFilter();
                    wbMatrixFilter.setColorMatrix(wbMatrixParam.getValues());
                    filterChain.addSecondaryFilter(wbMatrixFilter);
                }
                LevelValuesParam toneCurveParam = (LevelValuesParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.ToneCurveRGB);
                if (toneCurveParam != null && toneCurveParam.getValues() != null) {
                    Log.info("GPUImageFilterBuilder", "create new filter (ToneCurveRGB)");
                    GPUImageToneCurveRgbFilter toneCurveFilter = new GPUImageToneCurveRgbFilter();
                    toneCurveFilter.setCurveValues(toneCurveParam.getValues());
                    filterChain.addSecondaryFilter(toneCurveFilter);
                }
                ClaritySetting clarityParam = (ClaritySetting) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Clarity);
                if (clarityParam != null) {
                    Log.error("GPUImageFilterBuilder", "create new filter (Clarity)");
                    GPUImageClarityFilter clarityFilter = new GPUImageClarityFilter();
                    clarityFilter.setClarity(clarityParam.getClarity());
                    filterChain.addSecondaryFilter(clarityFilter);
                }
                SaturationParam saturationParam = (SaturationParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Saturation);
                if (saturationParam != null) {
                    Log.info("GPUImageFilterBuilder", "create new filter (Saturation) for Saturation");
                    GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
                    saturationFilter.setSaturation(saturationParam.getSaturation());
                    filterChain.addSecondaryFilter(saturationFilter);
                }
                BitmapParam hslParam = (BitmapParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.HSL);
                if (hslParam != null) {
                    if (hslParam.getBitmap() != null) {
                        Log.info("GPUImageFilterBuilder", "create new filter (HSV) for HSL");
                        GPUImageHsvFilter hsvFilter = new GPUImageHsvFilter();
                        hsvFilter.setHsvValues(hslParam.getBitmap());
                        filterChain.addSecondaryFilter(hsvFilter);
                    }
                }
                PreviewBitmapParam vibranceParam = (PreviewBitmapParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Vibrance);
                if (vibranceParam != null) {
                    if (vibranceParam.getBitmap() != null) {
                        Log.info("GPUImageFilterBuilder", "create new filter (HSV) for Vibrancy");
                        GPUImageHsvFilter vibrancyFilter = new GPUImageHsvFilter();
                        vibrancyFilter.setHsvValues(vibranceParam.getBitmap());
                        filterChain.addSecondaryFilter(vibrancyFilter);
                    }
                }

                VignetteParam vignetteParam = (VignetteParam) backgroundSetting.getParam(DevelopSetting.GPUImageFilterParamType.Vignette);
                if (vignetteParam != null) {
                    Log.info("GPUImageFilterBuilder", "create new filter (Vignette) for Vignette");
                    GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
                    vignetteFilter.setCenter(new PointF(.5f, .5f));
                    vignetteFilter.setRgbArray(vignetteParam.getRgbArray());
                    vignetteFilter.setIntensity(vignetteParam.getIntensity());
                    vignetteFilter.setFeather(vignetteParam.getFeather());
                    filterChain.addSecondaryFilter(vignetteFilter);
                }

                filterGroup.addFilter(filterChain);
                filterGroup.addFilter(new PostProcessFilter());
                filterGroup.addFilter(new OutputFilter());
            }

            // Uses background.strength. For example, 0.25 gives intensity 0.75.
            filterGroup.setIntensity(1.0f - (float) backgroundStrength);
            filterGroup.setRotation(background.rotation, background.horizontalFlip, !background.verticalFlip);

            // cache filterGroup
            cachedFilterGroup = filterGroup;
            // Stores this build's key and clears the foreground key, because cachedFilterGroup now
            // holds a background group.
            cachedBackgroundSetting = backgroundSetting;
            cachedFocusSetting = null;

            // return filterGroup
            return filterGroup;
        } else {
            Log.info("GPUImageFilterBuilder", "reuse old filter");
            float flippedIntensity = 1.0f - (float) backgroundStrength;
            cachedFilterGroup.setIntensity(flippedIntensity);
            return cachedFilterGroup;
        }
    }

    /**
     * Builds the auto-tone group: smoothing when a CLSmooth param exists, camera exposure, live
     * blur, and always a CLHdrGlowFilter with offset −100, level 40 and radius 2. The group is
     * cached by setting identity in its own fields. A repeat call with the same setting only
     * re-applies the capture strength and calls refresh on the cached group.
     */
    public CLBaseFilter getAutoToneFilter(GLViewEngine.EffectParam param) {
        DevelopSetting devSetting = param.developSetting;

        // On a cache hit only the glow level can change. Smoothing, exposure and blur keep the
        // values from the first build.
        if (autoToneSetting == devSetting) {
            applyAutoToneCapture(param, autoToneFilterGroup);
            autoToneFilterGroup.refresh();
            return autoToneFilterGroup;
        }

        FilterGroup filterGroup = new FilterGroup(true, true);

        BeautyParam beautyParam = (BeautyParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CLSmooth);
        if (beautyParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (CLSmoothFilter)");
            IBeautyFilter2.FilterType filterType = beautyParam.getFilterType();
            CLSmoothFilter smoothFilter = new CLSmoothFilter(filterType);
            // Smoothing intensity is fixed and does not follow strength: 0 for DISABLE_SMOOTH and
            // 70 otherwise.
            if (beautyParam.getFilterType() == IBeautyFilter2.FilterType.DISABLE_SMOOTH) {
                smoothFilter.setIntensity(0f);
            } else {
                smoothFilter.setIntensity(70f);
            }
            filterGroup.addFilter(smoothFilter);
        }
        FloatSetting cameraExposureParam = (FloatSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CameraExposure);
        if (cameraExposureParam != null) {
            ExposureFilter exposureFilter = new ExposureFilter();
            exposureFilter.setExposure(cameraExposureParam.getValue());
            filterGroup.addFilter(exposureFilter);
        }

        {
            BlurConfig config = (BlurConfig) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.LiveBlur);
            if (config != null) {
                CLLiveBlurFilter clLiveBlurFilter = new CLLiveBlurFilter(config.blurType);
                // LIVE_PREVIEW blur uses the face rectangles; any other blur type uses the region
                // rectangles.
                clLiveBlurFilter.setBlurRegions((config.blurType == CLLiveBlurFilter.LiveBlurFilterType.LIVE_PREVIEW ?
                        config.faceRects : config.regionRects));
                clLiveBlurFilter.setBlurSize(config.blurSize);
                clLiveBlurFilter.setBlurMode(config.mode, config.useFaces);
                filterGroup.addFilter(clLiveBlurFilter);
            }
        }

        CLHdrGlowFilter hdrGlowFilter = new CLHdrGlowFilter();
        hdrGlowFilter.setOffset(-100f);
        hdrGlowFilter.setLevel(40f);
        hdrGlowFilter.setRadius(2f);
        filterGroup.addFilter(hdrGlowFilter);

        // Intensity 0 is what the 1 − strength rule used by the other builders gives at strength
        // 1.0. Here strength acts through the glow level set by applyAutoToneCapture instead.
        filterGroup.setIntensity(0f);
        filterGroup.setRotation(param.rotation, param.horizontalFlip, !param.verticalFlip);
        applyAutoToneCapture(param, filterGroup);

        // cache filterGroup
        autoToneSetting = devSetting;
        autoToneFilterGroup = filterGroup;

        return filterGroup;
    }

    /**
     * For AutoToneCapture, the glow level scales linearly with strength up to 80: strength 0.5
     * gives 40, and strength 1.0 gives 80. Other modes keep the level as built. The group must
     * hold a CLHdrGlowFilter, which getAutoToneFilter always adds.
     */
    private void applyAutoToneCapture(GLViewEngine.EffectParam param, FilterGroup filterGroup) {
        if (param.extraFunc == GLViewEngine.EffectParam.ExtraFunc.AutoToneCapture) {
            CLHdrGlowFilter hdrGlowFilter = filterGroup.getFilter(CLHdrGlowFilter.class);
            hdrGlowFilter.setLevel((float) param.strength * 80f);
        }
    }

    /**
     * Calls buildEffectFilter without the in-place update path. Any new setting object therefore
     * yields a freshly built group or a cutout group.
     */
    public CLBaseFilter getEffectFilter(GLViewEngine.EffectParam param) {
        return buildEffectFilter(param, false);
    }

    /**
     * Central dispatcher. Beauty settings go to getBeautyFilter, advance settings go to
     * getAdvanceFilter, and all others are built into a FilterGroup cached by setting identity.
     * With noRebuildBeauty set, a new setting whose params match filters already in the cached
     * group is applied by updating those filters. AutoToneEdit drives the glow level and exposure
     * from strength instead of setting group intensity.
     */
    public CLBaseFilter buildEffectFilter(GLViewEngine.EffectParam param, boolean noRebuildBeauty) {
        Log.verbose("GPUImageFilterBuilder", Joiner.on("").useForNull("null").join(Arrays.asList(new Object[0])));
        if (param == null) {
            Globals.logWithStack("The input effect param is null");
        }
        if (param.developSetting == null) {
            Globals.logWithStack("The devSetting is null");
        }
        {
            final DevelopSetting devSetting = param.developSetting;
            final double strength = param.strength;
            final float version = devSetting.getVersion();
            boolean isBeautyFilter = devSetting.isBeautyFilter();
            if (isBeautyFilter) {
                return getBeautyFilter(param);
            }
            if (devSetting.isAdvanceFilter) {
                return getAdvanceFilter(param);
            }
            // A cache hit needs the same setting object. Otherwise this block updates the cached
            // group in place, returns a cutout group, or builds a new group.
            if (cachedFilterGroup == null || cachedSetting != devSetting) {

                // In-place update: for each param present, the filter of the matching class is
                // looked up in the cached group and its values are overwritten. A param whose
                // filter class is not in the group is ignored here. A filter whose param has gone
                // keeps its old values.
                if (cachedFilterGroup != null && noRebuildBeauty) {
                    boolean needToRebuild = false;
                    WhiteBalanceParam whiteBalanceParam = (WhiteBalanceParam) devSetting.getParam(GPUImageFilterParamType.WhiteBalance);
                    if (whiteBalanceParam != null) {
                        // Each lookup returns a single filter of the requested class, so at most
                        // one filter per class is updated.
                        GPUImageWhiteBalanceFilter whiteBalanceFilter = cachedFilterGroup.getFilter(GPUImageWhiteBalanceFilter.class);
                        if (whiteBalanceFilter != null) {
                            whiteBalanceFilter.setTemperature(whiteBalanceParam.getTemperature());
                            whiteBalanceFilter.setTint(whiteBalanceParam.getTint());
                            needToRebuild = true;
                        }
                    }

                    CLToneSetting clToneSetting = (CLToneSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CLTone);
                    if (clToneSetting != null) {
                        CLToneFilter clToneFilter = cachedFilterGroup.getFilter(CLToneFilter.class);
                        if (clToneFilter != null) {
                            clToneFilter.setExposure(clToneSetting.getExposure());
                            clToneFilter.setContrast(clToneSetting.getContrast());
                            clToneFilter.setSaturation(clToneSetting.getSaturation());
                            clToneFilter.setSharpness(clToneSetting.getSharpness());
                            needToRebuild = true;
                        }
                    }
                    // exposure
                    ExposureParam exposureParam = (ExposureParam) devSetting.getParam(GPUImageFilterParamType.Exposure);
                    if (exposureParam != null) {
                        GPUImageExposureFilter exposureFilter = cachedFilterGroup.getFilter(GPUImageExposureFilter.class);
                        if (exposureFilter != null) {
                            exposureFilter.setExposure(exposureParam.getExposure());
                            needToRebuild = true;
                        }
                    }

                    HighlightShadowSetting clHighlightShadowParam = (HighlightShadowSetting) devSetting.getParam(GPUImageFilterParamType.CLHighlightShadow);
                    if (clHighlightShadowParam != null) {
                        CLHighlightShadowFilter clHighlightShadowFilter = cachedFilterGroup.getFilter(CLHighlightShadowFilter.class);
                        if (clHighlightShadowFilter != null) {
                            clHighlightShadowFilter.setHighlights(clHighlightShadowParam.getHighlights());
                            clHighlightShadowFilter.setShadows(clHighlightShadowParam.getShadows());
                            needToRebuild = true;
                        }
                    }

                    ContrastSetting clContrastParam = (ContrastSetting) devSetting.getParam(GPUImageFilterParamType.CLContrast);
                    if (clContrastParam != null) {
                        CLContrastFilter clContrastFilter = cachedFilterGroup.getFilter(CLContrastFilter.class);
                        if (clContrastFilter != null) {
                            clContrastFilter.setContrast(clContrastParam.getContrast());
                            needToRebuild = true;
                        }
                    }
                    // HDR updates both filters. Values 1–3 set the glow level, radius and offset,
                    // and values 4–6 set the edge level, radius and offset, matching how
                    // addSettingFilters creates them.
                    HdrSetting hdrParam = (HdrSetting) devSetting.getParam(GPUImageFilterParamType.Hdr);
                    if (hdrParam != null) {
                        CLHdrGlowFilter hdrGlowFilter = cachedFilterGroup.getFilter(CLHdrGlowFilter.class);
                        if(hdrGlowFilter != null) {
                            hdrGlowFilter.setLevel(hdrParam.getValue1());
                            hdrGlowFilter.setRadius(hdrParam.getValue2());
                            hdrGlowFilter.setOffset(hdrParam.getValue3());
                            needToRebuild = true;
                        }

                        CLHdrEdgeFilter clHdrEdgeFilter = cachedFilterGroup.getFilter(CLHdrEdgeFilter.class);
                        if(clHdrEdgeFilter != null) {
                            clHdrEdgeFilter.setEdgeLevel(hdrParam.getValue4());
                            clHdrEdgeFilter.setEdgeRadius(hdrParam.getValue5());
                            clHdrEdgeFilter.setEdgeOffset(hdrParam.getValue6());
                            needToRebuild = true;
                        }
                    }

                    SaturationParam saturationParam = (SaturationParam) devSetting.getParam(GPUImageFilterParamType.Saturation);
                    if (saturationParam != null) {
                        GPUImageSaturationFilter saturationFilter = cachedFilterGroup.getFilter(GPUImageSaturationFilter.class);
                        if (saturationFilter != null) {
                            saturationFilter.setSaturation(saturationParam.getSaturation());
                            needToRebuild = true;
                        }
                    }

                    LensFlareParam lensflareParam = (LensFlareParam) devSetting.getParam(GPUImageFilterParamType.LensFlare);
                    if (lensflareParam != null) {
                        CLLensFlareFilter clLensFlareFilter = cachedFilterGroup.getFilter(CLLensFlareFilter.class);
                        // Lens-flare and overlay updates also need their flare bitmap or mask to
                        // be present. The lens bitmap given to the CLLensFlareFilter constructor
                        // is not touched here.
                        if (clLensFlareFilter != null && lensflareParam.getFlareBitmap() != null) {
                            clLensFlareFilter.setFlareBitmap(lensflareParam.getFlareBitmap());
                            clLensFlareFilter.setFlareOpacity(lensflareParam.getFlareOpacity());
                            clLensFlareFilter.setFlarePosition(lensflareParam.getFlareX(),lensflareParam.getFlareY());
                            clLensFlareFilter.setFlareSize(lensflareParam.getFlareSize());
                            clLensFlareFilter.setFlareRotation(lensflareParam.getFlareRotation());
                            needToRebuild = true;
                        }
                    }

                    BlendParam blendParam = (BlendParam) devSetting.getParam(GPUImageFilterParamType.Overlays);
                    if (blendParam != null) {
                        CLBlendModesFilter clBlendModeFilter = cachedFilterGroup.getFilter(CLBlendModesFilter.class);
                        if (clBlendModeFilter != null && blendParam.getMask() != null) {
                            clBlendModeFilter.setMask(blendParam.getMask());
                            clBlendModeFilter.setRotation(blendParam.getRotation(), blendParam.isFlipHorizontal(), blendParam.isFlipVertical());
                            clBlendModeFilter.setStrength(blendParam.getStrength());
                            needToRebuild = true;
                        }
                    }

                    RegionParam clVignetteParam = (RegionParam) devSetting.getParam(GPUImageFilterParamType.CLVignette);
                    if (clVignetteParam != null) {
                        com.renvivel.ycf.kernelctrl.gpuimage.SpotlightFilter clvignetteFilter = cachedFilterGroup.getFilter(com.renvivel.ycf.kernelctrl.gpuimage.SpotlightFilter.class);
                        if (clvignetteFilter != null) {
                            clvignetteFilter.setCenter(clVignetteParam.getCenter());
                            clvignetteFilter.setRadius(clVignetteParam.getPoints());
                            clvignetteFilter.setFeather(clVignetteParam.getAngle());
                            clvignetteFilter.setTint(clVignetteParam.getFeather());
                            needToRebuild = true;
                        }
                    }

                    // Blur sets the intensity from the radius and sends only the chosen mode's
                    // params. CIRCLE sends the start params to setFocusRegion, LINEAR sends the
                    // end params to setFocusColor, and ELLIPSE sends the edge params to
                    // setFocusShape; other modes send none.
                    FocusParam blurParam = (FocusParam) devSetting.getParam(GPUImageFilterParamType.Blur);
                    if (blurParam != null) {
                        CLFocusGroupFilter clFocusEffectFilter = cachedFilterGroup.getFilter(CLFocusGroupFilter.class);
                        if (clFocusEffectFilter != null) {
                            clFocusEffectFilter.setIntensity(blurParam.getRadius());

                            FocusMode focusMode = blurParam.getMode();
                            clFocusEffectFilter.setFocusMode(focusMode);
                            if (focusMode == FocusMode.CIRCLE) {
                                clFocusEffectFilter.setFocusRegion(blurParam.getStartParams());
                            } else if (focusMode == FocusMode.LINEAR) {
                                clFocusEffectFilter.setFocusColor(blurParam.getEndParams());
                            } else if (focusMode == FocusMode.ELLIPSE) {
                                clFocusEffectFilter.setFocusShape(blurParam.getEdgeParams());
                            }
                            needToRebuild = true;
                        }
                    }
                    // Bokeh sets its strength from the radius and sends one mode's params. CIRCLE
                    // sends the start params to setFocusParameter, LINEAR the end params to
                    // setFocusShape, and ELLIPSE the edge params to setFocusRegion. Bokeh mode and
                    // process mode are always reapplied.
                    BokehParam bokehParam = (BokehParam) devSetting.getParam(GPUImageFilterParamType.Bokeh);
                    if (bokehParam != null) {
                        CLBokehEffectFilter clBokehEffectFilter = cachedFilterGroup.getFilter(CLBokehEffectFilter.class);
                        if (clBokehEffectFilter != null) {
                            clBokehEffectFilter.setStrength(bokehParam.getRadius());

                            FocusMode focusMode = bokehParam.getFocusMode();
                            clBokehEffectFilter.setFocusMode(focusMode);
                            if (focusMode == FocusMode.CIRCLE) {
                                clBokehEffectFilter.setFocusParameter(bokehParam.getStartParams());
                            } else if (focusMode == FocusMode.LINEAR) {
                                clBokehEffectFilter.setFocusShape(bokehParam.getEndParams());
                            } else if (focusMode == FocusMode.ELLIPSE) {
                                clBokehEffectFilter.setFocusRegion(bokehParam.getEdgeParams());
                            }
                            clBokehEffectFilter.setBokehMode(bokehParam.getBokehMode());
                            clBokehEffectFilter.setProcessMode(bokehParam.getProcessMode());
                            needToRebuild = true;
                        }
                    }

                    // A true flag means the cached group took on the new setting. Intensity is
                    // recomputed from strength, and cachedSetting now points at the new setting,
                    // so the next call with it is a plain hit. Rotation is not reapplied. If no
                    // filter matched, control falls through to a full rebuild.
                    if (needToRebuild) {
                        float flippedIntensity = 1.0f - (float) strength;
                        cachedFilterGroup.setIntensity(flippedIntensity);
                        cachedSetting = devSetting;
                        return cachedFilterGroup;
                    }
                }
                // check cutout filter
                {
                    // Cutout bundles take priority over the normal build, and Cutout is checked
                    // before CutoutMask. The first bundle found returns a MultiPassFilterGroup
                    // that getCutoutFilter has already cached.
                    CLBaseFilter cutoutFilter = getCutoutFilter(param, DevelopSetting.GPUImageFilterParamType.Cutout);
                    if (cutoutFilter != null)
                        return cutoutFilter;
                    cutoutFilter = getCutoutFilter(param, DevelopSetting.GPUImageFilterParamType.CutoutMask);
                    if (cutoutFilter != null)
                        return cutoutFilter;
                }

                Log.debug("GPUImageFilterBuilder", "create new filter group, version=" + version);
                FilterGroup filterGroup = new FilterGroup(true, true);
                // Version 6.0 settings use the shared addSettingFilters order. Other versions
                // build the legacy sequence directly into the group, without the FilterChain the
                // smart-focus methods use.
                if (version == 6.0) {
                    addSettingFilters(filterGroup, devSetting, false);
                } else {
                    // Legacy framing: color-prep and color-space come first, post-process and
                    // output come last, and the optional adjustments are added between them.
                    filterGroup.addFilter(new ColorPrepFilter());
                    filterGroup.addFilter(new ColorSpaceFilter());

                    CurveValuesParam wbMatrixParam = (CurveValuesParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.WhiteBalanceMatrix);
                    if (wbMatrixParam != null && wbMatrixParam.getValues() != null) {
                        Log.error("GPUImageFilterBuilder", "create new filter (ColorMatrix) for WB");
                        GPUImageColorMatrixFilter wbMatrixFilter = new GPUImageColorMatrixFilter();
                        wbMatrixFilter.setColorMatrix(wbMatrixParam.getValues());
                        filterGroup.addFilter(wbMatrixFilter);
                    }
                    LevelValuesParam toneCurveParam = (LevelValuesParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.ToneCurveRGB);
                    if (toneCurveParam != null && toneCurveParam.getValues() != null) {
                        Log.error("GPUImageFilterBuilder", "create new filter (ToneCurveRGB)");
                        GPUImageToneCurveRgbFilter toneCurveFilter = new GPUImageToneCurveRgbFilter();
                        toneCurveFilter.setCurveValues(toneCurveParam.getValues());
                        filterGroup.addFilter(toneCurveFilter);
                    }
                    ClaritySetting clarityParam = (ClaritySetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Clarity);
                    if (clarityParam != null) {
                        Log.error("GPUImageFilterBuilder", "create new filter (Clarity)");
                        GPUImageClarityFilter clarityFilter = new GPUImageClarityFilter();
                        clarityFilter.setClarity(clarityParam.getClarity());
                        filterGroup.addFilter(clarityFilter);
                    }
                    SaturationParam saturationParam = (SaturationParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Saturation);
                    if (saturationParam != null) {
                        Log.error("GPUImageFilterBuilder", "create new filter (Saturation) for Saturation");
                        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
                        saturationFilter.setSaturation(saturationParam.getSaturation());
                        filterGroup.addFilter(saturationFilter);
                    }
                    BitmapParam hslParam = (BitmapParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.HSL);
                    if (hslParam != null) {
                        if (hslParam.getBitmap() != null) {
                            Log.error("GPUImageFilterBuilder", "create new filter (HSV) for HSL");
                            GPUImageHsvFilter hsvFilter = new GPUImageHsvFilter();
                            hsvFilter.setHsvValues(hslParam.getBitmap());
                            filterGroup.addFilter(hsvFilter);
                        }
                    }
                    PreviewBitmapParam vibranceParam = (PreviewBitmapParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Vibrance);
                    if (vibranceParam != null) {
                        if (vibranceParam.getBitmap() != null) {
                            Log.error("GPUImageFilterBuilder", "create new filter (HSV) for Vibrancy");
                            GPUImageHsvFilter vibrancyFilter = new GPUImageHsvFilter();
                            vibrancyFilter.setHsvValues(vibranceParam.getBitmap());
                            filterGroup.addFilter(vibrancyFilter);
                        }
                    }

                    VignetteParam vignetteParam = (VignetteParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Vignette);
                    if (vignetteParam != null) {
                        Log.error("GPUImageFilterBuilder", "create new filter (Vignette) for Vignette");
                        GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
                        vignetteFilter.setCenter(new PointF(.5f, .5f));
                        vignetteFilter.setRgbArray(vignetteParam.getRgbArray());
                        vignetteFilter.setIntensity(vignetteParam.getIntensity());
                        vignetteFilter.setFeather(vignetteParam.getFeather());
                        filterGroup.addFilter(vignetteFilter);
                    }
                    filterGroup.addFilter(new PostProcessFilter());
                    filterGroup.addFilter(new OutputFilter());
                }
                // AutoToneEdit splits strength at 0.7. Up to 0.7, strength scales the HDR glow
                // from 0 to 80 and exposure stays at 0. Above 0.7, the glow stays at 80 and the
                // remainder maps to exposure 0 to 1. For example, 0.35 gives glow 40 and exposure
                // 0, while 0.85 gives glow 80 and exposure (0.85 − 0.7) / 0.3 = 0.5. The group
                // must contain a CLHdrGlowFilter and a GPUImageExposureFilter, which
                // addSettingFilters adds for the AutoTone and Exposure params.
                if (param.extraFunc == GLViewEngine.EffectParam.ExtraFunc.AutoToneEdit) {
                    float gainedStrength = 0f;
                    float autoFixStrength = 0.7f;

                    if (param.strength <= 0.7) {
                        gainedStrength = (float) strength / autoFixStrength * 80f;

                        CLHdrGlowFilter hdrGlowFilter = filterGroup.getFilter(CLHdrGlowFilter.class);
                        hdrGlowFilter.setLevel(gainedStrength);

                        // Force exposure to zero
                        GPUImageExposureFilter exposureFilter = filterGroup.getFilter(GPUImageExposureFilter.class);
                        exposureFilter.setExposure(0f);
                    } else {
                        gainedStrength = 80f;

                        CLHdrGlowFilter hdrGlowFilter = filterGroup.getFilter(CLHdrGlowFilter.class);
                        hdrGlowFilter.setLevel(gainedStrength);

                        // Manual exposure
                        float manualStrength = (float) strength - autoFixStrength;
                        float manualStrengthMax = 1f - autoFixStrength;
                        float exposure = manualStrength / manualStrengthMax;

                        GPUImageExposureFilter exposureFilter = filterGroup.getFilter(GPUImageExposureFilter.class);
                        exposureFilter.setExposure(exposure);
                    }
                } else {
                    // Other modes use the complementary intensity (strength 0.6 gives 0.4) and set
                    // rotation. The AutoToneEdit case above sets neither.
                    filterGroup.setIntensity(1.0f - (float) strength);
                    filterGroup.setRotation(param.rotation, param.horizontalFlip, !param.verticalFlip);
                }

                // cache filterGroup and devSetting
                cachedFilterGroup = filterGroup;
                // The cache key is the setting's identity. getBeautyFilter and getAdvanceFilter
                // also write cachedSetting, so switching between setting kinds forces a rebuild
                // here.
                cachedSetting = devSetting;

                // return filterGroup
                return cachedFilterGroup;
            }
            else {
                // An AutoToneEdit cache hit recomputes the same split as the build. For example,
                // strength 0.5 gives glow 0.5 / 0.7 × 80 ≈ 57.1 and exposure 0.
                if (param.extraFunc == GLViewEngine.EffectParam.ExtraFunc.AutoToneEdit) {
                    if (param.strength <= 0.7) {
                        cachedFilterGroup.getFilter(CLHdrGlowFilter.class).setLevel((float) strength / 0.7f * 80f);
                        cachedFilterGroup.getFilter(GPUImageExposureFilter.class).setExposure(0f);
                    } else {
                        cachedFilterGroup.getFilter(CLHdrGlowFilter.class).setLevel(80f);
                        cachedFilterGroup.getFilter(GPUImageExposureFilter.class).setExposure(((float) strength - 0.7f) / 0.3f);
                    }
                } else {
                    // A plain hit only refreshes intensity; filter parameters stay as built.
                    Log.error("GPUImageFilterBuilder", "reuse old filter");
                    float flippedIntensity = 1.0f - (float) strength;
                    cachedFilterGroup.setIntensity(flippedIntensity);
                }
                return cachedFilterGroup;
            }
        }
    }

    /**
     * With useNativeExec false, the filter joins the group's normal list. With true, it goes to
     * the merged list of a MultiPassFilterGroup. For any other group type it is dropped without
     * notice.
     */
    private void addFilterToGroup(FilterGroup filterGroup, CLBaseFilter filter, boolean useNativeExec) {
        if (!useNativeExec) {
            filterGroup.addFilter(filter);
        } else if (filterGroup instanceof MultiPassFilterGroup) {
            ((MultiPassFilterGroup) (filterGroup)).addMergedFilter(filter);
        }
    }

    /**
     * Appends one filter per recognised param of devSetting in a fixed order, from the pre-draw
     * overlay through the color matrix. If the target list is still empty at the end, it adds a
     * plain CLBaseFilter. useNativeExec chooses the target list through addFilterToGroup; when it
     * is true the group must be a MultiPassFilterGroup, because the final emptiness check casts to
     * it. Every call creates new filters, except the brush filter, which comes from the param.
     */
    private void addSettingFilters(FilterGroup filterGroup, DevelopSetting devSetting,
                                   boolean useNativeExec) {
        // pre-draw filter
        ResourceKey resourceKey = (ResourceKey) devSetting.getParam(GPUImageFilterParamType.PreDrawImage);
        if (resourceKey != null) {
            // to fill ImageBuffer to BitmapOverlayFilter
            BitmapOverlayFilter bitmapOverlayFilter = new BitmapOverlayFilter(null);
            bitmapOverlayFilter.setRotation(Rotation.NORMAL, false, false);
            boolean isSucceeded;
            // A key with no name is looked up by numericId among the ViewEngine image buffers at
            // scale 1.0 and copied into a new ARGB_8888 bitmap. A named key is loaded as an asset
            // and counted as a success.
            if (resourceKey.key == null) {
                ImageBuffer imageBuffer = ViewEngine.getInstance().getImageBuffer(resourceKey.numericId, 1.0, null);
                if (imageBuffer == null) {
                    isSucceeded = false;
                } else {
                    try {
                        // Width and height are cast to int for the new bitmap. The buffer's pixels
                        // are then copied in, and the bitmap is uploaded with true as the second
                        // argument.
                        Bitmap bitmap = BitmapUtils2.createBitmap((int) imageBuffer.getWidth(), (int) imageBuffer.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        imageBuffer.copyToBitmap(bitmap);
                        bitmapOverlayFilter.uploadBitmap(bitmap, true);
                        isSucceeded = true;
                    } catch (Exception e) {
                        Log.error("GPUImageFilterBuilder", Joiner.on("").useForNull("null").join(Arrays.asList(new Serializable[]{"addFiltersVersion6", e})));
                        isSucceeded = false;
                    }
                }
            } else {
                bitmapOverlayFilter.loadAsset(Globals.getInstance(), resourceKey.key);
                isSucceeded = true;
            }
            if (isSucceeded)
                addFilterToGroup(filterGroup, bitmapOverlayFilter, useNativeExec);
        }

        // WhiteBalance
        WhiteBalanceParam whiteBalanceParam = (WhiteBalanceParam) devSetting.getParam(GPUImageFilterParamType.WhiteBalance);
        if (whiteBalanceParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageWhiteBalanceFilter)");
            GPUImageWhiteBalanceFilter whiteBalanceFilter = new GPUImageWhiteBalanceFilter();
            whiteBalanceFilter.setTemperature(whiteBalanceParam.getTemperature());
            whiteBalanceFilter.setTint(whiteBalanceParam.getTint());
            addFilterToGroup(filterGroup, whiteBalanceFilter, useNativeExec);
        }

        // CLToneFilter
        CLToneSetting clToneSetting = (CLToneSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CLTone);
        if (clToneSetting != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (CLToneFilter)");
            CLToneFilter clToneFilter = new CLToneFilter();
            clToneFilter.setExposure(clToneSetting.getExposure());
            clToneFilter.setContrast(clToneSetting.getContrast());
            clToneFilter.setSaturation(clToneSetting.getSaturation());
            clToneFilter.setSharpness(clToneSetting.getSharpness());
            addFilterToGroup(filterGroup, clToneFilter, useNativeExec);
        }

        // exposure
        ExposureParam exposureParam = (ExposureParam) devSetting.getParam(GPUImageFilterParamType.Exposure);
        if (exposureParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageExposureFilter)");
            GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter();
            exposureFilter.setExposure(exposureParam.getExposure());
            addFilterToGroup(filterGroup, exposureFilter, useNativeExec);
        }

        // HighlightShadow
        HighlightShadowSetting highlightShadowParam = (HighlightShadowSetting) devSetting.getParam(GPUImageFilterParamType.HighlightShadow);
        if (highlightShadowParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageHighlightShadowFilter)");
            GPUImageHighlightShadowFilter highlightShadowFilter = new GPUImageHighlightShadowFilter();
            highlightShadowFilter.setHighlightLevel(highlightShadowParam.getHighlights());
            highlightShadowFilter.setShadowLevel(highlightShadowParam.getShadows());
            addFilterToGroup(filterGroup, highlightShadowFilter, useNativeExec);
        }

        // CLHighlightShadow
        HighlightShadowSetting clHighlightShadowParam = (HighlightShadowSetting) devSetting.getParam(GPUImageFilterParamType.CLHighlightShadow);
        if (clHighlightShadowParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (CLHighlightShadowFilter)");
            CLHighlightShadowFilter clHighlightShadowFilter = new CLHighlightShadowFilter();
            clHighlightShadowFilter.setHighlights(clHighlightShadowParam.getHighlights());
            clHighlightShadowFilter.setShadows(clHighlightShadowParam.getShadows());
            addFilterToGroup(filterGroup, clHighlightShadowFilter, useNativeExec);
        }

        BrightnessSetting brightnessParam = (BrightnessSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Brightness);
        if (brightnessParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageBrightnessFilter)");
            GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
            brightnessFilter.setBrightness(brightnessParam.getBrightness());
            addFilterToGroup(filterGroup, brightnessFilter, useNativeExec);
        }

        ContrastSetting contrastParam = (ContrastSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Contrast);
        if (contrastParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageContrastFilter)");
            GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
            contrastFilter.setContrast(contrastParam.getContrast());
            addFilterToGroup(filterGroup, contrastFilter, useNativeExec);
        }

        ContrastSetting clContrastParam = (ContrastSetting) devSetting.getParam(GPUImageFilterParamType.CLContrast);
        if (clContrastParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (CLContrastFilter)");
            CLContrastFilter clContrastFilter = new CLContrastFilter();
            clContrastFilter.setContrast(clContrastParam.getContrast());
            addFilterToGroup(filterGroup, clContrastFilter, useNativeExec);
        }

        // One HDR param yields two filters, glow then edge, set from values 1–3 and 4–6.
        HdrSetting hdrParam = (HdrSetting) devSetting.getParam(GPUImageFilterParamType.Hdr);
        if (hdrParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (CLHdrGlowFilter)");
            CLHdrGlowFilter hdrGlowFilter = new CLHdrGlowFilter();
            hdrGlowFilter.setLevel(hdrParam.getValue1());
            hdrGlowFilter.setRadius(hdrParam.getValue2());
            hdrGlowFilter.setOffset(hdrParam.getValue3());
            addFilterToGroup(filterGroup, hdrGlowFilter, useNativeExec);

            Log.debug("GPUImageFilterBuilder", "create new filter (CLHdrEdgeFilter)");
            CLHdrEdgeFilter clHdrEdgeFilter = new CLHdrEdgeFilter();
            clHdrEdgeFilter.setEdgeLevel(hdrParam.getValue4());
            clHdrEdgeFilter.setEdgeRadius(hdrParam.getValue5());
            clHdrEdgeFilter.setEdgeOffset(hdrParam.getValue6());
            addFilterToGroup(filterGroup, clHdrEdgeFilter, useNativeExec);
        }

        // As in the other paths, the tone curve needs its values and not just the param.
        LevelValuesParam toneCurveParam = (LevelValuesParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.ToneCurveRGB);
        if (toneCurveParam != null && toneCurveParam.getValues() != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageToneCurveRGBFilter)");
            GPUImageToneCurveRgbFilter toneCurveFilter = new GPUImageToneCurveRgbFilter();
            toneCurveFilter.setCurveValues(toneCurveParam.getValues());
            addFilterToGroup(filterGroup, toneCurveFilter, useNativeExec);
        }

        ClaritySetting clarityParam = (ClaritySetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Clarity);
        if (clarityParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageClarityFilter)");
            GPUImageClarityFilter clarityFilter = new GPUImageClarityFilter();
            clarityFilter.setClarity(clarityParam.getClarity());
            addFilterToGroup(filterGroup, clarityFilter, useNativeExec);
        }

        SaturationParam saturationParam = (SaturationParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Saturation);
        if (saturationParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageSaturationFilter)");
            GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
            saturationFilter.setSaturation(saturationParam.getSaturation());
            addFilterToGroup(filterGroup, saturationFilter, useNativeExec);
        }

        HsvExSetting hsvExParam = (HsvExSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.HSVEx);
        if (hsvExParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageHSVExFilter)");
            GPUImageHsvExFilter hsvExFilter = new GPUImageHsvExFilter();
            hsvExFilter.setHue(0, hsvExParam.getHue0());
            hsvExFilter.setHue(1, hsvExParam.getHue1());
            hsvExFilter.setHue(2, hsvExParam.getHue2());
            hsvExFilter.setHue(3, hsvExParam.getHue3());
            hsvExFilter.setHue(4, hsvExParam.getHue4());
            hsvExFilter.setHue(5, hsvExParam.getHue5());
            hsvExFilter.setHue(6, hsvExParam.getHue6());
            hsvExFilter.setHue(7, hsvExParam.getHue7());

            hsvExFilter.setSaturation(0, hsvExParam.getSaturation0());
            hsvExFilter.setSaturation(1, hsvExParam.getSaturation1());
            hsvExFilter.setSaturation(2, hsvExParam.getSaturation2());
            hsvExFilter.setSaturation(3, hsvExParam.getSaturation3());
            hsvExFilter.setSaturation(4, hsvExParam.getSaturation4());
            hsvExFilter.setSaturation(5, hsvExParam.getSaturation5());
            hsvExFilter.setSaturation(6, hsvExParam.getSaturation6());
            hsvExFilter.setSaturation(7, hsvExParam.getSaturation7());

            hsvExFilter.setLuminance(0, hsvExParam.getLuminance0());
            hsvExFilter.setLuminance(1, hsvExParam.getLuminance1());
            hsvExFilter.setLuminance(2, hsvExParam.getLuminance2());
            hsvExFilter.setLuminance(3, hsvExParam.getLuminance3());
            hsvExFilter.setLuminance(4, hsvExParam.getLuminance4());
            hsvExFilter.setLuminance(5, hsvExParam.getLuminance5());
            hsvExFilter.setLuminance(6, hsvExParam.getLuminance6());
            hsvExFilter.setLuminance(7, hsvExParam.getLuminance7());
            addFilterToGroup(filterGroup, hsvExFilter, useNativeExec);
        }
        ShadowHighlightParam splitToneParam = (ShadowHighlightParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.SplitTone);
        if (splitToneParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageSplitToneFilter)");
            GPUImageSplitToneFilter splitToneFilter = new GPUImageSplitToneFilter();
            splitToneFilter.setBalance(splitToneParam.getStrength());
            splitToneFilter.setHighlightTint(new float[]{splitToneParam.getShadows(), splitToneParam.getHighlights(), splitToneParam.getMidtones()});
            splitToneFilter.setShadowTint(new float[]{splitToneParam.getRadius(), splitToneParam.getThreshold(), splitToneParam.getSmoothness()});
            addFilterToGroup(filterGroup, splitToneFilter, useNativeExec);
        }
        SepiaSetting sepiaParam = (SepiaSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Sepia);
        if (sepiaParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageSepiaFilter)");
            GPUImageSepiaFilter sepiaFilter = new GPUImageSepiaFilter();
            sepiaFilter.setIntensity(sepiaParam.getIntensity());
            addFilterToGroup(filterGroup, sepiaFilter, useNativeExec);
        }
        ToneParam toneParam = (ToneParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Monochrome);
        if (toneParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageMonochromeFilter)");
            GPUImageMonochromeFilter monochromeFilter = new GPUImageMonochromeFilter();
            monochromeFilter.setIntensity(toneParam.getExposure());
            monochromeFilter.setFilterColor(new float[]{toneParam.getContrast(), toneParam.getSaturation(), toneParam.getSharpness()});
            addFilterToGroup(filterGroup, monochromeFilter, useNativeExec);
        }
        RgbGainParam rgbParam = (RgbGainParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.RGB);
        if (rgbParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageRGBFilter)");
            GPUImageRgbFilter rgbFilter = new GPUImageRgbFilter();
            rgbFilter.setRedGain(rgbParam.getRedGain());
            rgbFilter.setGreenGain(rgbParam.getGreenGain());
            rgbFilter.setBlueGain(rgbParam.getBlueGain());
            addFilterToGroup(filterGroup, rgbFilter, useNativeExec);
        }
        VignetteParam vignetteParam = (VignetteParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.Vignette);
        if (vignetteParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageVignetteFilter)");
            GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
            vignetteFilter.setIntensity(vignetteParam.getIntensity());
            vignetteFilter.setRgbArray(new float[]{vignetteParam.getRed(), vignetteParam.getGreen(), vignetteParam.getBlue()});
            addFilterToGroup(filterGroup, vignetteFilter, useNativeExec);
        }
        RegionParam clvignetteParam = (RegionParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CLVignette);
        if (clvignetteParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (CLVignetteFilter)");
            SpotlightFilter clvignetteFilter = new SpotlightFilter();
            clvignetteFilter.setCenter(clvignetteParam.getCenter());
            clvignetteFilter.setRadius(clvignetteParam.getPoints());
            clvignetteFilter.setFeather(clvignetteParam.getAngle());
            clvignetteFilter.setTint(clvignetteParam.getFeather());
            addFilterToGroup(filterGroup, clvignetteFilter, useNativeExec);
        }

        LensFlareParam lensflareParam = (LensFlareParam) devSetting.getParam(GPUImageFilterParamType.LensFlare);
        if (lensflareParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (CLLensFlareFilter)");
            // The lens bitmap is fixed at construction. The flare bitmap, opacity, position, size
            // and rotation can later be changed by the in-place update path in buildEffectFilter.
            CLLensFlareFilter clLensFlareFilter = new CLLensFlareFilter(lensflareParam.getLensBitmap());
            clLensFlareFilter.setFlareBitmap(lensflareParam.getFlareBitmap());
            clLensFlareFilter.setFlareOpacity(lensflareParam.getFlareOpacity());
            clLensFlareFilter.setFlarePosition(lensflareParam.getFlareX(),lensflareParam.getFlareY());
            clLensFlareFilter.setFlareSize(lensflareParam.getFlareSize());
            clLensFlareFilter.setFlareRotation(lensflareParam.getFlareRotation());
            addFilterToGroup(filterGroup, clLensFlareFilter, useNativeExec);
        }

        BlendParam blendParam = (BlendParam) devSetting.getParam(GPUImageFilterParamType.Overlays);
        if (blendParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (CLBlendModesFilter)");
            // A BlendParam without a mask adds no filter.
            if (blendParam.getMask() != null) {
                CLBlendModesFilter clBlendModeFilter = new CLBlendModesFilter(blendParam.getMask(), blendParam.getBlendMode());
                clBlendModeFilter.setRotation(blendParam.getRotation(), blendParam.isFlipHorizontal(), blendParam.isFlipVertical());
                clBlendModeFilter.setStrength(blendParam.getStrength());
                addFilterToGroup(filterGroup, clBlendModeFilter, useNativeExec);
            }
        }

        // AutoTone adds its own CLHdrGlowFilter. A group built from both Hdr and AutoTone params
        // therefore holds two glow filters of the same class.
        AutoToneParam autoToneParam = (AutoToneParam) devSetting.getParam(GPUImageFilterParamType.AutoTone);
        if (autoToneParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (hdrGlowFilter)");
            CLHdrGlowFilter hdrGlowFilter = new CLHdrGlowFilter();
            hdrGlowFilter.setOffset(autoToneParam.getOffset());
            hdrGlowFilter.setLevel(autoToneParam.getLevel());
            hdrGlowFilter.setRadius(autoToneParam.getRadius());
            addFilterToGroup(filterGroup, hdrGlowFilter, useNativeExec);
        }

        FocusParam blurParam = (FocusParam) devSetting.getParam(GPUImageFilterParamType.Blur);
        if (blurParam != null) {
            CLFocusGroupFilter clFocusEffectFilter = new CLFocusGroupFilter();
            // The output size comes from the param's center fields when both are positive, for
            // example 1920 and 1080. Otherwise it comes from the setting's image size hints, so a
            // zero or negative value in either field selects the hints.
            if (blurParam.getCenterX() > 0 && blurParam.getCenterY() > 0) {
                clFocusEffectFilter.setOutputSize(blurParam.getCenterX(), blurParam.getCenterY());
            } else {
                clFocusEffectFilter.setOutputSize(devSetting.mImageWidthHint, devSetting.mImageHeightHint);
            }
            clFocusEffectFilter.setIntensity(blurParam.getRadius());
            FocusMode focusMode = blurParam.getMode();
            clFocusEffectFilter.setFocusMode(focusMode);
            if (focusMode == FocusMode.CIRCLE) {
                clFocusEffectFilter.setFocusRegion(blurParam.getStartParams());
            } else if (focusMode == FocusMode.LINEAR) {
                clFocusEffectFilter.setFocusColor(blurParam.getEndParams());
            } else if (focusMode == FocusMode.ELLIPSE) {
                clFocusEffectFilter.setFocusShape(blurParam.getEdgeParams());
            }
            addFilterToGroup(filterGroup, clFocusEffectFilter, useNativeExec);
        }

        BokehParam bokehParam = (BokehParam) devSetting.getParam(GPUImageFilterParamType.Bokeh);
        if (bokehParam != null) {
            // Bokeh takes its quality level at construction. The input size follows the same rule
            // as the focus filter above, and the mode mapping matches the in-place update path.
            CLBokehEffectFilter clBokehFilter = new CLBokehEffectFilter(bokehParam.getQualityLevel());
            if (bokehParam.getCenterX() > 0 && bokehParam.getCenterY() > 0) {
                clBokehFilter.setInputSize(bokehParam.getCenterX(), bokehParam.getCenterY());
            } else {
                clBokehFilter.setInputSize(devSetting.mImageWidthHint, devSetting.mImageHeightHint);
            }
            clBokehFilter.setStrength(bokehParam.getRadius());
            FocusMode focusMode = bokehParam.getFocusMode();
            clBokehFilter.setFocusMode(focusMode);
            if (focusMode == FocusMode.CIRCLE) {
                clBokehFilter.setFocusParameter(bokehParam.getStartParams());
            } else if (focusMode == FocusMode.LINEAR) {
                clBokehFilter.setFocusShape(bokehParam.getEndParams());
            } else if (focusMode == FocusMode.ELLIPSE) {
                clBokehFilter.setFocusRegion(bokehParam.getEdgeParams());
            }

            clBokehFilter.setBokehMode(bokehParam.getBokehMode());
            clBokehFilter.setProcessMode(bokehParam.getProcessMode());

            addFilterToGroup(filterGroup, clBokehFilter, useNativeExec);
        }

        BrushSystemParam brushSystemParam = (BrushSystemParam) devSetting.getParam(GPUImageFilterParamType.BrushSystem);
        if (brushSystemParam != null) {
            Log.debug("GPUImageFilterBuilder", "create new filter (GPUImageBrushFilter)");
            // The brush filter instance belongs to the param and is added as is. Every group built
            // from this setting shares that one instance.
            addFilterToGroup(filterGroup, brushSystemParam.getFilter(), useNativeExec);
        }

        // Read straight from the params map rather than through getParam. The matrix and intensity
        // are passed to the constructor.
        ColorMatrixSetting colorMatrixSetting = (ColorMatrixSetting) devSetting.mGPUImageFilterParams.get(GPUImageFilterParamType.ColorMatrix);
        if (colorMatrixSetting != null) {
            addFilterToGroup(filterGroup, new GPUImageColorMatrixFilter(colorMatrixSetting.getMatrix(), colorMatrixSetting.getIntensity()), useNativeExec);
        }

        // Never leave the group empty: fall back to a plain base filter.
        List<CLBaseFilter> filters;
        // The emptiness check reads the list that addFilterToGroup wrote to.
        if (useNativeExec)
            filters = ((MultiPassFilterGroup) filterGroup).getMergedFilters();
        else
            filters = filterGroup.getFilters();
        if (filters == null || filters.isEmpty()) {
            addFilterToGroup(filterGroup, new CLBaseFilter(), useNativeExec);
        }
    }

    /**
     * Wraps a built filter for display with a pan/zoom matrix. A new GPUImagePanZoomFilter is made
     * only when the filter object differs from the last one passed in, and view size, mask bitmap
     * and validity are read only at that point. A later call with the same filter but a new size
     * keeps the old wrapper, while strength and matrix are updated on every call. A null filter
     * throws IllegalArgumentException.
     */
    public CLBaseFilter buildPanZoomFilter(CLBaseFilter filter, GLViewEngine.EffectParam effectParam, int viewW, int viewH, Matrix panZoomMatrix, Bitmap maskBitmap) {
        if (null == filter) {
            throw new IllegalArgumentException("baseFilter cannot be null");
        }
        if (lastBaseFilter != filter) {
            lastBaseFilter = filter;
            panZoomFilter = new GPUImagePanZoomFilter(viewW, viewH, maskBitmap, effectParam.isValid());
            CLBaseFilter baseFilter = filter;
            GPUImagePanZoomFilter.MaskMode useMask = GPUImagePanZoomFilter.MaskMode.NONE;
            // MultiPassFilterGroup is tested before FilterGroup because it is a subclass:
            // getCutoutFilter stores one in a FilterGroup field. Reversing the order would send
            // cutout groups down the plain FilterGroup path.
            if (baseFilter instanceof MultiPassFilterGroup) {
                MultiPassFilterGroup filterGroup = (MultiPassFilterGroup) baseFilter;
                filterGroup.prepareFilters();
                // Mask mode is used only for multi-pass groups with the Mask extra function; every
                // other path passes NONE.
                useMask = (effectParam.extraFunc == GLViewEngine.EffectParam.ExtraFunc.Mask) ? GPUImagePanZoomFilter.MaskMode.MASKIMAGE : GPUImagePanZoomFilter.MaskMode.NONE;
                // setFilters receives the list after prepareFilters and before flattenFilters. The
                // merged list is read after flattening.
                panZoomFilter.setFilters(filterGroup.getFilters(), isBlendAllowed(effectParam), useMask);
                filterGroup.flattenFilters();
                panZoomFilter.setMergedFilters(filterGroup.getMergedFilters());
                // If the setting has a cutout bundle, its image buffer (when present) and its tags
                // are forwarded to the wrapper.
                DevelopSettingsBundle bundle = (DevelopSettingsBundle) effectParam.developSetting.mGPUImageFilterParams.get(GPUImageFilterParamType.Cutout);
                if (bundle != null) {
                    if (bundle.imageBuffer != null) {
                        panZoomFilter.setImageBuffer(bundle.imageBuffer);
                    }
                    panZoomFilter.setTags(bundle.tags);
                }
            } else if (baseFilter instanceof PassThroughFilter) {
                PassThroughFilter filterGroup = (PassThroughFilter) baseFilter;
                boolean flattenFilters = false;
                // Pass-through chains, such as the beauty and advance chains, are handed over with
                // false as the second argument, whatever the extra function.
                panZoomFilter.setFilters(filterGroup.getFilters(), flattenFilters, useMask);
            } else if (baseFilter instanceof FilterGroup) {
                FilterGroup filterGroup = (FilterGroup) baseFilter;
                filterGroup.prepareFilters();
                panZoomFilter.setFilters(filterGroup.getFilters(), isBlendAllowed(effectParam), useMask);
            } else {
                // A lone filter is wrapped in a one-element list.
                panZoomFilter.setFilters(Arrays.asList(new CLBaseFilter[]{baseFilter}), false, useMask);
            }
        }

        // Strength reaches the wrapper in one of three ways. Beauty filters, pass-through chains
        // and both auto-tone modes get the raw strength, including auto-tone FilterGroups, because
        // this test comes first. Other FilterGroups get 1 − strength, so 0.8 gives 0.2. Anything
        // else has its strength reset.
        if (filter instanceof IBeautyFilter2 || effectParam.extraFunc == GLViewEngine.EffectParam.ExtraFunc.AutoToneCapture || effectParam.extraFunc == GLViewEngine.EffectParam.ExtraFunc.AutoToneEdit || filter instanceof PassThroughFilter) {
            final float filterStrength = (float) effectParam.strength;
            panZoomFilter.setStrength(filterStrength);
        } else if (filter instanceof FilterGroup) {
            float flippedIntensity = 1.0f - (float) effectParam.strength;
            panZoomFilter.setIntensity(flippedIntensity);
        } else {
            panZoomFilter.resetStrength();
        }
        panZoomFilter.setPanZoomMatrix(panZoomMatrix);

        return panZoomFilter;
    }

    /**
     * Returns null until buildPanZoomFilter has run once.
     */
    public GPUImagePanZoomFilter getPanZoomFilter() {
        return panZoomFilter;
    }

    /**
     * Mask always allows blending, and both auto-tone modes never do. Any other mode allows
     * blending unless the setting has a BrushSystem param.
     */
    private static boolean isBlendAllowed(GLViewEngine.EffectParam effectParam) {
        boolean isAllowed;
        switch (effectParam.extraFunc) {
            case Mask:
                isAllowed = true;
                break;
            case AutoToneCapture:
            case AutoToneEdit:
                isAllowed = false;
                break;
            default:
                isAllowed = !effectParam.developSetting.mGPUImageFilterParams.containsKey(GPUImageFilterParamType.BrushSystem);
                break;
        }
        return isAllowed;
    }

    /**
     * Builds a two-layer multi-pass group from the DevelopSettingsBundle stored under paramType.
     * The base setting's filters go to the normal list and the adjusted setting's filters go to
     * the merged list. Returns null when no bundle is stored; on success it also replaces
     * cachedFilterGroup and cachedSetting.
     */
    private CLBaseFilter getCutoutFilter(GLViewEngine.EffectParam param, DevelopSetting.GPUImageFilterParamType paramType) {
        DevelopSettingsBundle develop = (DevelopSettingsBundle) param.developSetting.mGPUImageFilterParams.get(paramType);
        if (develop != null) {
            MultiPassFilterGroup cachedFilterGroup = new MultiPassFilterGroup(true, true);
            // Copies the outer setting's image size hints onto both inner settings before
            // building, because the focus and bokeh filters fall back to those hints. This writes
            // to the bundle's settings in place.
            develop.baseSetting.mImageWidthHint = develop.adjustedSetting.mImageWidthHint = param.developSetting.mImageWidthHint;
            develop.baseSetting.mImageHeightHint = develop.adjustedSetting.mImageHeightHint = param.developSetting.mImageHeightHint;
            addSettingFilters(cachedFilterGroup, develop.baseSetting, false);
            addSettingFilters(cachedFilterGroup, develop.adjustedSetting, true);
            // Intensity follows the 1 − strength rule, so strength 0.9 gives 0.1.
            cachedFilterGroup.setIntensity((float) (1.0 - param.strength));
            cachedFilterGroup.setRotation(param.rotation, param.horizontalFlip, !param.verticalFlip);
            this.cachedFilterGroup = cachedFilterGroup;
            this.cachedSetting = param.developSetting;
            return this.cachedFilterGroup;
        }
        return null;
    }

    /**
     * Returns a pass-through chain that holds either an AdvanceEffectChain built from the
     * AdvanceFilter param or, at strength 0, a plain CLBaseFilter. The chain is cached and reused.
     * Strength is not applied here; buildPanZoomFilter passes the raw strength on.
     */
    private CLBaseFilter getAdvanceFilter(GLViewEngine.EffectParam param) {
        DevelopSetting devSetting = param.developSetting;
        // Rebuilds when no chain exists, when the setting object changed, or when the content no
        // longer fits the strength. The two misfits are strength 0 with an effect chain cached
        // (true == true) and a nonzero strength with the plain filter cached (false == false). For
        // example, with the plain filter cached, strength 0.4 and the same setting: 0.4 == 0.0 is
        // false, the first filter is not an AdvanceEffectChain so that is also false, the two are
        // equal, and the chain is rebuilt.
        boolean newFilter = advanceFilterGroup == null
                || cachedSetting != devSetting
                || (param.strength == 0.0) == ((advanceFilterGroup.getFilters().get(0)) instanceof AdvanceEffectChain);
        if (newFilter) {
            advanceFilterGroup = new PassThroughFilter();
            if (param.strength != 0.0) {

                AdvanceEffectSetting setting = (AdvanceEffectSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.AdvanceFilter);
                boolean hasOutOfFaceBlur = (setting.outOfFaceBlur != null);
                // Out-of-face blur becomes a percentage: 0.35 gives 35, and 0.004 rounds to 0.
                // Without the value, the flag is false and 100 is passed.
                int outOfFaceBlur = (setting.outOfFaceBlur != null) ? Math.round(setting.outOfFaceBlur.floatValue() * 100f) : 100;
                // The three layer lists are computed from the param's aux coordinates. They are
                // passed to the constructor in the order preBlends, postBlends (from getBlends),
                // then images (from getPostBlends).
                AdvanceEffectChain.BlendLayerInfo[] preBlends = setting.getPreBlends(param.auxX, param.auxY);
                AdvanceEffectChain.BlendLayerInfo[] postBlends = setting.getBlends(param.auxX, param.auxY);
                AdvanceEffectChain.BlendLayerInfo[] images = setting.getPostBlends(param.auxX, param.auxY);
                AdvanceEffectChain.MaskInfo frameData = setting.getFrameData();
                AdvanceEffectChain filter = new AdvanceEffectChain(setting.effectType, setting.smoothType, setting.getColorTablePath(),
                        preBlends, hasOutOfFaceBlur, outOfFaceBlur, postBlends, images, frameData);

                // An optional edit param supplies face regions, rotation and the enabled flag.
                AdvanceEffectSetting.FaceRectSetting editParam = (AdvanceEffectSetting.FaceRectSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.AdvanceFilterEditParam);
                if (editParam != null) {
                    filter.setRegions(editParam.regions);
                    filter.setRotation(editParam.rotation);
                    filter.setEnabledFlag(editParam.enabled);
                }
                advanceFilterGroup.addFilter(filter);
            } else {
                advanceFilterGroup.addFilter(new CLBaseFilter());
            }
            // Writes the shared cachedSetting. Unless buildEffectFilter and getBeautyFilter
            // receive this same setting, they now treat their caches as stale.
            cachedSetting = devSetting;
        }
        return advanceFilterGroup;
    }

    /**
     * Returns a pass-through chain of one main beauty filter, followed by a camera exposure filter
     * and a live blur filter when their params exist. Strength is scaled to 0–100 and clamped:
     * 0.45 gives 45, 1.3 gives 100, and −0.2 gives 0. When the setting object is the same as last
     * time, the existing chain is updated in place. It is rebuilt only when exposure or blur no
     * longer match the setting.
     */
    private CLBaseFilter getBeautyFilter(GLViewEngine.EffectParam param) {
        Log.verbose("GPUImageFilterBuilder", "getBeautyFilter");
        DevelopSetting devSetting = param.developSetting;

        float intensity = Math.max(0, (float) (param.strength * 100));
        intensity = Math.min(intensity, 100);

        // Reuse requires both an existing chain and the same setting identity in cachedSetting,
        // which other builders also overwrite.
        if (beautyFilter != null && cachedSetting == devSetting) {
            Log.warn("GPUImageFilterBuilder", "reuse old filter");
            boolean hasExposure = false;
            boolean needRebuildExposureFilter = false;
            boolean hasBlur = false;
            boolean needRebuildBlurFilter = false;
            // Each filter is updated according to its kind. Smoothing filters and portrait filters
            // take the new intensity, and portrait filters also get a level fixed at 70.
            for (CLBaseFilter filter : beautyFilter.getFilters()) {
                if (filter instanceof CLSmoothFilter) {
                    CLSmoothFilter smoothFilter = (CLSmoothFilter) filter;
                    smoothFilter.setIntensity(intensity);
                } else if (filter instanceof ExposureFilter) {
                    hasExposure = true;
                    FloatSetting cameraExposureParam = (FloatSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CameraExposure);
                    if (cameraExposureParam != null) {
                        // A changed camera exposure resets the filter to 0; otherwise the stored
                        // value is used.
                        float e = cameraExposureParam.changed ? 0f : cameraExposureParam.getValue();
                        // reset beautyExposure when exposure changed.
                        ((ExposureFilter) filter).setExposure(e);
                    } else {
                        needRebuildExposureFilter = true;
                    }
                } else if (filter instanceof CLLiveBlurFilter) {
                    hasBlur = true;
                    CLLiveBlurFilter.LiveBlurFilterType type = ((CLLiveBlurFilter) filter).getFilterType();
                    BlurConfig config = (BlurConfig) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.LiveBlur);
                    // The blur filter is reused only while the configured blur type is unchanged.
                    // A different type or a missing config marks the chain for rebuild. With
                    // useOverlay, the blur size is forced to 0.
                    if (config != null && type == config.blurType) {
                        ((CLLiveBlurFilter) filter).setBlurSize(config.useOverlay ? 0 : config.blurSize);
                        ((CLLiveBlurFilter) filter).setBlurRegions((config.blurType == CLLiveBlurFilter.LiveBlurFilterType.LIVE_PREVIEW ?
                                config.faceRects : config.regionRects));
                        ((CLLiveBlurFilter) filter).setBlurMode(config.mode, config.useFaces);
                    } else {
                        needRebuildBlurFilter = true;
                    }
                } else if (IBeautyFilter2.class.isAssignableFrom(filter.getClass())) {
                    IBeautyFilter2 aphroditeFilter = (IBeautyFilter2) filter;
                    aphroditeFilter.setStrength(intensity);
                    aphroditeFilter.setLevel(70.0f);

                } else {
                    // Any other filter, such as the defaultFilter placed when no beauty param was
                    // found, is logged and left as it is.
                    Log.warn("GPUImageFilterBuilder", "" + filter.getClass().getSimpleName());
                }
            }

            // Falls through to a rebuild when an exposure or blur filter no longer matches, or
            // when the setting asks for exposure or blur that the chain lacks. Only in the
            // remaining case is the chain returned.
            if (needRebuildExposureFilter || needRebuildBlurFilter) {
                // Go To rebuild filter chain.
            } else if (!hasExposure && (cachedSetting.getParam(DevelopSetting.GPUImageFilterParamType.CameraExposure) != null)) {
                // Go To rebuild filter chain.
            } else if (!hasBlur && (cachedSetting.getParam(DevelopSetting.GPUImageFilterParamType.LiveBlur) != null)) {
                // Go To rebuild filter chain.
            } else {
                // The cached chain already holds every needed filter; reuse it.
                return beautyFilter;
            }
        }

        // building new beautyFilter
        CLBaseFilter filter = null;
        // The main filter is chosen in this order: an explicit CLAphroditeColorFilter param, then
        // the first portrait color param found in effectModeMap, then CLSmooth. If none of them is
        // present, defaultFilter is used.
        BeautyParam aphroditeParam = (BeautyParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CLAphroditeColorFilter);
        if (aphroditeParam == null) {
            for (GPUImageFilterParamType paramType : GPUImageFilterBuilder.effectModeMap.keySet()) {
                BeautyParam temp = (BeautyParam) devSetting.getParam(paramType);
                if (temp != null) {
                    aphroditeParam = temp;
                    Log.debug("GPUImageFilterBuilder", "create new filter (CLAphroditeColorFilter) for " + paramType.toString());
                    break;
                }
            }
        } else {
            Log.debug("GPUImageFilterBuilder", "create new filter (CLAphroditeColorFilter) for CLAphroditeColorFilter");
        }
        if (aphroditeParam != null) {
            CLAphroditeColorFilter aphroditeFilter;
            IBeautyFilter2.FilterType filterType = aphroditeParam.getFilterType();
            AssetManager assetManager = Globals.getInstance().getApplicationContext().getAssets();
            // The effect mode comes from the param itself, not from the effectModeMap value of the
            // key that matched.
            IBeautyFilter2.EffectMode effectMode = aphroditeParam.getEffectMode();
            aphroditeFilter = new CLAphroditeColorFilter(filterType, assetManager, effectMode);

            filter = aphroditeFilter;
        }
        if (filter == null) {
            BeautyParam smoothParam = (BeautyParam) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CLSmooth);
            if (smoothParam != null) {
                Log.debug("GPUImageFilterBuilder", "create new filter (CLSmoothFilter)");
                CLSmoothFilter smoothFilter;
                IBeautyFilter2.FilterType filterType = smoothParam.getFilterType();
                smoothFilter = new CLSmoothFilter(filterType);

                filter = smoothFilter;
            }
        }
        PassThroughFilter passFilter = new PassThroughFilter();
        if (filter == null) {
            Log.warn("GPUImageFilterBuilder", "Can't get beautyFilter, but add default filter(GPUImageFilter).");
            passFilter.addFilter(defaultFilter);
        } else {
            // Smoothing gets the intensity alone; portrait filters get the intensity and the fixed
            // level 70.
            if (filter instanceof CLSmoothFilter) {
                CLSmoothFilter smoothFilter = (CLSmoothFilter) filter;
                smoothFilter.setIntensity(intensity);
            } else {
                IBeautyFilter2 aphroditeFilter = (IBeautyFilter2) filter;
                aphroditeFilter.setStrength(intensity);
                aphroditeFilter.setLevel(70.0f);

            }
            passFilter.addFilter(filter);
        }

        FloatSetting cameraExposureParam = (FloatSetting) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.CameraExposure);
        if (cameraExposureParam != null) {
            // Same reset rule as on reuse: a changed exposure starts at 0.
            float e = cameraExposureParam.changed ? 0f : cameraExposureParam.getValue();

            ExposureFilter exposureFilter = new ExposureFilter(e);
            passFilter.addFilter(exposureFilter);
        }

        BlurConfig config = (BlurConfig) devSetting.getParam(DevelopSetting.GPUImageFilterParamType.LiveBlur);
        if (config != null) {
            CLLiveBlurFilter clLiveBlurFilter = new CLLiveBlurFilter(config.blurType);
            clLiveBlurFilter.setBlurRegions((config.blurType == CLLiveBlurFilter.LiveBlurFilterType.LIVE_PREVIEW ?
                    config.faceRects : config.regionRects));
            // The blur filter is added disabled. Nothing in this class enables it, and the reuse
            // path updates its size, regions and mode but not its enabled state.
            clLiveBlurFilter.setBlurSize(config.useOverlay ? 0 : config.blurSize);
            clLiveBlurFilter.setBlurMode(config.mode, config.useFaces);
            clLiveBlurFilter.setEnabled(false);
            passFilter.addFilter(clLiveBlurFilter);
        }

        // Caches the chain and the setting, so the next call with this setting takes the update
        // path.
        beautyFilter = passFilter;

        // cache devSetting
        cachedSetting = devSetting;

        return beautyFilter;
    }

    /**
     * Creates a live makeup filter from fixed sizes and load values, the default eyelash points
     * from EyeModel, a GPU precision result and a thread count chosen by SDK level. Each call runs
     * the GPU check, which renders offscreen.
     */
    public static CLMakeupLiveFilter getMakeupLiveFilter() {
        int target_w = 900;
        int target_h = 600;
        int cpuCount = 3;
        int cpu_max_load = 2;
        // The engine takes the eyelash points as x0, y0, x1, y1, ...
        final android.graphics.PointF[] eyeLashPoints = EyeModel.defaultPoints;
        double[] initEyesLashPoints = new double[eyeLashPoints.length * 2];
        // With n points the array holds 2n values; for example, point 3 lands at indexes 6 and 7.
        for (int i = 0; i < eyeLashPoints.length; i++) {
            initEyesLashPoints[2 * i] = eyeLashPoints[i].x;
            initEyesLashPoints[2 * i + 1] = eyeLashPoints[i].y;
        }

        // camera preview and GL view sizes
        int cameraPreviewWidth = 200;
        int CameraPreviewHeight = 200;
        int glViewWidth = 300;
        int glViewHeight = 300;

        return new CLMakeupLiveFilter(isGpuQualityOk(),
                cpuCount,
                target_w,
                target_h,
                cpu_max_load,
                initEyesLashPoints,
                cameraPreviewWidth,
                CameraPreviewHeight,
                glViewWidth,
                glViewHeight,
                CLMakeupLiveFilter.FilterCapacityMode.YOUCAM_FUN_MODE,
                getMakeupThreadCount());
    }

    /**
     * Uses two threads below SDK level 21 and four from level 21 on.
     */
    private static int getMakeupThreadCount() {
        final int threadCount;
        if (Build.VERSION.SDK_INT < 21)
            threadCount = 2;
        else
            threadCount = 4;
        return threadCount;
    }

    /**
     * Renders a mapping bitmap through CLCheckGPUQualityFilter into a new offscreen target sized
     * to that bitmap, with no shared EGL context. It reads the result back and validates it. The
     * filter, the result texture and the target are released before validation, which needs only
     * the read-back bitmap.
     */
    private static boolean isGpuQualityOk() {
        final Bitmap src = CLCheckGPUQualityFilter.createMappingBitmap(CLCheckGPUQualityFilter.CheckQualityType.BYTE_TO_FLOAT_MAPPING);
        final CLCheckGPUQualityFilter filter = new CLCheckGPUQualityFilter(CLCheckGPUQualityFilter.CheckQualityType.BYTE_TO_FLOAT_MAPPING);
        final GPUImageRenderer renderer = new GPUImageRenderer(filter);
        renderer.setRotationAndFlip(Rotation.NORMAL, false, false);
        final OffscreenRenderTarget off = new OffscreenRenderTarget(src.getWidth(), src.getHeight(), EGL10.EGL_NO_CONTEXT);
        off.setRenderer(renderer);
        renderer.setBitmap(src, false);
        // The result is read back before any GPU resource is released.
        final Bitmap mapped = off.readBitmap();
        filter.destroy();
        renderer.deleteResultTexture();
        off.release();
        return CLCheckGPUQualityFilter.isMappingBitmapValid(mapped);
    }
}
