package com.torletro.youperfect.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class ReshapeStroke {
    protected transient boolean owned;
    private transient long ptr;
    protected ReshapeStroke(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(ReshapeStroke obj) {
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
                JniBridgeJNI.delete_ReshapeStroke(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setStart(ReshapePoint value) {
        JniBridgeJNI.ReshapeStroke_start_set(this.ptr, this, ReshapePoint.getCPtr(value), value);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setEnd(ReshapePoint value) {
        JniBridgeJNI.ReshapeStroke_end_set(this.ptr, this, ReshapePoint.getCPtr(value), value);
    }

    public void setSize(int value) {
        JniBridgeJNI.ReshapeStroke_size_set(this.ptr, this, value);
    }

    public int getSize() {
        return JniBridgeJNI.ReshapeStroke_size_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public ReshapeStroke() {
        this(JniBridgeJNI.new_ReshapeStroke__SWIG_0(), true);
    }

    public ReshapeStroke(ReshapePoint start, ReshapePoint end, int size) {
        this();
        setStart(start);
        setEnd(end);
        setSize(size);
    }
}
