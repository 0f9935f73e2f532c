/*
 * Carries an image id, the direction of the move and the state the image arrived at. All three are
 * fixed at construction; in the code shown, EditSession.step creates these events with undo or
 * redo.
 */
package com.renvivel.ycf.kernelctrl.status;

/** Tells the listeners of StatusManager that an image moved to another entry of its history. */
public class ImageStateChangedEvent {
    public enum ActionDirection {
        /**
         * Of these values, only undo and redo are created in the code shown.
         */
        init, undo, redo, apply
    }

    private final long imageId;
    private final ActionDirection direction;
    private final ImageState imageState;

    public ImageStateChangedEvent(long imageId, ActionDirection direction, ImageState imageState) {
        this.imageId = imageId;
        this.direction = direction;
        this.imageState = imageState;
    }

    public long getImageId() {
        return imageId;
    }

    public ActionDirection getDirection() {
        return direction;
    }

    public ImageStateChangedEvent getStateInfo() {
        return this;
    }

    public ImageState getImageState() {
        return imageState;
    }
}
