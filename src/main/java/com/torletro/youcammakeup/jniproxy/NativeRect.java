/*
 * Wraps a native rectangle struct whose left, top, width and height ints are each got and set
 * through a UIVenusJNI call on ptr. Both public constructors own the struct, and delete frees it.
 * The protected constructor can wrap a pointer without owning it.
 */
package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class NativeRect {
    protected transient boolean owned;
    private transient long ptr;
    protected NativeRect(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    /**
     * Returns 0 for null, so a JNI call that takes this proxy gets a zero pointer instead of a
     * NullPointerException.
     */
    protected static long getCPtr(NativeRect obj) {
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
                UIVenusJNI.delete_UINativeRect(this.ptr);
            }

            // Cleared even when the struct is not owned, so a viewing proxy also stops passing the
            // address.
            this.ptr = 0L;
        }

    }

    public void setLeft(int value) {
        UIVenusJNI.UINativeRect_left_set(this.ptr, this, value);
    }

    public int getLeft() {
        return UIVenusJNI.UINativeRect_left_get(this.ptr, this);
    }

    public void setTop(int value) {
        UIVenusJNI.UINativeRect_top_set(this.ptr, this, value);
    }

    public int getTop() {
        return UIVenusJNI.UINativeRect_top_get(this.ptr, this);
    }

    public void setWidth(int value) {
        UIVenusJNI.UINativeRect_width_set(this.ptr, this, value);
    }

    public int getWidth() {
        return UIVenusJNI.UINativeRect_width_get(this.ptr, this);
    }

    public void setHeight(int value) {
        UIVenusJNI.UINativeRect_height_set(this.ptr, this, value);
    }

    public int getHeight() {
        return UIVenusJNI.UINativeRect_height_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public NativeRect() {
        this(UIVenusJNI.new_UINativeRect__SWIG_0(), true);
    }

    /**
     * Calls this() first because the setters write through ptr, which must already point at the
     * new struct. For example, (10, 20, 30, 40) gives left 10, top 20, width 30 and height 40.
     */
    public NativeRect(int left, int top, int width, int height) {
        this();
        setLeft(left);
        setTop(top);
        setWidth(width);
        setHeight(height);
    }
}
