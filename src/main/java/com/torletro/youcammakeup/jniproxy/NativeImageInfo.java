/*
 * Wraps a native image-info struct holding width, height and channel count, each read and written
 * through a UIVenusJNI call on ptr. NativeImageUtils.readImageInfo fills one from a file's header
 * and always sets channels to 4. The public constructor owns its struct; the protected constructor
 * can wrap a pointer without owning it.
 */
package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class NativeImageInfo {
    protected transient boolean owned;
    private transient long ptr;
    protected NativeImageInfo(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    /**
     * Returns 0 for null, so a JNI call that takes this proxy gets a zero pointer instead of a
     * NullPointerException.
     */
    protected static long getCPtr(NativeImageInfo obj) {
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
                UIVenusJNI.delete_UINativeImageInfo(this.ptr);
            }

            // Cleared even when the struct is not owned, so a viewing proxy also stops passing the
            // address.
            this.ptr = 0L;
        }

    }

    /**
     * After delete, this and every other accessor pass a zero ptr to the native call.
     */
    public void setWidth(int value) {
        UIVenusJNI.UINativeImageInfo_width_set(this.ptr, this, value);
    }

    public int getWidth() {
        return UIVenusJNI.UINativeImageInfo_width_get(this.ptr, this);
    }

    public void setHeight(int value) {
        UIVenusJNI.UINativeImageInfo_height_set(this.ptr, this, value);
    }

    public int getHeight() {
        return UIVenusJNI.UINativeImageInfo_height_get(this.ptr, this);
    }

    public void setChannels(int value) {
        UIVenusJNI.UINativeImageInfo_channels_set(this.ptr, this, value);
    }

    public int getChannels() {
        return UIVenusJNI.UINativeImageInfo_channels_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public NativeImageInfo() {
        this(UIVenusJNI.new_UINativeImageInfo__SWIG_0(), true);
    }
}
