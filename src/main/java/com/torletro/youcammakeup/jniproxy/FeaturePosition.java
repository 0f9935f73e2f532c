package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FeaturePosition {
    protected transient boolean owned;
    private transient long ptr;
    protected FeaturePosition(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FeaturePosition obj) {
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
                UIVenusJNI.delete_UIFeaturePosition(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setX(float value) {
        UIVenusJNI.UIFeaturePosition_x_set(this.ptr, this, value);
    }

    public float getX() {
        return UIVenusJNI.UIFeaturePosition_x_get(this.ptr, this);
    }

    public void setY(float value) {
        UIVenusJNI.UIFeaturePosition_y_set(this.ptr, this, value);
    }

    public float getY() {
        return UIVenusJNI.UIFeaturePosition_y_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FeaturePosition() {
        this(UIVenusJNI.new_UIFeaturePosition__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FeaturePosition(FeaturePosition other) {
        this(UIVenusJNI.new_UIFeaturePosition__SWIG_1(FeaturePosition.getCPtr(other), other), true);
    }
}
