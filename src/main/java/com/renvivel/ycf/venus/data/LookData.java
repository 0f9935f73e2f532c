/*
 * Makeup parameters per feature for a look: eyebrow, eye shadow, eyeliner, lipstick and blush,
 * each a LookParams that may be null. LookData never hands out or keeps a caller's LookParams:
 * setters store a copy, getters return a copy, and the copy constructor copies each feature in
 * turn. LookParams.copy builds new VenusPoint and StyleParam objects through their copy
 * constructors.
 */
package com.renvivel.ycf.venus.data;

import com.torletro.youcammakeup.jniproxy.StyleParam;
import com.torletro.youcammakeup.jniproxy.VenusPoint;

public class LookData {
    public static class LookParams {
        public boolean enabled;
        public boolean visible;
        public boolean locked;
        public String name;
        public int intensity;
        public VenusPoint shape;
        public VenusPoint color;
        public VenusPoint texture;
        public VenusPoint position;
        public StyleParam style;
        public boolean flipped;

        /**
         * Delegates to copy() instead of Object.clone, so the result is always a plain LookParams
         * built field by field.
         */
        @Override
        public Object clone() {
            return this.copy();
        }

        /**
         * Primitives and the name reference are assigned directly. Each non-null point or style
         * gets a new object, and null stays null.
         */
        public LookParams copy() {
            LookParams params = new LookParams();
            params.enabled = this.enabled;
            params.visible = this.visible;
            params.locked = this.locked;
            params.name = this.name;
            params.intensity = this.intensity;
            params.shape = this.shape != null ? new VenusPoint(this.shape) : null;
            params.color = this.color != null ? new VenusPoint(this.color) : null;
            params.texture = this.texture != null ? new VenusPoint(this.texture) : null;
            params.position = this.position != null ? new VenusPoint(this.position) : null;
            params.style = this.style != null ? new StyleParam(this.style) : null;
            params.flipped = this.flipped;
            return params;
        }

        public LookParams() {
        }
    }

    private LookData.LookParams eyebrow;
    private LookData.LookParams eyeShadow;
    private LookData.LookParams eyeLiner;
    private LookData.LookParams lipstick;
    private LookData.LookParams blush;
    /**
     * Starts true and is carried over by the copy constructor.
     */
    private boolean valid = true;

    public LookData() {
    }

    /**
     * other must be non-null; feature slots that are null in other stay null here.
     */
    public LookData(LookData other) {
        this.eyebrow = other.eyebrow != null ? other.eyebrow.copy() : null;
        this.eyeShadow = other.eyeShadow != null ? other.eyeShadow.copy() : null;
        this.eyeLiner = other.eyeLiner != null ? other.eyeLiner.copy() : null;
        this.lipstick = other.lipstick != null ? other.lipstick.copy() : null;
        this.blush = other.blush != null ? other.blush.copy() : null;
        this.valid = other.valid;
    }

    /**
     * params must be non-null, since copy() is called on it, so these setters cannot reset a slot
     * to null.
     */
    public void setEyebrow(LookData.LookParams params) {
        this.eyebrow = params.copy();
    }

    public void setEyeShadow(LookData.LookParams params) {
        this.eyeShadow = params.copy();
    }

    public void setEyeLiner(LookData.LookParams params) {
        this.eyeLiner = params.copy();
    }

    public void setLipstick(LookData.LookParams params) {
        this.lipstick = params.copy();
    }

    public void setBlush(LookData.LookParams params) {
        this.blush = params.copy();
    }

    /**
     * Null when the slot was never set, otherwise a fresh copy the caller may change freely.
     */
    public LookData.LookParams getEyebrow() {
        return this.eyebrow != null ? this.eyebrow.copy() : null;
    }

    public LookData.LookParams getEyeShadow() {
        return this.eyeShadow != null ? this.eyeShadow.copy() : null;
    }

    public LookData.LookParams getEyeLiner() {
        return this.eyeLiner != null ? this.eyeLiner.copy() : null;
    }

    public LookData.LookParams getLipstick() {
        return this.lipstick != null ? this.lipstick.copy() : null;
    }

    public LookData.LookParams getBlush() {
        return this.blush != null ? this.blush.copy() : null;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
