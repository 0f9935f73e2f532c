/*
 * Wraps a native eye record with five VenusPoint fields: left, top, right, bottom and center.
 * Setters pass each point's native pointer through UIVenusJNI. Getters wrap the pointer read back
 * in a non-owning VenusPoint, or return null when it is 0. Only a record built by the public
 * constructor is owned. delete frees it at most once and then zeroes the pointer, and finalize
 * calls delete.
 */
package com.torletro.youcammakeup.jniproxy;

public class FaceEye {
    protected transient boolean owned;
    private transient long ptr;

    /**
     * cMemoryOwn decides whether delete frees the native record. Wrappers around memory owned
     * elsewhere pass false.
     */
    protected FaceEye(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FaceEye obj) {
        // Null maps to 0, which is the value JNI calls receive when no eye is given.
        return obj == null ? 0L : obj.ptr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        if (this.ptr != 0L) {
            if (this.owned) {
                // The flag is cleared first, so a repeated delete or finalize cannot reach
                // delete_UIFaceEye twice.
                this.owned = false;
                UIVenusJNI.delete_UIFaceEye(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setLeft(VenusPoint value) {
        // The same pattern holds for every field. A null point passes 0, and the native side
        // receives both the pointer and the Java object.
        UIVenusJNI.UIFaceEye_left_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    public VenusPoint getLeft() {
        long cPtr = UIVenusJNI.UIFaceEye_left_get(this.ptr, this);
        // The returned point has ownership false, so dropping it leaves the eye's native data
        // untouched.
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    public void setTop(VenusPoint value) {
        UIVenusJNI.UIFaceEye_top_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    public VenusPoint getTop() {
        long cPtr = UIVenusJNI.UIFaceEye_top_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    public void setRight(VenusPoint value) {
        UIVenusJNI.UIFaceEye_right_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    public VenusPoint getRight() {
        long cPtr = UIVenusJNI.UIFaceEye_right_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    public void setBottom(VenusPoint value) {
        UIVenusJNI.UIFaceEye_bottom_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    public VenusPoint getBottom() {
        long cPtr = UIVenusJNI.UIFaceEye_bottom_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    public void setCenter(VenusPoint value) {
        UIVenusJNI.UIFaceEye_center_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    public VenusPoint getCenter() {
        long cPtr = UIVenusJNI.UIFaceEye_center_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    /**
     * Builds a new native eye with ownership true, so this wrapper is responsible for freeing it.
     */
    public FaceEye() {
        this(UIVenusJNI.new_UIFaceEye__SWIG_0(), true);
    }
}
