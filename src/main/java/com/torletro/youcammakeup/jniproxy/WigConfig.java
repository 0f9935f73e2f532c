package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class WigConfig {
    protected transient boolean owned;
    private transient long ptr;
    protected WigConfig(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(WigConfig obj) {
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
                UIVenusJNI.delete_UIWigConfig(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public WigConfig() {
        this(UIVenusJNI.new_UIWigConfig__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public WigConfig(WigConfig other) {
        this(UIVenusJNI.new_UIWigConfig__SWIG_1(WigConfig.getCPtr(other), other), true);
    }
}
