package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FeatureTexture {
    protected transient boolean owned;
    private transient long ptr;
    protected FeatureTexture(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FeatureTexture obj) {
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
                UIVenusJNI.delete_UIFeatureTexture(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setId(int value) {
        UIVenusJNI.UIFeatureTexture_id_set(this.ptr, this, value);
    }

    public int getId() {
        return UIVenusJNI.UIFeatureTexture_id_get(this.ptr, this);
    }

    public void setStrength(float value) {
        UIVenusJNI.UIFeatureTexture_strength_set(this.ptr, this, value);
    }

    public float getStrength() {
        return UIVenusJNI.UIFeatureTexture_strength_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FeatureTexture() {
        this(UIVenusJNI.new_UIFeatureTexture__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FeatureTexture(FeatureTexture other) {
        this(UIVenusJNI.new_UIFeatureTexture__SWIG_1(FeatureTexture.getCPtr(other), other), true);
    }
}
