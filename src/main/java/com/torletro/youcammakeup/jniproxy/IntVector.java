package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class IntVector {
    protected transient boolean owned;
    private transient long ptr;
    protected IntVector(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(IntVector obj) {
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
                UIVenusJNI.delete_UIIntVector(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public IntVector() {
        this(UIVenusJNI.new_UIIntVector__SWIG_0(), true);
    }

    public void add(int x) {
        UIVenusJNI.UIIntVector_add(this.ptr, this, x);
    }

    public int get(int i) {
        return UIVenusJNI.UIIntVector_get(this.ptr, this, i);
    }

    public long size() {
        return UIVenusJNI.UIIntVector_size(this.ptr, this);
    }
}
