/*
 * Keeps beauty settings per face: which modes are enabled, their names, colors and extras, plus an
 * index, intensity, strength and look. Instances come only from a lazily filled cache keyed by
 * face number. The static helpers walk indices 0 to 2 through getInstance, so any call to them
 * creates missing states on first use. Static flags and three counters sit beside the per-face
 * data and are shared by every instance.
 */
package com.renvivel.ycf.funcam;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.renvivel.ycf.funcamdatabase.BeautyMode;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.venus.MutableInteger;
import com.pf.common.objects.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FaceState {

    /**
     * These counters are process-wide and reached only through the static getters below. This
     * class never changes their values.
     */
    private static final MutableInteger primaryCounter = new MutableInteger();
    private static final MutableInteger secondaryCounter = new MutableInteger();
    private static final MutableInteger tertiaryCounter = new MutableInteger();

    /**
     * Both values are static, so there is one value across all faces. resetAll clears enabled but
     * leaves activeIndex as it is.
     */
    private static boolean enabled;
    private static int activeIndex;

    /**
     * The enum-backed set and maps hold at most one entry per mode. A null mode is rejected by the
     * underlying EnumMap with NullPointerException.
     */
    private final Set<BeautyMode> enabledModes = Collections.newSetFromMap(new EnumMap<>(BeautyMode.class));
    private final Map<BeautyMode,String> names = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode,String> secondaryNames = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode,List<UIDataType.ColorValue>> colorValues = new EnumMap<>(BeautyMode.class);

    private final Map<BeautyMode,Object> extras = new EnumMap<>(BeautyMode.class);

    private final Map<String,UIDataType.CategoryKind> categories = new ConcurrentHashMap<>();
    private final Map<String,List<UIDataType.Mask>> masks = new ConcurrentHashMap<>();

    private int index;
    private int intensity;
    /**
     * Strength and look start from the default look, and clear restores them the same way.
     */
    private float strength = UIDataType.LookDefinition.DefaultLook.getStrength();
    private UIDataType.LookDefinition look = UIDataType.LookDefinition.DefaultLook;

    // One state per index 0..2, created on first access.
    private static final LoadingCache<Integer,FaceState> instances = CacheBuilder.newBuilder()
            .build(new CacheLoader<Integer, FaceState>() {
                @Override
                public FaceState load(Integer ix) {
                    return create(ix);
                }

                public FaceState create(Integer ix) {
                    // A position index accepts 0 through 3 and throws IndexOutOfBoundsException
                    // otherwise. getUnchecked surfaces that as an unchecked exception.
                    Preconditions.checkPositionIndex(ix, 3);
                    return new FaceState();
                }
            });

    private FaceState() {}

    public void reset() { clear(); }

    /**
     * Empties every per-mode collection and both string-keyed maps. It then returns index,
     * intensity, strength and look to their starting values. reset only delegates here.
     */
    public void clear() {
        enabledModes.clear();
        names.clear();
        secondaryNames.clear();
        colorValues.clear();
        categories.clear();
        masks.clear();
        extras.clear();
        setIndex(0);
        setIntensity(0);
        strength = UIDataType.LookDefinition.DefaultLook.getStrength();
        look = UIDataType.LookDefinition.DefaultLook;
    }

    public void enableMode(BeautyMode mode) { enabledModes.add(mode); }

    public void disableMode(BeautyMode mode) { enabledModes.remove(mode); }

    public boolean isEnabled(BeautyMode mode) { return enabledModes.contains(mode); }

    public void setName(BeautyMode mode, String name) { names.put(mode, name); }

    public String getName(BeautyMode mode) { return names.get(mode); }

    public void setSecondaryName(BeautyMode mode, String name) {
        secondaryNames.put(mode, name);
    }

    public String getSecondaryName(BeautyMode mode) { return secondaryNames.get(mode); }

    public void setColorValue(BeautyMode mode, UIDataType.ColorValue colorValue) {
        // A null color stores a null list instead of removing the entry, so getColorValue then
        // returns null.
        setColorValues(mode, colorValue != null ? ImmutableList.of(colorValue) : null);
    }

    public UIDataType.ColorValue getColorValue(BeautyMode mode) {
        List<UIDataType.ColorValue> list = getColorValues(mode);
        // Only the first color is returned. An absent, null or empty list gives null.
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    public void setColorValues(BeautyMode mode,
            List<UIDataType.ColorValue> colorValues) {
        this.colorValues.put(mode, colorValues);
    }

    public List<UIDataType.ColorValue> getColorValues(BeautyMode mode) {
        return colorValues.get(mode);
    }

    public void setExtra(BeautyMode mode, Object extra) { extras.put(mode, extra); }

    public Object getExtra(BeautyMode mode) { return extras.get(mode); }

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    public int getIntensity() { return intensity; }

    public void setIntensity(int intensity) { this.intensity = intensity; }

    public void setStrength(float strength) { this.strength = strength; }

    public float getStrength() { return strength; }

    public void setLook(UIDataType.LookDefinition look) { this.look = ObjectUtils.requireNonNull(look); }

    public UIDataType.LookDefinition getLook() { return look; }

    public static void setEnabled(boolean enabled) {
        FaceState.enabled = enabled;
    }

    public static int getLevel() { return activeIndex; }

    public static void setLevel(int level) { activeIndex = level; }

    /**
     * EYE_BROW returns the numeric value of the original eyebrow mode. Every mode not listed here
     * gets 50.
     */
    public static float defaultStrength(BeautyMode mode) {
        float result;
        switch (mode) {
            case BLUSH:
                result = 25.0f;
                break;
            case EYE_LASHES:
                result = 75.0f;
                break;
            case EYE_CONTACT:
                result = 40.0f;
                break;
            case EYE_BROW:
                result = UIDataType.EyebrowMode.ORIGINAL.getValue();
                break;
            default:
                result = 50.0f;
                break;
        }
        return result;
    }

    public static MutableInteger getPrimaryCounter() { return primaryCounter; }

    public static MutableInteger getSecondaryCounter() { return secondaryCounter; }

    public static MutableInteger getTertiaryCounter() { return tertiaryCounter; }

    public static void disableModeForAll(BeautyMode mode) {
        for (int ix = 0; ix < 3; ++ix) {
            // Only the enabled set is touched. Names, colors and extras stored for the mode
            // remain.
            getInstance(ix).enabledModes.remove(mode);
        }
    }

    public static void resetLooks() {
        for (int ix = 0; ix < 3; ++ix) {
            getInstance(ix)
                    .setLook(UIDataType.LookDefinition.DefaultLook);
        }
    }

    // Returns an empty list when every state still has the default look.
    public static List<UIDataType.LookDefinition> getLooks() {
        List<UIDataType.LookDefinition> list = new ArrayList<>();
        // The comparison is by identity, so a look that equals DefaultLook but is a different
        // object still counts as changed. In that case the list holds the three looks in index
        // order.
        boolean defaultLook = true;

        for (int ix = 0; ix < 3; ++ix) {
            UIDataType.LookDefinition look = getInstance(ix).getLook();
            list.add(look);
            if (defaultLook && look != UIDataType.LookDefinition.DefaultLook) {
                defaultLook = false;
            }
        }
        return defaultLook ? Collections.<UIDataType.LookDefinition>emptyList() : list;
    }

    /**
     * Resets faces 0 to 2 and then clears the static enabled flag. activeIndex and the counters
     * keep their values.
     */
    public static void resetAll() {
        for (int ix = 0; ix < 3; ++ix) {
            getInstance(ix).reset();
        }
        FaceState.setEnabled(false);
    }

    /**
     * The state for this index is created on its first request.
     */
    static FaceState getInstance(int ix) { return instances.getUnchecked(ix); }

    boolean hasAnyAccessoryMode() {
        // Returns true at the first enabled mode from ApplyEffectCtrl.accessoryModes, and false if
        // none is enabled on this face.
        for (BeautyMode mode : ApplyEffectCtrl.accessoryModes) {
            if (isEnabled(mode)) {
                return true;
            }
        }
        return false;
    }
}
