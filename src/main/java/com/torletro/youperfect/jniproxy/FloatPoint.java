package com.torletro.youperfect.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FloatPoint {
    protected transient boolean owned;
    private transient long ptr;
    protected FloatPoint(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FloatPoint obj) {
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
                JniBridgeJNI.delete_FloatPoint(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setX(float value) {
        JniBridgeJNI.FloatPoint_x_set(this.ptr, this, value);
    }

    public float getX() {
        return JniBridgeJNI.FloatPoint_x_get(this.ptr, this);
    }

    public void setY(float value) {
        JniBridgeJNI.FloatPoint_y_set(this.ptr, this, value);
    }

    public float getY() {
        return JniBridgeJNI.FloatPoint_y_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FloatPoint() {
        this(JniBridgeJNI.new_FloatPoint__SWIG_0(), true);
    }
}
