package com.torletro.youperfect.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class EyeArea {
    protected transient boolean owned;
    private transient long ptr;
    protected EyeArea(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(EyeArea obj) {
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
                JniBridgeJNI.delete_EyeArea(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setLeft(FloatPoint value) {
        JniBridgeJNI.EyeArea_left_set(this.ptr, this, FloatPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FloatPoint getLeft() {
        long cPtr = JniBridgeJNI.EyeArea_left_get(this.ptr, this);
        return cPtr == 0L ? null : new FloatPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setRight(FloatPoint value) {
        JniBridgeJNI.EyeArea_right_set(this.ptr, this, FloatPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FloatPoint getRight() {
        long cPtr = JniBridgeJNI.EyeArea_right_get(this.ptr, this);
        return cPtr == 0L ? null : new FloatPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setTop(FloatPoint value) {
        JniBridgeJNI.EyeArea_top_set(this.ptr, this, FloatPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FloatPoint getTop() {
        long cPtr = JniBridgeJNI.EyeArea_top_get(this.ptr, this);
        return cPtr == 0L ? null : new FloatPoint(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setBottom(FloatPoint value) {
        JniBridgeJNI.EyeArea_bottom_set(this.ptr, this, FloatPoint.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FloatPoint getBottom() {
        long cPtr = JniBridgeJNI.EyeArea_bottom_get(this.ptr, this);
        return cPtr == 0L ? null : new FloatPoint(cPtr, false);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public EyeArea() {
        this(JniBridgeJNI.new_EyeArea__SWIG_0(), true);
    }
}
