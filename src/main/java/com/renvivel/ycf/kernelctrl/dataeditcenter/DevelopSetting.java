package com.renvivel.ycf.kernelctrl.dataeditcenter;

import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * How an image is developed: the engine commands by pass ("global", "local") and the GPU filter
 * parameters by filter type, which GPUImageFilterBuilder turns into a filter chain. A setting
 * with neither is the default one and leaves the image as it is.
 */
public class DevelopSetting extends HashMap<String, CmdSetting> {
    public static final float DEFAULT_VERSION = 1.0f;

    public enum EffectMode {
        ALL, FOREGROUND, BACKGROUND
    }

    public enum GPUImageFilterParamType {
        AdvanceFilter, AdvanceFilterEditParam, AutoTone, Blur, Bokeh, Brightness, BrushSystem, CLAestheticColor,
        CLAphroditeColorFilter, CLBlackWhiteColor, CLCandyColor, CLContrast, CLCoolColor, CLElegantColor, CLForestColor,
        CLFreshColor, CLGentleColor, CLHighlightShadow, CLLightColor, CLRedColor, CLRetroColor, CLSmooth, CLSoftlightColor,
        CLTone, CLVignette, CLVintageColor, CLWarmColor, CameraExposure, Clarity, ColorMatrix, Contrast, Cutout, CutoutMask,
        Exposure, HSL, HSVEx, Hdr, HighlightShadow, LensFlare, LiveBlur, Monochrome, Overlays, PreDrawImage, RGB, Saturation,
        Sepia, SplitTone, ToneCurveRGB, Vibrance, Vignette, WhiteBalance, WhiteBalanceMatrix
    }

    /** Told once the renderer has drawn this setting. */
    public interface DevelopListener {
        void onDevelopFinished(DevelopSetting setting);
    }

    private static final DevelopSetting DEFAULT = createDefault();

    public final Map<GPUImageFilterParamType, CopyableParam> mGPUImageFilterParams = new EnumMap<GPUImageFilterParamType, CopyableParam>(GPUImageFilterParamType.class);
    public EffectMode mEffectMode = EffectMode.ALL;
    public int mImageWidthHint;
    public int mImageHeightHint;
    public boolean isAdvanceFilter;
    private float version = DEFAULT_VERSION;
    private boolean beautyFilter;
    private float level;
    private transient DevelopListener developListener;

    public static DevelopSetting createDefault() {
        DevelopSetting setting = new DevelopSetting();
        setting.put("global", new CmdSetting());
        setting.put("local", new CmdSetting());
        return setting;
    }

    public static DevelopSetting getDefault() {
        return DEFAULT.copy();
    }

    public static DevelopSetting getInstance() {
        return DEFAULT;
    }

    /** The name develop settings are stored under, per version of their format. */
    public String getKey() {
        return "DevelopSetting_" + version;
    }

    /** Copies the passes and the filter parameters, so that the copy can be changed alone. */
    public DevelopSetting copy() {
        DevelopSetting copy = new DevelopSetting();
        for (Map.Entry<String, CmdSetting> entry : entrySet()) {
            copy.put(entry.getKey(), new CmdSetting(entry.getValue()));
        }
        for (Map.Entry<GPUImageFilterParamType, CopyableParam> entry : mGPUImageFilterParams.entrySet()) {
            copy.mGPUImageFilterParams.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().copy());
        }
        copy.mEffectMode = mEffectMode;
        copy.mImageWidthHint = mImageWidthHint;
        copy.mImageHeightHint = mImageHeightHint;
        copy.isAdvanceFilter = isAdvanceFilter;
        copy.version = version;
        copy.beautyFilter = beautyFilter;
        copy.level = level;
        return copy;
    }

    public CopyableParam getParam(GPUImageFilterParamType type) {
        return mGPUImageFilterParams.get(type);
    }

    /** The setting as the renderer takes it: the engine passes and filter parameters, the same object. */
    public DevelopSetting getEngineSetting() {
        return this;
    }

    public CopyableParam getGPUImageFilterParam(GPUImageFilterParamType type) {
        return getParam(type);
    }

    /** True when no pass holds a command and no filter parameter is set. */
    public boolean isDefault() {
        for (CmdSetting cmd : values()) {
            if (cmd != null && !cmd.isEmpty()) {
                return false;
            }
        }
        return mGPUImageFilterParams.isEmpty();
    }

    public boolean isValid() {
        return containsKey("global") || !mGPUImageFilterParams.isEmpty();
    }

    /** Ultra-high quality renders from the full-size source when a filter works on fine detail. */
    public boolean needsHigherSource() {
        return mGPUImageFilterParams.containsKey(GPUImageFilterParamType.Clarity)
                || mGPUImageFilterParams.containsKey(GPUImageFilterParamType.Hdr)
                || mGPUImageFilterParams.containsKey(GPUImageFilterParamType.Bokeh);
    }

    public float getVersion() {
        return version;
    }

    public void setVersion(float version) {
        this.version = version;
    }

    public boolean isBeautyFilter() {
        return beautyFilter;
    }

    public void setBeautyFilter(boolean beautyFilter) {
        this.beautyFilter = beautyFilter;
    }

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public void setValue(float value) {
        setLevel(value);
    }

    public void setDevelopListener(DevelopListener listener) {
        this.developListener = listener;
    }

    public void onRendered() {
        DevelopListener listener = developListener;
        if (listener != null) {
            listener.onDevelopFinished(this);
        }
    }

    public String toDebugString() {
        return "DevelopSetting{version=" + version + ", mode=" + mEffectMode + ", passes=" + keySet() + ", filters=" + mGPUImageFilterParams.keySet() + "}";
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
