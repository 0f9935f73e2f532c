/*
 * Keeps makeup state for a fixed table of three faces, plus static state: the looks last
 * committed, the filter switch and engine-reported values. Each face records which modes are
 * enabled, along with each mode's pattern, palette, colors and payload. finish gathers the faces'
 * looks into an unmodifiable list with an intensity, and getLooks hands them back only while that
 * intensity is positive. The synchronized static methods lock on the class and the face methods
 * lock on each instance. reset replaces the face instances, so callers must fetch faces again
 * through forFace after it.
 */
package com.renvivel.ycf.funcam;

import com.renvivel.ycf.funcamdatabase.BeautyMode;
import com.renvivel.ycf.funcamdatabase.UIDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the live makeup shows on each face: the enabled effects with their pattern, palette and
 * colors, and the look they came from. ApplyEffectCtrl writes it while an effect is applied;
 * LiveMakeupCtrl reads it for every frame and applies the last looks again when the engine restarts.
 */
public final class BeautyParams {

    /** A value the engine reports back (tracking values, buffer size). */
    public static final class Value {
        /**
         * Public and mutable so callers can write into it directly; the three static Value objects
         * themselves are final and never replaced.
         */
        public int value;
    }

    private static final int MAX_FACES = 3;
    private static final float DEFAULT_INTENSITY = 60f;
    private static final Set<BeautyMode> OBJECT_3D = EnumSet.of(BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND,
            BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT);

    private static final BeautyParams[] FACES = new BeautyParams[MAX_FACES];
    private static final Value trackingA = new Value();
    private static final Value trackingB = new Value();
    private static final Value bufferSize = new Value();
    /**
     * Volatile because its getter and setter are not synchronized.
     */
    private static volatile boolean filterEnabled = true;
    private static List<UIDataType.Look> looks = Collections.emptyList();
    private static int lookIndex;

    static {
        // Fills the face table before any use, so forFace never returns null.
        reset();
    }

    private final Set<BeautyMode> enabled = EnumSet.noneOf(BeautyMode.class);
    private final Map<BeautyMode, String> patternIds = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, String> paletteIds = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, List<UIDataType.MakeupColor>> colors = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, Object> payloads = new EnumMap<>(BeautyMode.class);
    private UIDataType.Look look;
    private float lookVersion;
    private int hiddenIntensity;
    private int sizeIntensity;

    private BeautyParams() {
    }

    /** Face i's parameters; faces beyond the last share its entry. */
    public static synchronized BeautyParams forFace(int faceIndex) {
        // The index is clamped: -1 gives face 0 and 5 gives face 2.
        return FACES[Math.max(0, Math.min(faceIndex, MAX_FACES - 1))];
    }

    /** Clears every face. */
    public static synchronized void reset() {
        for (int i = 0; i < MAX_FACES; ++i) {
            FACES[i] = new BeautyParams();
        }
        looks = Collections.emptyList();
        lookIndex = 0;
    }

    public static synchronized void disable(BeautyMode mode) {
        // Removes the mode from every face's enabled set; its ids, colors and payload stay.
        for (BeautyParams params : FACES) {
            params.markFailed(mode);
        }
    }

    /** Commits the looks now set on the faces, with the index (intensity) they were applied at. */
    public static synchronized void finish(int index) {
        List<UIDataType.Look> list = new ArrayList<>();
        // Faces with no look are skipped, so the list may hold fewer than three looks, in
        // face-index order.
        for (BeautyParams params : FACES) {
            if (params.look != null) {
                list.add(params.look);
            }
        }
        looks = Collections.unmodifiableList(list);
        lookIndex = index;
    }

    /** The looks to apply again; empty while no look was applied. */
    public static synchronized List<UIDataType.Look> getLooks() {
        // An index of 0 or less hides the committed looks without clearing them.
        return lookIndex > 0 ? looks : Collections.<UIDataType.Look>emptyList();
    }

    public static synchronized int getLookIntensity() {
        return lookIndex;
    }

    public static float getDefaultIntensity(BeautyMode mode) {
        // Gives the same 60 for every mode.
        return DEFAULT_INTENSITY;
    }

    public static void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
    }

    public static boolean isFilterEnabled() {
        return filterEnabled;
    }

    public static Value getTrackingA() {
        return trackingA;
    }

    public static Value getTrackingB() {
        return trackingB;
    }

    public static Value getBufferSize() {
        return bufferSize;
    }

    /** Face detection, tracking and alignment modes handed to the engine for the preview. */
    public static int getDetectionMode() {
        return 0;
    }

    public static int getTrackingMode() {
        return 0;
    }

    public static int getAlignmentMode() {
        return 0;
    }

    // --- one face ---

    public synchronized boolean isEnabled(BeautyMode mode) {
        return enabled.contains(mode);
    }

    public synchronized boolean needsFaceTracking() {
        // Any enabled mode needs tracking; with no mode enabled the face is not tracked.
        return !enabled.isEmpty();
    }

    public synchronized boolean hasObject3d() {
        // True when any of the five wearable modes in OBJECT_3D is enabled.
        for (BeautyMode mode : OBJECT_3D) {
            if (enabled.contains(mode)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void markReady(BeautyMode mode) {
        enabled.add(mode);
    }

    public synchronized void markFailed(BeautyMode mode) {
        enabled.remove(mode);
    }

    public synchronized void setPatternId(BeautyMode mode, String patternId) {
        patternIds.put(mode, patternId);
    }

    public synchronized String getPatternId(BeautyMode mode) {
        return patternIds.get(mode);
    }

    public synchronized void setPaletteId(BeautyMode mode, String paletteId) {
        paletteIds.put(mode, paletteId);
    }

    public synchronized String getPaletteId(BeautyMode mode) {
        return paletteIds.get(mode);
    }

    public synchronized void setColor(BeautyMode mode, UIDataType.MakeupColor color) {
        // Stored as an immutable one-element list, so getColors may return a list that rejects
        // changes.
        colors.put(mode, Collections.singletonList(color));
    }

    public synchronized void setColors(BeautyMode mode, Collection<UIDataType.MakeupColor> list) {
        // Copied, so later changes to the caller's collection do not reach this face.
        colors.put(mode, new ArrayList<>(list));
    }

    public synchronized List<UIDataType.MakeupColor> getColors(BeautyMode mode) {
        List<UIDataType.MakeupColor> list = colors.get(mode);
        // Gives an empty list rather than null for a mode without colors.
        return list != null ? list : Collections.<UIDataType.MakeupColor>emptyList();
    }

    public synchronized void setLipStick(BeautyMode mode, UIDataType.LipStickPalette palette) {
        // Shares the payload map with getPayload, so a caller must cast the Object back to
        // LipStickPalette.
        payloads.put(mode, palette);
    }

    public synchronized Object getPayload(BeautyMode mode) {
        return payloads.get(mode);
    }

    public synchronized void setLook(UIDataType.Look look) {
        // Read by finish; setting null leaves this face out of the next committed looks.
        this.look = look;
    }

    public synchronized void setLookVersion(float lookVersion) {
        this.lookVersion = lookVersion;
    }

    public synchronized float getLookVersion() {
        return lookVersion;
    }

    public synchronized void setHiddenIntensity(int hiddenIntensity) {
        this.hiddenIntensity = hiddenIntensity;
    }

    public synchronized int getHiddenIntensity() {
        return hiddenIntensity;
    }

    public synchronized void setSizeIntensityOf(int sizeIntensity) {
        this.sizeIntensity = sizeIntensity;
    }

    public synchronized int getSizeIntensity() {
        return sizeIntensity;
    }
}
