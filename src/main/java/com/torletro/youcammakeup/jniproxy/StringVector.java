package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class StringVector {
    protected transient boolean owned;
    private transient long ptr;
    protected StringVector(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(StringVector obj) {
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
                UIVenusJNI.delete_UIStringVector(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public StringVector() {
        this(UIVenusJNI.new_UIStringVector__SWIG_0(), true);
    }

    public void add(String x) {
        UIVenusJNI.UIStringVector_add(this.ptr, this, x);
    }

    public String get(int i) {
        return UIVenusJNI.UIStringVector_get(this.ptr, this, i);
    }

    public long size() {
        return UIVenusJNI.UIStringVector_size(this.ptr, this);
    }
}
