package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FeatureScale {
    protected transient boolean owned;
    private transient long ptr;
    protected FeatureScale(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FeatureScale obj) {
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
                UIVenusJNI.delete_UIFeatureScale(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setValue(float value) {
        UIVenusJNI.UIFeatureScale_value_set(this.ptr, this, value);
    }

    public float getValue() {
        return UIVenusJNI.UIFeatureScale_value_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FeatureScale() {
        this(UIVenusJNI.new_UIFeatureScale__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FeatureScale(FeatureScale other) {
        this(UIVenusJNI.new_UIFeatureScale__SWIG_1(FeatureScale.getCPtr(other), other), true);
    }
}
