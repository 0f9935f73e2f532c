/*
 * Options for one beautifier task, built through the nested Builder: callers chain the with...
 * methods, forLook and compatible on a Builder, then call build() to copy the flags into final
 * fields. Each instance also records the image id that StatusManager reports at construction.
 * Package code can later attach a ready flag and an ImageBuffer view state.
 */
package com.renvivel.ycf.venus;

import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;

public final class BeautifierTaskInfo {
    /**
     * Read once at construction, so a task stays tied to the image that was current when build()
     * ran.
     */
    final long sessionId = StatusManager.getInstance().getImageId();
    private final boolean original;
    private final boolean hidden;
    private final boolean enhanced;
    private final boolean fastMode;
    private final boolean retouch;
    private final boolean smoothing;
    private final boolean ignoreNoFace;
    private final BeautifierTaskInfo.ResultBufferType bufferType;
    private final boolean allowNoFace;
    private boolean ready;
    private ImageBuffer viewState;

    /**
     * The builder flags are not copied name for name. withCompare feeds getOriginal, withOriginal
     * feeds getHidden, and withHidden feeds enhanced. compatible() (ignoreFaceOption) feeds
     * getAllowNoFace, while allowNoFaceOption feeds ignoreNoFace. Check this mapping before
     * renaming either side.
     */
    private BeautifierTaskInfo(Builder builder) {
        this.original = builder.compare;
        this.hidden = builder.original;
        this.enhanced = builder.hidden;
        this.fastMode = builder.fastMode;
        this.retouch = builder.retouchOption;
        this.smoothing = builder.smoothingOption;
        this.ignoreNoFace = builder.allowNoFaceOption;
        this.bufferType = builder.bufferType;
        this.allowNoFace = builder.ignoreFaceOption;
    }

    public static BeautifierTaskInfo.Builder builder() {
        return new BeautifierTaskInfo.Builder();
    }

    @Deprecated
    public boolean getHidden() {
        return this.hidden;
    }

    public boolean getOriginal() {
        return this.original;
    }

    boolean getFastMode() {
        return this.fastMode;
    }

    BeautifierTaskInfo.ResultBufferType getBufferType() {
        return this.bufferType;
    }

    public boolean getSmoothing() {
        return this.smoothing;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Set after construction by package code; getViewState returns null until then.
     */
    void setViewState(ImageBuffer viewState) {
        this.viewState = viewState;
    }

    public ImageBuffer getViewState() {
        return this.viewState;
    }

    boolean getAllowNoFace() {
        return this.allowNoFace;
    }

    public enum ResultBufferType {
        VENUS,
        ACCESSORY;

        private ResultBufferType() {
        }
    }

    public static final class Builder {
        private boolean compare;
        private boolean original;
        private boolean hidden;
        private boolean fastMode;
        private boolean smoothingOption;
        private boolean ignoreFaceOption;
        /**
         * Retouch and the no-face option start on and every other flag starts false. Each builder
         * method can only switch a flag on, never off.
         */
        private boolean retouchOption = true;
        private boolean allowNoFaceOption = true;
        /**
         * ACCESSORY unless forLook sets VENUS.
         */
        private BeautifierTaskInfo.ResultBufferType bufferType;

        public Builder() {
            this.bufferType = BeautifierTaskInfo.ResultBufferType.ACCESSORY;
        }

        public BeautifierTaskInfo.Builder withCompare() {
            this.compare = true;
            return this;
        }

        public BeautifierTaskInfo.Builder withOriginal() {
            this.original = true;
            return this;
        }

        public BeautifierTaskInfo.Builder withHidden() {
            this.hidden = true;
            return this;
        }

        public BeautifierTaskInfo.Builder withFastMode() {
            this.fastMode = true;
            return this;
        }

        public BeautifierTaskInfo.Builder withSmoothing() {
            this.smoothingOption = true;
            return this;
        }

        /** A whole look: its result is the makeup (venus) buffer. */
        public BeautifierTaskInfo.Builder forLook() {
            this.bufferType = BeautifierTaskInfo.ResultBufferType.VENUS;
            return this;
        }

        /** Keeps the photo's original eyebrows under the look where its face info has them. */
        public BeautifierTaskInfo.Builder compatible() {
            this.ignoreFaceOption = true;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current flags, so one builder can
         * produce several tasks, each with the image id current at its own build.
         */
        public BeautifierTaskInfo build() {
            return new BeautifierTaskInfo(this);
        }
    }
}
