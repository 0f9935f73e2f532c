/*
 * Keeps the beauty state for one BeautyMode: the mode's ordinal, a private MakeupLook, a tri-state
 * ready flag, and the selected pattern and palette holders. The constructor fills in defaults, and
 * setLookSettings stores a copy so that later changes to the caller's look do not reach this
 * state.
 */
package com.renvivel.ycf.venus.data;

import android.annotation.SuppressLint;

import com.renvivel.ycf.compat.holder.Holders.PaletteHolder;
import com.renvivel.ycf.compat.holder.Holders.PatternHolder;
import com.renvivel.ycf.funcamdatabase.BeautyMode;

import java.util.ArrayList;
import java.util.List;

public class BeautyState
{
    // Common getters/setters.
    public MakeupLook getLookSettings()
    {
        return lookSettings;
    }

    /**
     * The copy comes from the MakeupLook copy constructor, so passing null stores a default look
     * (no label, strength 80, disabled) rather than null.
     */
    public void setLookSettings(MakeupLook lookSettings)
    {
        this.lookSettings = new MakeupLook(lookSettings);
    }

    public void setReady(Boolean ready)
    {
        this.ready = ready;
    }

    /**
     * Only the ordinal is kept, and it is fixed when the object is built.
     */
    private final int modeOrdinal;
    private LookState lookState;
    private MakeupLook lookSettings;
    /**
     * Stays null until setReady is called, which gives it a third "unknown" state besides true and
     * false.
     */
    private Boolean ready;
    private Integer pinned;

    /**
     * Makes the constructor throw NullPointerException for a null mode before it reads anything
     * from it.
     */
    private static void requireNonNull(Object value)
    {
        if (value == null) throw new NullPointerException("Parameter cannot be null!!");
    }

    @Deprecated
    private final List<String> legacyTags;

    private final List<PatternHolder> patternHolders;
    private PaletteHolder paletteHolder;

    @SuppressLint("UseSparseArrays")
    public BeautyState(BeautyMode mode)
    {
        requireNonNull(mode);
        modeOrdinal = mode.ordinal();
        legacyTags = new ArrayList<String>();
        patternHolders = new ArrayList<PatternHolder>();
        paletteHolder = PaletteHolder.PRIMARY;
        lookState = null;
        lookSettings = new MakeupLook();
        ready = null;
        pinned = null;
        // The pattern list starts with exactly one entry, PatternHolder.DEFAULT.
        patternHolders.add(PatternHolder.DEFAULT);
    }
}
