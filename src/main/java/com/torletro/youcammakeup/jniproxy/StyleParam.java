package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class StyleParam {
    protected transient boolean owned;
    private transient long ptr;
    protected StyleParam(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(StyleParam obj) {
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
                UIVenusJNI.delete_UIStyleParam(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setColor(int value) {
        UIVenusJNI.UIStyleParam_color_set(this.ptr, this, value);
    }

    public int getColor() {
        return UIVenusJNI.UIStyleParam_color_get(this.ptr, this);
    }

    public void setTexture(int value) {
        UIVenusJNI.UIStyleParam_texture_set(this.ptr, this, value);
    }

    public int getTexture() {
        return UIVenusJNI.UIStyleParam_texture_get(this.ptr, this);
    }

    public void setPosition(int value) {
        UIVenusJNI.UIStyleParam_position_set(this.ptr, this, value);
    }

    public int getPosition() {
        return UIVenusJNI.UIStyleParam_position_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public StyleParam() {
        this(UIVenusJNI.new_UIStyleParam__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public StyleParam(StyleParam other) {
        this(UIVenusJNI.new_UIStyleParam__SWIG_1(StyleParam.getCPtr(other), other), true);
    }
}
