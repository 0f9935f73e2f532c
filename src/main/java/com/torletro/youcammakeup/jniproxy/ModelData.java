package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class ModelData extends WigConfig {
    protected transient boolean owned;
    private transient long ptr;
    /**
     * The base proxy views the same struct without owning it.
     */
    protected ModelData(long cPtr, boolean cMemoryOwn) {
        super(cPtr, false);
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(ModelData obj) {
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
                UIVenusJNI.delete_UIModelData(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setPath(String value) {
        UIVenusJNI.UIModelData_path_set(this.ptr, this, value);
    }

    public String getPath() {
        return UIVenusJNI.UIModelData_path_get(this.ptr, this);
    }

    public void setScale(float value) {
        UIVenusJNI.UIModelData_scale_set(this.ptr, this, value);
    }

    public float getScale() {
        return UIVenusJNI.UIModelData_scale_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public ModelData() {
        this(UIVenusJNI.new_UIModelData__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public ModelData(ModelData other) {
        this(UIVenusJNI.new_UIModelData__SWIG_1(ModelData.getCPtr(other), other), true);
    }
}
