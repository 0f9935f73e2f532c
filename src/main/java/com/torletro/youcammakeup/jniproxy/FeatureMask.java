package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FeatureMask {
    protected transient boolean owned;
    private transient long ptr;
    protected FeatureMask(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FeatureMask obj) {
        return obj == null ? 0L : obj.ptr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        if (this.ptr != 0L) {
            if (this.owned) {
                this.owned = false;
                UIVenusJNI.delete_UIFeatureMask(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setBounds(MaskBounds value) {
        UIVenusJNI.UIFeatureMask_bounds_set(this.ptr, this, MaskBounds.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public MaskBounds getBounds() {
        long cPtr = UIVenusJNI.UIFeatureMask_bounds_get(this.ptr, this);
        return cPtr == 0L ? null : new MaskBounds(cPtr, false);
    }

    public void setEnabled(boolean value) {
        UIVenusJNI.UIFeatureMask_enabled_set(this.ptr, this, value);
    }

    public boolean getEnabled() {
        return UIVenusJNI.UIFeatureMask_enabled_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FeatureMask() {
        this(UIVenusJNI.new_UIFeatureMask__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FeatureMask(FeatureMask other) {
        this(UIVenusJNI.new_UIFeatureMask__SWIG_1(FeatureMask.getCPtr(other), other), true);
    }
}
