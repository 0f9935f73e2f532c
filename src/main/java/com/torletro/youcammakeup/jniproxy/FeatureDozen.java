package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FeatureDozen {
    protected transient boolean owned;
    private transient long ptr;
    protected FeatureDozen(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FeatureDozen obj) {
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
                UIVenusJNI.delete_UIFeatureDozen(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setOuterLeft(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_outerLeft_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getOuterLeft() {
        long cPtr = UIVenusJNI.UIFeatureDozen_outerLeft_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setOuterTopLeft(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_outerTopLeft_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getOuterTopLeft() {
        long cPtr = UIVenusJNI.UIFeatureDozen_outerTopLeft_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setOuterTop(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_outerTop_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getOuterTop() {
        long cPtr = UIVenusJNI.UIFeatureDozen_outerTop_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setOuterTopRight(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_outerTopRight_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getOuterTopRight() {
        long cPtr = UIVenusJNI.UIFeatureDozen_outerTopRight_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setOuterRight(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_outerRight_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getOuterRight() {
        long cPtr = UIVenusJNI.UIFeatureDozen_outerRight_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setOuterBottomRight(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_outerBottomRight_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getOuterBottomRight() {
        long cPtr = UIVenusJNI.UIFeatureDozen_outerBottomRight_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setOuterBottom(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_outerBottom_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getOuterBottom() {
        long cPtr = UIVenusJNI.UIFeatureDozen_outerBottom_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setOuterBottomLeft(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_outerBottomLeft_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getOuterBottomLeft() {
        long cPtr = UIVenusJNI.UIFeatureDozen_outerBottomLeft_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setInnerLeft(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_innerLeft_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getInnerLeft() {
        long cPtr = UIVenusJNI.UIFeatureDozen_innerLeft_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setInnerTopLeft(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_innerTopLeft_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getInnerTopLeft() {
        long cPtr = UIVenusJNI.UIFeatureDozen_innerTopLeft_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setInnerTop(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_innerTop_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getInnerTop() {
        long cPtr = UIVenusJNI.UIFeatureDozen_innerTop_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setInnerTopRight(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_innerTopRight_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getInnerTopRight() {
        long cPtr = UIVenusJNI.UIFeatureDozen_innerTopRight_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setInnerRight(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_innerRight_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getInnerRight() {
        long cPtr = UIVenusJNI.UIFeatureDozen_innerRight_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setInnerBottomRight(VenusPoint value) {
        UIVenusJNI.UIFeatureDozen_innerBottomRight_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getInnerBottomRight() {
        long cPtr = UIVenusJNI.UIFeatureDozen_innerBottomRight_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getInnerBottom() {
        long cPtr = UIVenusJNI.UIFeatureDozen_innerBottom_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getInnerBottomLeft() {
        long cPtr = UIVenusJNI.UIFeatureDozen_innerBottomLeft_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    public void setPoint1(VenusPoint value) {
        setOuterLeft(value);
    }

    public VenusPoint getPoint1() {
        return getOuterLeft();
    }

    public void setPoint2(VenusPoint value) {
        setOuterTopLeft(value);
    }

    public VenusPoint getPoint2() {
        return getOuterTopLeft();
    }

    public void setPoint3(VenusPoint value) {
        setOuterTop(value);
    }

    public VenusPoint getPoint3() {
        return getOuterTop();
    }

    public void setPoint4(VenusPoint value) {
        setOuterTopRight(value);
    }

    public VenusPoint getPoint4() {
        return getOuterTopRight();
    }

    public void setPoint5(VenusPoint value) {
        setOuterRight(value);
    }

    public VenusPoint getPoint5() {
        return getOuterRight();
    }

    public void setPoint6(VenusPoint value) {
        setOuterBottomRight(value);
    }

    public VenusPoint getPoint6() {
        return getOuterBottomRight();
    }

    public void setPoint7(VenusPoint value) {
        setOuterBottom(value);
    }

    public VenusPoint getPoint7() {
        return getOuterBottom();
    }

    public void setPoint8(VenusPoint value) {
        setOuterBottomLeft(value);
    }

    public VenusPoint getPoint8() {
        return getOuterBottomLeft();
    }

    public void setPoint9(VenusPoint value) {
        setInnerLeft(value);
    }

    public VenusPoint getPoint9() {
        return getInnerLeft();
    }

    public void setPoint10(VenusPoint value) {
        setInnerTopLeft(value);
    }

    public VenusPoint getPoint10() {
        return getInnerTopLeft();
    }

    public void setPoint11(VenusPoint value) {
        setInnerTop(value);
    }

    public VenusPoint getPoint11() {
        return getInnerTop();
    }

    public void setPoint12(VenusPoint value) {
        setInnerTopRight(value);
    }

    public VenusPoint getPoint12() {
        return getInnerTopRight();
    }

    public void setFirst(VenusPoint value) {
        setOuterLeft(value);
    }

    public VenusPoint getFirst() {
        return getOuterLeft();
    }

    public void setSecond(VenusPoint value) {
        setOuterTopLeft(value);
    }

    public VenusPoint getSecond() {
        return getOuterTopLeft();
    }

    public void setThird(VenusPoint value) {
        setOuterTop(value);
    }

    public void setFourth(VenusPoint value) {
        setOuterTopRight(value);
    }

    public void setFifth(VenusPoint value) {
        setOuterRight(value);
    }

    public void setSixth(VenusPoint value) {
        setOuterBottomRight(value);
    }

    public void setSeventh(VenusPoint value) {
        setOuterBottom(value);
    }

    public void setEighth(VenusPoint value) {
        setOuterBottomLeft(value);
    }

    public void setNinth(VenusPoint value) {
        setInnerLeft(value);
    }

    public void setTenth(VenusPoint value) {
        setInnerTopLeft(value);
    }

    public void setThirteenth(VenusPoint value) {
        setInnerRight(value);
    }

    public void setFourteenth(VenusPoint value) {
        setInnerBottomRight(value);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FeatureDozen() {
        this(UIVenusJNI.new_UIFeatureDozen__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FeatureDozen(FeatureDozen other) {
        this(UIVenusJNI.new_UIFeatureDozen__SWIG_1(FeatureDozen.getCPtr(other), other), true);
    }
}
