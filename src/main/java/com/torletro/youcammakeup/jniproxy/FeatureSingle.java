package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FeatureSingle {
    protected transient boolean owned;
    private transient long ptr;
    protected FeatureSingle(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FeatureSingle obj) {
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
                UIVenusJNI.delete_UIFeatureSingle(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setPoint(VenusPoint value) {
        UIVenusJNI.UIFeatureSingle_point_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getPoint() {
        long cPtr = UIVenusJNI.UIFeatureSingle_point_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FeatureSingle() {
        this(UIVenusJNI.new_UIFeatureSingle__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FeatureSingle(FeatureSingle other) {
        this(UIVenusJNI.new_UIFeatureSingle__SWIG_1(FeatureSingle.getCPtr(other), other), true);
    }
}
