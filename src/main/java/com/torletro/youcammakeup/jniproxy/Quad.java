package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class Quad {
    protected transient boolean owned;
    private transient long ptr;
    protected Quad(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(Quad obj) {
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
                UIVenusJNI.delete_UIQuad(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setPoint1(VenusPoint value) {
        UIVenusJNI.UIQuad_point1_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getPoint1() {
        long cPtr = UIVenusJNI.UIQuad_point1_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setPoint2(VenusPoint value) {
        UIVenusJNI.UIQuad_point2_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getPoint2() {
        long cPtr = UIVenusJNI.UIQuad_point2_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setPoint3(VenusPoint value) {
        UIVenusJNI.UIQuad_point3_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getPoint3() {
        long cPtr = UIVenusJNI.UIQuad_point3_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setPoint4(VenusPoint value) {
        UIVenusJNI.UIQuad_point4_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getPoint4() {
        long cPtr = UIVenusJNI.UIQuad_point4_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public Quad() {
        this(UIVenusJNI.new_UIQuad__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public Quad(Quad other) {
        this(UIVenusJNI.new_UIQuad__SWIG_1(Quad.getCPtr(other), other), true);
    }
}
