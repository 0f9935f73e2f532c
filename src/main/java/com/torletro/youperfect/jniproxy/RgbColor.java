/*
 * Wraps one native struct of three int color channels. Each accessor passes the stored pointer and
 * the object itself to one JniBridgeJNI call that reads or writes a single field. The
 * three-argument constructor first allocates an owned struct, then writes red, green and blue in
 * that order.
 */
package com.torletro.youperfect.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class RgbColor {
    protected transient boolean owned;
    private transient long ptr;
    /**
     * cMemoryOwn decides whether delete frees the struct; EyelidMask.getColor passes false for
     * views into its own member.
     */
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

    /**
     * Synchronized, so a finalizer call and an explicit call cannot both see a non-zero ptr and
     * free the struct twice.
     */
    public synchronized void delete() {
        if (this.ptr != 0L) {
            if (this.owned) {
                this.owned = false;
                JniBridgeJNI.delete_RgbColor(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setRed(int value) {
        JniBridgeJNI.RgbColor_red_set(this.ptr, this, value);
    }

    public int getRed() {
        return JniBridgeJNI.RgbColor_red_get(this.ptr, this);
    }

    public void setGreen(int value) {
        JniBridgeJNI.RgbColor_green_set(this.ptr, this, value);
    }

    public int getGreen() {
        return JniBridgeJNI.RgbColor_green_get(this.ptr, this);
    }

    public void setBlue(int value) {
        JniBridgeJNI.RgbColor_blue_set(this.ptr, this, value);
    }

    public int getBlue() {
        return JniBridgeJNI.RgbColor_blue_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public RgbColor() {
        this(JniBridgeJNI.new_RgbColor__SWIG_0(), true);
    }

    public RgbColor(int red, int green, int blue) {
        this();
        setRed(red);
        setGreen(green);
        setBlue(blue);
    }
}
