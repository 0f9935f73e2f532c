/*
 * Lists the features of this mode, and ties each feature to one MakeupMode category and to a fixed
 * set of private Flag values. All state is set by the constructors when the enum loads and is held
 * in final fields.
 */
package com.renvivel.ycf.funcamdatabase;

import javax.annotation.concurrent.Immutable;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Describes various features in the funcam mode.
 */
@Immutable
public enum BeautyMode {
    BLUSH(MakeupMode.FACE, Flag.SAVE_TO_LOOK),
    SKIN_TONER(MakeupMode.FACE, Flag.SAVE_TO_LOOK),
    SHINE_REMOVAL(MakeupMode.FACE, Flag.INTENSITY_ONLY),
    SKIN_SMOOTHER(MakeupMode.FACE, Flag.INTENSITY_ONLY),
    BLEMISH_REMOVAL(MakeupMode.FACE, Flag.TOGGLE),
    CONTOUR_NOSE(MakeupMode.FACE, Flag.INTENSITY_ONLY),
    CONTOUR_FACE(MakeupMode.FACE, Flag.INTENSITY_ONLY),
    FACE_CONTOUR(MakeupMode.FACE, Flag.SAVE_TO_LOOK),
    FACE_RESHAPER(MakeupMode.FACE, Flag.INTENSITY_ONLY),
    FACE_ART(MakeupMode.FACE, Flag.SAVE_TO_LOOK),
    MUSTACHE(MakeupMode.FACE, Flag.SAVE_TO_LOOK),
    EYE_LINES(MakeupMode.EYE, Flag.SAVE_TO_LOOK),
    EYE_LASHES(MakeupMode.EYE, Flag.SAVE_TO_LOOK),
    EYE_SHADOW(MakeupMode.EYE, Flag.SAVE_TO_LOOK),
    EYE_ENLARGER(MakeupMode.EYE, Flag.INTENSITY_ONLY),
    EYE_BAG_REMOVAL(MakeupMode.EYE, Flag.INTENSITY_ONLY),
    RED_EYE_REMOVAL(MakeupMode.EYE, Flag.TOGGLE),
    EYE_BROW(MakeupMode.EYE, Flag.SAVE_TO_LOOK),
    EYE_CONTACT(MakeupMode.EYE, Flag.SAVE_TO_LOOK),
    DOUBLE_EYELID(MakeupMode.EYE, Flag.SAVE_TO_LOOK),
    EYE_SPARKLE(MakeupMode.EYE, Flag.INTENSITY_ONLY),
    LIP_STICK(MakeupMode.MOUTH, Flag.SAVE_TO_LOOK),
    TEETH_WHITENER(MakeupMode.MOUTH, Flag.INTENSITY_ONLY),
    WIG(MakeupMode.WIG, Flag.SAVE_TO_LOOK),
    /**
     * This constant uses the one-argument constructor, so its flag set is empty.
     */
    HAIR_DYE(MakeupMode.WIG),
    EYE_WEAR(MakeupMode.ACCESSORY, Flag.SAVE_TO_LOOK),
    HAIR_BAND(MakeupMode.ACCESSORY, Flag.SAVE_TO_LOOK),
    NECKLACE(MakeupMode.ACCESSORY, Flag.SAVE_TO_LOOK),
    EARRINGS(MakeupMode.ACCESSORY, Flag.SAVE_TO_LOOK),
    HAT(MakeupMode.ACCESSORY, Flag.SAVE_TO_LOOK),
    /**
     * This is the fallback constant: it maps to MakeupMode.UNDEFINED and has no flags.
     */
    UNDEFINED(MakeupMode.UNDEFINED);

    private final MakeupMode mMakeupMode;

    /**
     * Flag is private, so only the constants in this enum can name a flag.
     */
    private enum Flag {
        SAVE_TO_LOOK,
        INTENSITY_ONLY,
        TOGGLE
    }

    private final Set<Flag> mFlags;

    BeautyMode(MakeupMode makeupMode) {
        // This is the shared empty set from Collections, which cannot be modified.
        this(makeupMode, Collections.<Flag>emptySet());
    }

    BeautyMode(MakeupMode makeupMode, Flag f, Flag... flags) {
        // EnumSet.of needs at least one flag, which is why the signature takes f separately from
        // the varargs. Each call builds a new EnumSet, and a null argument throws
        // NullPointerException while the class is loading.
        this(makeupMode, EnumSet.of(f, flags));
    }

    /**
     * Both of the other constructors end here, so every constant gets a category and a set, even
     * when that set is empty.
     */
    private BeautyMode(MakeupMode makeupMode, Set<Flag> flags) {
        mMakeupMode = makeupMode;
        mFlags = flags;
    }
}
