package com.torletro.youperfect.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class EyelidMask {
    protected transient boolean owned;
    private transient long ptr;
    protected EyelidMask(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(EyelidMask obj) {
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
                JniBridgeJNI.delete_EyelidMask(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    public void setEnabled(boolean value) {
        JniBridgeJNI.EyelidMask_enabled_set(this.ptr, this, value);
    }

    public boolean getEnabled() {
        return JniBridgeJNI.EyelidMask_enabled_get(this.ptr, this);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setArea(EyeArea value) {
        JniBridgeJNI.EyelidMask_area_set(this.ptr, this, EyeArea.getCPtr(value), value);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setColor(RgbColor value) {
        JniBridgeJNI.EyelidMask_color_set(this.ptr, this, RgbColor.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public RgbColor getColor() {
        long cPtr = JniBridgeJNI.EyelidMask_color_get(this.ptr, this);
        return cPtr == 0L ? null : new RgbColor(cPtr, false);
    }

    public void setAlpha(int value) {
        JniBridgeJNI.EyelidMask_alpha_set(this.ptr, this, value);
    }

    public int getAlpha() {
        return JniBridgeJNI.EyelidMask_alpha_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public EyelidMask() {
        this(JniBridgeJNI.new_EyelidMask__SWIG_0(), true);
    }

    public EyelidMask(boolean enabled, EyeArea area, RgbColor color, int alpha) {
        this();
        setEnabled(enabled);
        setArea(area);
        setColor(color);
        setAlpha(alpha);
    }
}
