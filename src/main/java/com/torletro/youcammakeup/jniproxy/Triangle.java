package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class Triangle {
    protected transient boolean owned;
    private transient long ptr;
    protected Triangle(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(Triangle obj) {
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
                UIVenusJNI.delete_UITriangle(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setPoint1(VenusPoint value) {
        UIVenusJNI.UITriangle_point1_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getPoint1() {
        long cPtr = UIVenusJNI.UITriangle_point1_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setPoint2(VenusPoint value) {
        UIVenusJNI.UITriangle_point2_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getPoint2() {
        long cPtr = UIVenusJNI.UITriangle_point2_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setPoint3(VenusPoint value) {
        UIVenusJNI.UITriangle_point3_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getPoint3() {
        long cPtr = UIVenusJNI.UITriangle_point3_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public Triangle() {
        this(UIVenusJNI.new_UITriangle__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public Triangle(Triangle other) {
        this(UIVenusJNI.new_UITriangle__SWIG_1(Triangle.getCPtr(other), other), true);
    }
}
