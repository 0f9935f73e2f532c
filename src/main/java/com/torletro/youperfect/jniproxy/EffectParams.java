package com.torletro.youperfect.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class EffectParams {
    protected transient boolean owned;
    private transient long ptr;
    protected EffectParams(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(EffectParams obj) {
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
                JniBridgeJNI.delete_EffectParams(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setLeft(int value) {
        JniBridgeJNI.EffectParams_left_set(this.ptr, this, value);
    }

    public int getLeft() {
        return JniBridgeJNI.EffectParams_left_get(this.ptr, this);
    }

    public void setTop(int value) {
        JniBridgeJNI.EffectParams_top_set(this.ptr, this, value);
    }

    public int getTop() {
        return JniBridgeJNI.EffectParams_top_get(this.ptr, this);
    }

    public void setRight(int value) {
        JniBridgeJNI.EffectParams_right_set(this.ptr, this, value);
    }

    public int getRight() {
        return JniBridgeJNI.EffectParams_right_get(this.ptr, this);
    }

    public void setBottom(int value) {
        JniBridgeJNI.EffectParams_bottom_set(this.ptr, this, value);
    }

    public int getBottom() {
        return JniBridgeJNI.EffectParams_bottom_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public EffectParams() {
        this(JniBridgeJNI.new_EffectParams__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public EffectParams(EffectParams other) {
        this(JniBridgeJNI.new_EffectParams__SWIG_1(EffectParams.getCPtr(other), other), true);
    }
}
