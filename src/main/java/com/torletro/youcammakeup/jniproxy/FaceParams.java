package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FaceParams implements EyebrowSettings {
    protected transient boolean owned;
    private transient long ptr;
    protected FaceParams(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FaceParams obj) {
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
                UIVenusJNI.delete_UIFaceParams(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setFaceRect(FaceRect value) {
        UIVenusJNI.UIFaceParams_faceRect_set(this.ptr, this, FaceRect.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FaceRect getFaceRect() {
        long cPtr = UIVenusJNI.UIFaceParams_faceRect_get(this.ptr, this);
        return cPtr == 0L ? null : new FaceRect(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setFaceFeatures(FaceFeatures value) {
        UIVenusJNI.UIFaceParams_faceFeatures_set(this.ptr, this, FaceFeatures.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FaceFeatures getFaceFeatures() {
        long cPtr = UIVenusJNI.UIFaceParams_faceFeatures_get(this.ptr, this);
        return cPtr == 0L ? null : new FaceFeatures(cPtr, false);
    }

    public void setBlurEnabled(boolean value) {
        UIVenusJNI.UIFaceParams_blurEnabled_set(this.ptr, this, value);
    }

    public boolean getBlurEnabled() {
        return UIVenusJNI.UIFaceParams_blurEnabled_get(this.ptr, this);
    }

    public void setBlurMode(int value) {
        UIVenusJNI.UIFaceParams_blurMode_set(this.ptr, this, value);
    }

    public int getBlurMode() {
        return UIVenusJNI.UIFaceParams_blurMode_get(this.ptr, this);
    }

    public void setBlurStrength(float value) {
        UIVenusJNI.UIFaceParams_blurStrength_set(this.ptr, this, value);
    }

    public float getBlurStrength() {
        return UIVenusJNI.UIFaceParams_blurStrength_get(this.ptr, this);
    }

    public void setBlurRadius(int value) {
        UIVenusJNI.UIFaceParams_blurRadius_set(this.ptr, this, value);
    }

    public int getBlurRadius() {
        return UIVenusJNI.UIFaceParams_blurRadius_get(this.ptr, this);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setBlurColor(ColorVector value) {
        UIVenusJNI.UIFaceParams_blurColor_set(this.ptr, this, ColorVector.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public ColorVector getBlurColor() {
        long cPtr = UIVenusJNI.UIFaceParams_blurColor_get(this.ptr, this);
        return cPtr == 0L ? null : new ColorVector(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setBlurStart(FeaturePosition value) {
        UIVenusJNI.UIFaceParams_blurStart_set(this.ptr, this, FeaturePosition.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeaturePosition getBlurStart() {
        long cPtr = UIVenusJNI.UIFaceParams_blurStart_get(this.ptr, this);
        return cPtr == 0L ? null : new FeaturePosition(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setBlurEnd(FeaturePosition value) {
        UIVenusJNI.UIFaceParams_blurEnd_set(this.ptr, this, FeaturePosition.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeaturePosition getBlurEnd() {
        long cPtr = UIVenusJNI.UIFaceParams_blurEnd_get(this.ptr, this);
        return cPtr == 0L ? null : new FeaturePosition(cPtr, false);
    }

    public void setMaskEnabled(boolean value) {
        UIVenusJNI.UIFaceParams_maskEnabled_set(this.ptr, this, value);
    }

    public boolean getMaskEnabled() {
        return UIVenusJNI.UIFaceParams_maskEnabled_get(this.ptr, this);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setMask(FeatureMask value) {
        UIVenusJNI.UIFaceParams_mask_set(this.ptr, this, FeatureMask.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureMask getMask() {
        long cPtr = UIVenusJNI.UIFaceParams_mask_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureMask(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setScale(FeatureScale value) {
        UIVenusJNI.UIFaceParams_scale_set(this.ptr, this, FeatureScale.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureScale getScale() {
        long cPtr = UIVenusJNI.UIFaceParams_scale_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureScale(cPtr, false);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureScale getOriginalScale() {
        long cPtr = UIVenusJNI.UIFaceParams_originalScale_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureScale(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setTexture(FeatureTexture value) {
        UIVenusJNI.UIFaceParams_texture_set(this.ptr, this, FeatureTexture.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureTexture getTexture() {
        long cPtr = UIVenusJNI.UIFaceParams_texture_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureTexture(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setHairGrad(FeatureQuad value) {
        UIVenusJNI.UIFaceParams_hairGrad_set(this.ptr, this, FeatureQuad.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureQuad getHairGrad() {
        long cPtr = UIVenusJNI.UIFaceParams_hairGrad_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureQuad(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setHairMask(FeatureQuad value) {
        UIVenusJNI.UIFaceParams_hairMask_set(this.ptr, this, FeatureQuad.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureQuad getHairMask() {
        long cPtr = UIVenusJNI.UIFaceParams_hairMask_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureQuad(cPtr, false);
    }

    public void setHairMaskEnabled(boolean value) {
        UIVenusJNI.UIFaceParams_hairMaskEnabled_set(this.ptr, this, value);
    }

    public boolean getHairMaskEnabled() {
        return UIVenusJNI.UIFaceParams_hairMaskEnabled_get(this.ptr, this);
    }

    public int getPendingIndex() {
        return UIVenusJNI.UIFaceParams_pendingIndex_get(this.ptr, this);
    }

    public boolean getPendingIndexSet() {
        return UIVenusJNI.UIFaceParams_pendingIndexSet_get(this.ptr, this);
    }

    public boolean getUsingLook() {
        return UIVenusJNI.UIFaceParams_usingLook_get(this.ptr, this);
    }

    public boolean getImageSizeNeeded() {
        return UIVenusJNI.UIFaceParams_imageSizeNeeded_get(this.ptr, this);
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FaceParams() {
        this(UIVenusJNI.new_UIFaceParams__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FaceParams(FaceParams other) {
        this(UIVenusJNI.new_UIFaceParams__SWIG_1(FaceParams.getCPtr(other), other), true);
    }

    public boolean isBlurEnabled() {
        return getBlurEnabled();
    }

    public boolean isMaskEnabled() {
        return getMaskEnabled();
    }

    public boolean isUsingLook() {
        return getUsingLook();
    }

    public boolean hasHairMask() {
        return getHairMaskEnabled();
    }

    public boolean hasPendingIndex() {
        return getPendingIndexSet();
    }

    public boolean needsImageSize() {
        return getImageSizeNeeded();
    }

    public void setFace(FaceRect rect, FaceFeatures features) {
        setFaceRect(rect);
        setFaceFeatures(features);
    }

    public void setBlur(int mode, float strength, int radius, ColorVector color, FeaturePosition start, FeaturePosition end) {
        setBlurEnabled(true);
        setBlurMode(mode);
        setBlurStrength(strength);
        setBlurRadius(radius);
        setBlurColor(color);
        setBlurStart(start);
        setBlurEnd(end);
    }

    public void readMask(FeatureMask out) {
        out.setBounds(getMask().getBounds());
        out.setEnabled(getMask().getEnabled());
    }

    public void readScale(FeatureScale out) {
        out.setValue(getScale().getValue());
    }

    public void readTexture(FeatureTexture out) {
        out.setId(getTexture().getId());
        out.setStrength(getTexture().getStrength());
    }

    /**
     * Puts the mask scale back to the value it had before any setScale.
     */
    public void loadOriginalMask() {
        setScale(getOriginalScale());
    }

    public void readHairMask(FeatureQuad grad, FeatureQuad mask) {
        copyQuad(getHairGrad(), grad);
        copyQuad(getHairMask(), mask);
    }

    public void setHairMask(FeatureQuad grad, FeatureQuad mask) {
        setHairGrad(grad);
        setHairMask(mask);
        setHairMaskEnabled(true);
    }

    private static void copyQuad(FeatureQuad from, FeatureQuad to) {
        to.setLeft(from.getLeft());
        to.setTop(from.getTop());
        to.setRight(from.getRight());
        to.setBottom(from.getBottom());
    }
}
