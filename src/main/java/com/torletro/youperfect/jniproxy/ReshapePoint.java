package com.torletro.youperfect.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class ReshapePoint {
    protected transient boolean owned;
    private transient long ptr;
    protected ReshapePoint(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(ReshapePoint obj) {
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
                JniBridgeJNI.delete_ReshapePoint(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setX(float value) {
        JniBridgeJNI.ReshapePoint_x_set(this.ptr, this, value);
    }

    public float getX() {
        return JniBridgeJNI.ReshapePoint_x_get(this.ptr, this);
    }

    public void setY(float value) {
        JniBridgeJNI.ReshapePoint_y_set(this.ptr, this, value);
    }

    public float getY() {
        return JniBridgeJNI.ReshapePoint_y_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public ReshapePoint() {
        this(JniBridgeJNI.new_ReshapePoint__SWIG_0(), true);
    }
}
