package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FaceRect {
    protected transient boolean owned;
    private transient long ptr;
    protected FaceRect(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FaceRect obj) {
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
                UIVenusJNI.delete_UIFaceRect(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setLeft(int value) {
        UIVenusJNI.UIFaceRect_left_set(this.ptr, this, value);
    }

    public int getLeft() {
        return UIVenusJNI.UIFaceRect_left_get(this.ptr, this);
    }

    public void setTop(int value) {
        UIVenusJNI.UIFaceRect_top_set(this.ptr, this, value);
    }

    public int getTop() {
        return UIVenusJNI.UIFaceRect_top_get(this.ptr, this);
    }

    public void setRight(int value) {
        UIVenusJNI.UIFaceRect_right_set(this.ptr, this, value);
    }

    public int getRight() {
        return UIVenusJNI.UIFaceRect_right_get(this.ptr, this);
    }

    public void setBottom(int value) {
        UIVenusJNI.UIFaceRect_bottom_set(this.ptr, this, value);
    }

    public int getBottom() {
        return UIVenusJNI.UIFaceRect_bottom_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FaceRect() {
        this(UIVenusJNI.new_UIFaceRect__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FaceRect(FaceRect other) {
        this(UIVenusJNI.new_UIFaceRect__SWIG_1(FaceRect.getCPtr(other), other), true);
    }

    public int left() {
        return getLeft();
    }

    public int top() {
        return getTop();
    }

    public int right() {
        return getRight();
    }

    public int bottom() {
        return getBottom();
    }
}
