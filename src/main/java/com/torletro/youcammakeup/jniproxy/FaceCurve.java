/*
 * Wraps a native face-curve struct through UIVenusJNI, with an enabled flag, an index and eight
 * int values. It has setters for value0 through value7 but getters only for value1 through value6.
 * Every accessor works on ptr in place, and delete frees the struct only when owned is set.
 * finalize calls delete, so a struct that is never deleted is freed only when the collector
 * finalizes its wrapper.
 */
package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FaceCurve {
    protected transient boolean owned;
    private transient long ptr;
    /**
     * cMemoryOwn false makes this a view of a struct owned elsewhere, which delete leaves alone.
     */
    protected FaceCurve(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FaceCurve obj) {
        // Null gives a zero pointer, which the copy constructor then passes straight to native
        // code.
        return obj == null ? 0L : obj.ptr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * The method is synchronized, so an explicit delete racing finalize frees the struct at most
     * once.
     */
    public synchronized void delete() {
        if (this.ptr != 0L) {
            if (this.owned) {
                // owned is cleared before the native free, so the free is never retried even if it
                // fails.
                this.owned = false;
                UIVenusJNI.delete_UIFaceCurve(this.ptr);
            }

            // ptr is zeroed whether or not the struct was owned, so later accessors pass a zero
            // pointer.
            this.ptr = 0L;
        }

    }

    public void setEnabled(boolean value) {
        // this is passed with ptr so the wrapper stays reachable during the native call.
        UIVenusJNI.UIFaceCurve_enabled_set(this.ptr, this, value);
    }

    public boolean getEnabled() {
        return UIVenusJNI.UIFaceCurve_enabled_get(this.ptr, this);
    }

    public void setIndex(int value) {
        UIVenusJNI.UIFaceCurve_index_set(this.ptr, this, value);
    }

    public int getIndex() {
        return UIVenusJNI.UIFaceCurve_index_get(this.ptr, this);
    }

    public void setValue0(int value) {
        UIVenusJNI.UIFaceCurve_value0_set(this.ptr, this, value);
    }

    public void setValue1(int value) {
        UIVenusJNI.UIFaceCurve_value1_set(this.ptr, this, value);
    }

    public int getValue1() {
        return UIVenusJNI.UIFaceCurve_value1_get(this.ptr, this);
    }

    public void setValue2(int value) {
        UIVenusJNI.UIFaceCurve_value2_set(this.ptr, this, value);
    }

    public int getValue2() {
        return UIVenusJNI.UIFaceCurve_value2_get(this.ptr, this);
    }

    public void setValue3(int value) {
        UIVenusJNI.UIFaceCurve_value3_set(this.ptr, this, value);
    }

    public int getValue3() {
        return UIVenusJNI.UIFaceCurve_value3_get(this.ptr, this);
    }

    public void setValue4(int value) {
        UIVenusJNI.UIFaceCurve_value4_set(this.ptr, this, value);
    }

    public int getValue4() {
        return UIVenusJNI.UIFaceCurve_value4_get(this.ptr, this);
    }

    public void setValue5(int value) {
        UIVenusJNI.UIFaceCurve_value5_set(this.ptr, this, value);
    }

    public int getValue5() {
        return UIVenusJNI.UIFaceCurve_value5_get(this.ptr, this);
    }

    public void setValue6(int value) {
        UIVenusJNI.UIFaceCurve_value6_set(this.ptr, this, value);
    }

    public int getValue6() {
        return UIVenusJNI.UIFaceCurve_value6_get(this.ptr, this);
    }

    public void setValue7(int value) {
        UIVenusJNI.UIFaceCurve_value7_set(this.ptr, this, value);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FaceCurve() {
        // The new struct belongs to this object and is freed by delete or finalize.
        this(UIVenusJNI.new_UIFaceCurve__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FaceCurve(FaceCurve other) {
        // The copy has its own struct, so deleting either object leaves the other usable.
        this(UIVenusJNI.new_UIFaceCurve__SWIG_1(FaceCurve.getCPtr(other), other), true);
    }
}
