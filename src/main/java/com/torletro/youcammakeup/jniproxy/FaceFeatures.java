package com.torletro.youcammakeup.jniproxy;

/**
 * Calls to delete free native memory only when owned is set. Zeroing ptr makes repeated delete and
 * finalize calls no-ops.
 */
public class FaceFeatures {
    protected transient boolean owned;
    private transient long ptr;
    protected FaceFeatures(long cPtr, boolean cMemoryOwn) {
        this.owned = cMemoryOwn;
        this.ptr = cPtr;
    }

    protected static long getCPtr(FaceFeatures obj) {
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
                UIVenusJNI.delete_UIFaceFeatures(this.ptr);
            }

            this.ptr = 0L;
        }

    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setLeftEye(FaceEye value) {
        UIVenusJNI.UIFaceFeatures_leftEye_set(this.ptr, this, FaceEye.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FaceEye getLeftEye() {
        long cPtr = UIVenusJNI.UIFaceFeatures_leftEye_get(this.ptr, this);
        return cPtr == 0L ? null : new FaceEye(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setRightEye(FaceEye value) {
        UIVenusJNI.UIFaceFeatures_rightEye_set(this.ptr, this, FaceEye.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FaceEye getRightEye() {
        long cPtr = UIVenusJNI.UIFaceFeatures_rightEye_get(this.ptr, this);
        return cPtr == 0L ? null : new FaceEye(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setLeftEar(FaceEar value) {
        UIVenusJNI.UIFaceFeatures_leftEar_set(this.ptr, this, FaceEar.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FaceEar getLeftEar() {
        long cPtr = UIVenusJNI.UIFaceFeatures_leftEar_get(this.ptr, this);
        return cPtr == 0L ? null : new FaceEar(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setRightEar(FaceEar value) {
        UIVenusJNI.UIFaceFeatures_rightEar_set(this.ptr, this, FaceEar.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FaceEar getRightEar() {
        long cPtr = UIVenusJNI.UIFaceFeatures_rightEar_get(this.ptr, this);
        return cPtr == 0L ? null : new FaceEar(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setLeftBrow(FeatureQuad value) {
        UIVenusJNI.UIFaceFeatures_leftBrow_set(this.ptr, this, FeatureQuad.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureQuad getLeftBrow() {
        long cPtr = UIVenusJNI.UIFaceFeatures_leftBrow_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureQuad(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setRightBrow(FeatureQuad value) {
        UIVenusJNI.UIFaceFeatures_rightBrow_set(this.ptr, this, FeatureQuad.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureQuad getRightBrow() {
        long cPtr = UIVenusJNI.UIFaceFeatures_rightBrow_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureQuad(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setLeftEyeTop(FeatureQuad value) {
        UIVenusJNI.UIFaceFeatures_leftEyeTop_set(this.ptr, this, FeatureQuad.getCPtr(value), value);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setRightEyeTop(FeatureQuad value) {
        UIVenusJNI.UIFaceFeatures_rightEyeTop_set(this.ptr, this, FeatureQuad.getCPtr(value), value);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setForehead(FeatureQuad value) {
        UIVenusJNI.UIFaceFeatures_forehead_set(this.ptr, this, FeatureQuad.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureQuad getForehead() {
        long cPtr = UIVenusJNI.UIFaceFeatures_forehead_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureQuad(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setLeftEyebrow(FeatureDozen value) {
        UIVenusJNI.UIFaceFeatures_leftEyebrow_set(this.ptr, this, FeatureDozen.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureDozen getLeftEyebrow() {
        long cPtr = UIVenusJNI.UIFaceFeatures_leftEyebrow_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureDozen(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setRightEyebrow(FeatureDozen value) {
        UIVenusJNI.UIFaceFeatures_rightEyebrow_set(this.ptr, this, FeatureDozen.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureDozen getRightEyebrow() {
        long cPtr = UIVenusJNI.UIFaceFeatures_rightEyebrow_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureDozen(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setLowerLip(FeatureQuadLips value) {
        UIVenusJNI.UIFaceFeatures_lowerLip_set(this.ptr, this, FeatureQuadLips.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureQuadLips getLowerLip() {
        long cPtr = UIVenusJNI.UIFaceFeatures_lowerLip_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureQuadLips(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setUpperLip(FeatureQuadLips value) {
        UIVenusJNI.UIFaceFeatures_upperLip_set(this.ptr, this, FeatureQuadLips.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureQuadLips getUpperLip() {
        long cPtr = UIVenusJNI.UIFaceFeatures_upperLip_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureQuadLips(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setLips(FeatureQuadLips value) {
        UIVenusJNI.UIFaceFeatures_lips_set(this.ptr, this, FeatureQuadLips.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureQuadLips getLips() {
        long cPtr = UIVenusJNI.UIFaceFeatures_lips_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureQuadLips(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setNose(FeatureDuo value) {
        UIVenusJNI.UIFaceFeatures_nose_set(this.ptr, this, FeatureDuo.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureDuo getNose() {
        long cPtr = UIVenusJNI.UIFaceFeatures_nose_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureDuo(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setChin(FeatureTriple value) {
        UIVenusJNI.UIFaceFeatures_chin_set(this.ptr, this, FeatureTriple.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureTriple getChin() {
        long cPtr = UIVenusJNI.UIFaceFeatures_chin_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureTriple(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setTopLip(FeatureSingle value) {
        UIVenusJNI.UIFaceFeatures_topLip_set(this.ptr, this, FeatureSingle.getCPtr(value), value);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setLeftCheek(FeatureSingle value) {
        UIVenusJNI.UIFaceFeatures_leftCheek_set(this.ptr, this, FeatureSingle.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureSingle getLeftCheek() {
        long cPtr = UIVenusJNI.UIFaceFeatures_leftCheek_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureSingle(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setRightCheek(FeatureSingle value) {
        UIVenusJNI.UIFaceFeatures_rightCheek_set(this.ptr, this, FeatureSingle.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureSingle getRightCheek() {
        long cPtr = UIVenusJNI.UIFaceFeatures_rightCheek_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureSingle(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setContour(FeatureDozen value) {
        UIVenusJNI.UIFaceFeatures_contour_set(this.ptr, this, FeatureDozen.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureDozen getContour() {
        long cPtr = UIVenusJNI.UIFaceFeatures_contour_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureDozen(cPtr, false);
    }

    /**
     * A null value passes a zero pointer; the fields are copied into this struct's own member.
     */
    public void setBlush(FeatureDozen value) {
        UIVenusJNI.UIFaceFeatures_blush_set(this.ptr, this, FeatureDozen.getCPtr(value), value);
    }

    /**
     * The returned object is created with owned=false: it views this struct's member.
     */
    public FeatureDozen getBlush() {
        long cPtr = UIVenusJNI.UIFaceFeatures_blush_get(this.ptr, this);
        return cPtr == 0L ? null : new FeatureDozen(cPtr, false);
    }

    public void setFlag(int value) {
        UIVenusJNI.UIFaceFeatures_flag_set(this.ptr, this, value);
    }

    public int getFlag() {
        return UIVenusJNI.UIFaceFeatures_flag_get(this.ptr, this);
    }

    public void setPart1(FaceEye value) {
        setLeftEye(value);
    }

    public FaceEye getPart1() {
        return getLeftEye();
    }

    public void setPart2(FaceEye value) {
        setRightEye(value);
    }

    public FaceEye getPart2() {
        return getRightEye();
    }

    public void setPart3(FeatureQuad value) {
        setLeftBrow(value);
    }

    public FeatureQuad getPart3() {
        return getLeftBrow();
    }

    public void setPart4(FeatureQuad value) {
        setRightBrow(value);
    }

    public FeatureQuad getPart4() {
        return getRightBrow();
    }

    public void setPart5(FeatureQuadLips value) {
        setLips(value);
    }

    public FeatureQuadLips getPart5() {
        return getLips();
    }

    public void setPart6(FeatureDozen value) {
        setContour(value);
    }

    public FeatureDozen getPart6() {
        return getContour();
    }

    public void setPart7(FeatureSingle value) {
        setLeftCheek(value);
    }

    public FeatureSingle getPart7() {
        return getLeftCheek();
    }

    public void setPart8(FeatureSingle value) {
        setRightCheek(value);
    }

    public FeatureSingle getPart8() {
        return getRightCheek();
    }

    public void setPart9(FaceEar value) {
        setLeftEar(value);
    }

    public FaceEar getPart9() {
        return getLeftEar();
    }

    public void setPart10(FaceEar value) {
        setRightEar(value);
    }

    public FaceEar getPart10() {
        return getRightEar();
    }

    public void setPart11(FeatureDuo value) {
        setNose(value);
    }

    public FeatureDuo getPart11() {
        return getNose();
    }

    /**
     * The public constructor allocates a new native struct and owns it.
     */
    public FaceFeatures() {
        this(UIVenusJNI.new_UIFaceFeatures__SWIG_0(), true);
    }

    /**
     * Copies every field of other into a new struct that this object owns.
     */
    public FaceFeatures(FaceFeatures other) {
        this(UIVenusJNI.new_UIFaceFeatures__SWIG_1(FaceFeatures.getCPtr(other), other), true);
    }

    /**
     * Compares every landmark of both feature sets.
     */
    public boolean isEqual(FaceFeatures other) {
        return UIVenusJNI.UIFaceFeatures_isEqual(this.ptr, this, FaceFeatures.getCPtr(other), other);
    }
}
