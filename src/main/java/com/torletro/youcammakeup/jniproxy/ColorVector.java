/*
 * Wraps a native color vector behind a raw pointer and an ownership flag. Colors are appended
 * through UIVenusJNI, and the native object is freed only if this wrapper owns it.
 */
package com.torletro.youcammakeup.jniproxy;

public class ColorVector {
    protected transient boolean owned;
    private transient long ptr;

    protected ColorVector(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(ColorVector obj) {
        // A null wrapper maps to pointer 0, so native code can tell that no vector was given.
        return obj == null ? 0L : obj.ptr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        if (this.ptr != 0L) {
            if (this.owned) {
                // The flag is cleared before the native delete, so a second delete or a later
                // finalize never frees the object again.
                this.owned = false;
                UIVenusJNI.delete_UIColorVector(this.ptr);
            }

            // The pointer is zeroed even when this wrapper does not own the object, so any later
            // delete returns at once.
            this.ptr = 0L;
        }

    }

    public ColorVector() {
        this(UIVenusJNI.new_UIColorVector__SWIG_0(), true);
    }

    public void add(RgbColor x) {
        UIVenusJNI.UIColorVector_add(this.ptr, this, RgbColor.getCPtr(x), x);
    }
}
