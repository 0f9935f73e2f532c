package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class ValueVector {
    protected transient boolean owned;
    private transient long ptr;
    protected ValueVector(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(ValueVector obj) {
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
                UIVenusJNI.delete_UIValueVector(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public ValueVector() {
        this(UIVenusJNI.new_UIValueVector__SWIG_0(), true);
    }

    public void add(float x) {
        UIVenusJNI.UIValueVector_add(this.ptr, this, x);
    }

    public float get(int i) {
        return UIVenusJNI.UIValueVector_get(this.ptr, this, i);
    }

    public long size() {
        return UIVenusJNI.UIValueVector_size(this.ptr, this);
    }
}
