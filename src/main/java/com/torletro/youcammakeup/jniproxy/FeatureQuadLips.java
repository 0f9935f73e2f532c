package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FeatureQuadLips {
    protected transient boolean owned;
    private transient long ptr;
    protected FeatureQuadLips(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FeatureQuadLips obj) {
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
                UIVenusJNI.delete_UIFeatureQuadLips(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setLeft(VenusPoint value) {
        UIVenusJNI.UIFeatureQuadLips_left_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getLeft() {
        long cPtr = UIVenusJNI.UIFeatureQuadLips_left_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setTop(VenusPoint value) {
        UIVenusJNI.UIFeatureQuadLips_top_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getTop() {
        long cPtr = UIVenusJNI.UIFeatureQuadLips_top_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setRight(VenusPoint value) {
        UIVenusJNI.UIFeatureQuadLips_right_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getRight() {
        long cPtr = UIVenusJNI.UIFeatureQuadLips_right_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setBottom(VenusPoint value) {
        UIVenusJNI.UIFeatureQuadLips_bottom_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getBottom() {
        long cPtr = UIVenusJNI.UIFeatureQuadLips_bottom_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setCenter(VenusPoint value) {
        UIVenusJNI.UIFeatureQuadLips_center_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getCenter() {
        long cPtr = UIVenusJNI.UIFeatureQuadLips_center_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    public void setFirst(VenusPoint value) {
        setLeft(value);
    }

    public VenusPoint getFirst() {
        return getLeft();
    }

    public void setSecond(VenusPoint value) {
        setTop(value);
    }

    public VenusPoint getSecond() {
        return getTop();
    }

    public void setThird(VenusPoint value) {
        setRight(value);
    }

    public void setFourth(VenusPoint value) {
        setBottom(value);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FeatureQuadLips() {
        this(UIVenusJNI.new_UIFeatureQuadLips__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FeatureQuadLips(FeatureQuadLips other) {
        this(UIVenusJNI.new_UIFeatureQuadLips__SWIG_1(FeatureQuadLips.getCPtr(other), other), true);
    }
}
