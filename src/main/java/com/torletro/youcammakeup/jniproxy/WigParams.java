package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class WigParams {
    protected transient boolean owned;
    private transient long ptr;
    protected WigParams(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(WigParams obj) {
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
                UIVenusJNI.delete_UIWigParams(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setParam0(int value) {
        UIVenusJNI.UIWigParams_param0_set(this.ptr, this, value);
    }

    public void setParam1(int value) {
        UIVenusJNI.UIWigParams_param1_set(this.ptr, this, value);
    }

    public void setParam2(int value) {
        UIVenusJNI.UIWigParams_param2_set(this.ptr, this, value);
    }

    public void setParam3(int value) {
        UIVenusJNI.UIWigParams_param3_set(this.ptr, this, value);
    }

    public void setParam4(int value) {
        UIVenusJNI.UIWigParams_param4_set(this.ptr, this, value);
    }

    public void setParam5(int value) {
        UIVenusJNI.UIWigParams_param5_set(this.ptr, this, value);
    }

    public void setParam6(int value) {
        UIVenusJNI.UIWigParams_param6_set(this.ptr, this, value);
    }

    public void setParam7(int value) {
        UIVenusJNI.UIWigParams_param7_set(this.ptr, this, value);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public WigParams() {
        this(UIVenusJNI.new_UIWigParams__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public WigParams(WigParams other) {
        this(UIVenusJNI.new_UIWigParams__SWIG_1(WigParams.getCPtr(other), other), true);
    }
}
