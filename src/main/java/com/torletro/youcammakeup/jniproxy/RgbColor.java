package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class RgbColor {
    protected transient boolean owned;
    private transient long ptr;
    protected RgbColor(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(RgbColor obj) {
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
                UIVenusJNI.delete_UIRgbColor(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setR(int value) {
        UIVenusJNI.UIRgbColor_r_set(this.ptr, this, value);
    }

    public void setG(int value) {
        UIVenusJNI.UIRgbColor_g_set(this.ptr, this, value);
    }

    public void setB(int value) {
        UIVenusJNI.UIRgbColor_b_set(this.ptr, this, value);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public RgbColor() {
        this(UIVenusJNI.new_UIRgbColor__SWIG_0(), true);
    }

    /** A new owned struct holding the given channels. */
    public RgbColor(int r, int g, int b) {
        this();
        setR(r);
        setG(g);
        setB(b);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public RgbColor(RgbColor other) {
        this(UIVenusJNI.new_UIRgbColor__SWIG_1(RgbColor.getCPtr(other), other), true);
    }
}
