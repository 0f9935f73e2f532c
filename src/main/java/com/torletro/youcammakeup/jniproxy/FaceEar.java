/*
 * Wraps a native ear record that holds a top point and a bottom point. Each setter passes the
 * VenusPoint's native pointer to UIVenusJNI. Each getter wraps the returned pointer in a
 * VenusPoint that does not own it. The public constructor creates and owns a fresh native record,
 * and delete frees it once.
 */
package com.torletro.youcammakeup.jniproxy;

public class FaceEar {
    protected transient boolean owned;
    private transient long ptr;

    protected FaceEar(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FaceEar obj) {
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
                UIVenusJNI.delete_UIFaceEar(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setTop(VenusPoint value) {
        // A null value passes pointer 0 through getCPtr. The Java objects are passed along with
        // the pointers.
        UIVenusJNI.UIFaceEar_top_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    public VenusPoint getTop() {
        long cPtr = UIVenusJNI.UIFaceEar_top_get(this.ptr, this);
        // Ownership is false, so deleting or finalizing the returned point never frees native
        // memory. A 0 pointer gives null.
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    public void setBottom(VenusPoint value) {
        UIVenusJNI.UIFaceEar_bottom_set(this.ptr, this, VenusPoint.getCPtr(value), value);
    }

    public VenusPoint getBottom() {
        long cPtr = UIVenusJNI.UIFaceEar_bottom_get(this.ptr, this);
        return cPtr == 0L ? null : new VenusPoint(cPtr, false);
    }

    public FaceEar() {
        this(UIVenusJNI.new_UIFaceEar__SWIG_0(), true);
    }
}
