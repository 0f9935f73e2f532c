package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class MaskBounds {
    protected transient boolean owned;
    private transient long ptr;
    protected MaskBounds(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(MaskBounds obj) {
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
                UIVenusJNI.delete_UIMaskBounds(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setSizeA(VenusPoint value) {
        UIVenusJNI.UIMaskBounds_sizeA_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getSizeA() {
        long cPtr = UIVenusJNI.UIMaskBounds_sizeA_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setSizeB(VenusPoint value) {
        UIVenusJNI.UIMaskBounds_sizeB_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getSizeB() {
        long cPtr = UIVenusJNI.UIMaskBounds_sizeB_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setSizeC(VenusPoint value) {
        UIVenusJNI.UIMaskBounds_sizeC_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getSizeC() {
        long cPtr = UIVenusJNI.UIMaskBounds_sizeC_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setSizeD(VenusPoint value) {
        UIVenusJNI.UIMaskBounds_sizeD_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public VenusPoint getSizeD() {
        long cPtr = UIVenusJNI.UIMaskBounds_sizeD_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public MaskBounds() {
        this(UIVenusJNI.new_UIMaskBounds__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public MaskBounds(MaskBounds other) {
        this(UIVenusJNI.new_UIMaskBounds__SWIG_1(MaskBounds.getCPtr(other), other), true);
    }
}
