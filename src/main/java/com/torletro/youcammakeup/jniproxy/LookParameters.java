/*
 * Wraps one native look-parameters struct reached through UIVenusJNI, so Java code can read and
 * write its fields. Every accessor passes the address in ptr and this object to a native call, and
 * nothing is cached on the Java side. The int fields are plain get/set pairs. The three vector
 * fields move through caller-supplied ValueVector objects instead. Ownership decides whether
 * delete or finalize frees the struct.
 */
package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class LookParameters {
    /**
     * True only for wrappers built by the public constructors; it is cleared before the native
     * free, so the free runs once per struct.
     */
    protected transient boolean owned;
    /**
     * Native address, or 0 once deleted; transient keeps it out of Java serialization, where an
     * address would not carry over.
     */
    private transient long ptr;
    /**
     * Wraps an address without allocating; with cMemoryOwn false the struct outlives this wrapper
     * and stays the caller's to free.
     */
    protected LookParameters(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    /**
     * Maps null to 0, so native calls taking an optional struct receive a zero pointer instead of
     * failing in Java.
     */
    protected static long getCPtr(LookParameters obj) {
        return obj == null ? 0L : obj.ptr;
    }

    /**
     * Backstop for wrappers never deleted explicitly; because delete is synchronized, a finalize
     * racing an explicit delete cannot free the struct twice.
     */
    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        if (this.ptr != 0L) {
            if (this.owned) {
                this.owned = false;
                UIVenusJNI.delete_UILookParameters(this.ptr);
            }

            // Zeroed even when not owned, so a view stops referring to memory its owner may free
            // later.
            this.ptr = 0L;
        }

    }

    /**
     * Writes straight into the native struct; a getter called afterwards returns whatever the
     * struct holds then, including writes made through any other wrapper of the same address.
     */
    public void setStretch(int value) {
        UIVenusJNI.UILookParameters_stretch_set(this.ptr, this, value);
    }

    public int getStretch() {
        return UIVenusJNI.UILookParameters_stretch_get(this.ptr, this);
    }

    public void setTilt(int value) {
        UIVenusJNI.UILookParameters_tilt_set(this.ptr, this, value);
    }

    public int getTilt() {
        return UIVenusJNI.UILookParameters_tilt_get(this.ptr, this);
    }

    public void setRoll(int value) {
        UIVenusJNI.UILookParameters_roll_set(this.ptr, this, value);
    }

    public int getRoll() {
        return UIVenusJNI.UILookParameters_roll_get(this.ptr, this);
    }

    public void setOffsetX(int value) {
        UIVenusJNI.UILookParameters_offsetX_set(this.ptr, this, value);
    }

    public int getOffsetX() {
        return UIVenusJNI.UILookParameters_offsetX_get(this.ptr, this);
    }

    public void setDepth(int value) {
        UIVenusJNI.UILookParameters_depth_set(this.ptr, this, value);
    }

    public int getDepth() {
        return UIVenusJNI.UILookParameters_depth_get(this.ptr, this);
    }

    public void setEyebrowStrength(int value) {
        UIVenusJNI.UILookParameters_eyebrowStrength_set(this.ptr, this, value);
    }

    public int getEyebrowStrength() {
        return UIVenusJNI.UILookParameters_eyebrowStrength_get(this.ptr, this);
    }

    public void setEyebrowStrength2(int value) {
        UIVenusJNI.UILookParameters_eyebrowStrength2_set(this.ptr, this, value);
    }

    public int getEyebrowStrength2() {
        return UIVenusJNI.UILookParameters_eyebrowStrength2_get(this.ptr, this);
    }

    public void setPatternStrength(int value) {
        UIVenusJNI.UILookParameters_patternStrength_set(this.ptr, this, value);
    }

    public int getPatternStrength() {
        return UIVenusJNI.UILookParameters_patternStrength_get(this.ptr, this);
    }

    public void setSizeStrength(int value) {
        UIVenusJNI.UILookParameters_sizeStrength_set(this.ptr, this, value);
    }

    public int getSizeStrength() {
        return UIVenusJNI.UILookParameters_sizeStrength_get(this.ptr, this);
    }

    public void setColorCount(int value) {
        UIVenusJNI.UILookParameters_colorCount_set(this.ptr, this, value);
    }

    public int getColorCount() {
        return UIVenusJNI.UILookParameters_colorCount_get(this.ptr, this);
    }

    public void setBackupStrength(int value) {
        UIVenusJNI.UILookParameters_backupStrength_set(this.ptr, this, value);
    }

    public int getBackupStrength() {
        return UIVenusJNI.UILookParameters_backupStrength_get(this.ptr, this);
    }

    public void setShadowStrength(int value) {
        UIVenusJNI.UILookParameters_shadowStrength_set(this.ptr, this, value);
    }

    public int getShadowStrength() {
        return UIVenusJNI.UILookParameters_shadowStrength_get(this.ptr, this);
    }

    public void setLineStrength(int value) {
        UIVenusJNI.UILookParameters_lineStrength_set(this.ptr, this, value);
    }

    public int getLineStrength() {
        return UIVenusJNI.UILookParameters_lineStrength_get(this.ptr, this);
    }

    public void setHairDyeStrength(int value) {
        UIVenusJNI.UILookParameters_hairDyeStrength_set(this.ptr, this, value);
    }

    public int getHairDyeStrength() {
        return UIVenusJNI.UILookParameters_hairDyeStrength_get(this.ptr, this);
    }

    public void setModelStrength(int value) {
        UIVenusJNI.UILookParameters_modelStrength_set(this.ptr, this, value);
    }

    public int getModelStrength() {
        return UIVenusJNI.UILookParameters_modelStrength_get(this.ptr, this);
    }

    public void setHighlightStrength(int value) {
        UIVenusJNI.UILookParameters_highlightStrength_set(this.ptr, this, value);
    }

    public int getHighlightStrength() {
        return UIVenusJNI.UILookParameters_highlightStrength_get(this.ptr, this);
    }

    public void setIntensityColorCount(int value) {
        UIVenusJNI.UILookParameters_intensityColorCount_set(this.ptr, this, value);
    }

    public int getIntensityColorCount() {
        return UIVenusJNI.UILookParameters_intensityColorCount_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public LookParameters() {
        // Takes ownership at construction, so dropping the last reference without delete leaves
        // the free to finalize.
        this(UIVenusJNI.new_UILookParameters__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public LookParameters(LookParameters other) {
        // The address of other is read before the copy; a null other passes 0.
        this(UIVenusJNI.new_UILookParameters__SWIG_1(LookParameters.getCPtr(other), other), true);
    }

    /**
     * Passes the vector's address, or 0 when value is null; the vector stays with the caller.
     */
    public void setColorIds(ValueVector value) {
        UIVenusJNI.UILookParameters_colorIds_set(this.ptr, this, ValueVector.getCPtr(value), value);
    }

    /**
     * Copies the stored values into out.
     */
    public void getColorIds(ValueVector out) {
        UIVenusJNI.UILookParameters_colorIds_get(this.ptr, this, ValueVector.getCPtr(out), out);
    }

    public void setColorStrengths(ValueVector value) {
        UIVenusJNI.UILookParameters_colorStrengths_set(this.ptr, this, ValueVector.getCPtr(value), value);
    }

    /**
     * Fills a vector the caller allocated and keeps, rather than returning a new wrapper, so no
     * ownership question arises for the result.
     */
    public void getColorStrengths(ValueVector out) {
        UIVenusJNI.UILookParameters_colorStrengths_get(this.ptr, this, ValueVector.getCPtr(out), out);
    }

    public void setIntensityColors(ValueVector value) {
        UIVenusJNI.UILookParameters_intensityColors_set(this.ptr, this, ValueVector.getCPtr(value), value);
    }

    /**
     * Same pattern as the other two vector getters: out must already exist and is written in
     * place.
     */
    public void getIntensityColors(ValueVector out) {
        UIVenusJNI.UILookParameters_intensityColors_get(this.ptr, this, ValueVector.getCPtr(out), out);
    }

    /**
     * Writes the parameters to the engine's log.
     */
    public void dump() {
        UIVenusJNI.UILookParameters_dump(this.ptr, this);
    }
}
