/*
 * Wraps a native crop struct through UIVenusJNI: ptr points at it, and each getter or setter reads
 * or writes a single field there, namely the image size, the left, top, right and bottom edges,
 * and an angle. owned decides whether delete frees the struct, and delete also runs from finalize.
 * It is synchronized, so two threads cannot free the struct twice. After delete, every accessor
 * passes a zero pointer.
 */
package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class CropParam extends DevelopParam {
    protected transient boolean owned;
    private transient long ptr;
    /**
     * With cMemoryOwn false the object only views a struct owned elsewhere, and delete will never
     * free it.
     */
    protected CropParam(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(CropParam obj) {
        // A null object maps to a zero pointer for native calls.
        return obj == null ? 0L : obj.ptr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        if (this.ptr != 0L) {
            if (this.owned) {
                // owned is cleared before the native free, so even a failing free is never
                // retried.
                this.owned = false;
                UIVenusJNI.delete_UICropParam(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setImageWidth(int value) {
        // this is passed with ptr so the wrapper stays reachable, and is not finalized, while the
        // native call runs.
        UIVenusJNI.UICropParam_imageWidth_set(this.ptr, this, value);
    }

    public int getImageWidth() {
        return UIVenusJNI.UICropParam_imageWidth_get(this.ptr, this);
    }

    public void setImageHeight(int value) {
        UIVenusJNI.UICropParam_imageHeight_set(this.ptr, this, value);
    }

    public int getImageHeight() {
        return UIVenusJNI.UICropParam_imageHeight_get(this.ptr, this);
    }

    public void setLeft(int value) {
        UIVenusJNI.UICropParam_left_set(this.ptr, this, value);
    }

    public int getLeft() {
        return UIVenusJNI.UICropParam_left_get(this.ptr, this);
    }

    public void setTop(int value) {
        UIVenusJNI.UICropParam_top_set(this.ptr, this, value);
    }

    public int getTop() {
        return UIVenusJNI.UICropParam_top_get(this.ptr, this);
    }

    public void setRight(int value) {
        UIVenusJNI.UICropParam_right_set(this.ptr, this, value);
    }

    public int getRight() {
        return UIVenusJNI.UICropParam_right_get(this.ptr, this);
    }

    public void setBottom(int value) {
        UIVenusJNI.UICropParam_bottom_set(this.ptr, this, value);
    }

    public int getBottom() {
        return UIVenusJNI.UICropParam_bottom_get(this.ptr, this);
    }

    /**
     * The angle is the struct's only float field; the other fields are ints.
     */
    public void setAngle(float value) {
        UIVenusJNI.UICropParam_angle_set(this.ptr, this, value);
    }

    public float getAngle() {
        return UIVenusJNI.UICropParam_angle_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public CropParam() {
        this(UIVenusJNI.new_UICropParam__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public CropParam(CropParam other) {
        // A null other passes a zero pointer to the native copy.
        this(UIVenusJNI.new_UICropParam__SWIG_1(CropParam.getCPtr(other), other), true);
    }
}
