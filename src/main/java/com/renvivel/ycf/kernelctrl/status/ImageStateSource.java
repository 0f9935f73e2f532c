package com.renvivel.ycf.kernelctrl.status;

import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;

import java.util.List;
import java.util.concurrent.Executor;

/** The edit history of one image, as StatusManager hands it out (an EditSession). */
public interface ImageStateSource {
    ImageState getCurrentState();

    ImageState getImageState();

    /** The face info (faces and original eyebrows) of the current state, or null. */
    ImageState getFaceInfo();

    /** The best-face effects of the current state, or null. */
    List<?> getBestFaceEffects();

    /** The state shown in the preview: the current one. */
    ImageState getPreviewInfo();

    void setState(ImageState state);

    /** Adds a state with its pixels as the newest entry; the redo entries are dropped. */
    boolean saveState(ImageState state, ImageBuffer buffer);

    void applyState(ImageState state, ImageBuffer buffer);

    boolean canUndo();

    boolean canRedo();

    /** Whether there is an edit to save: a state made by an edit panel. */
    boolean canSave();

    /** Steps one entry back and loads its pixels from disk. */
    ImageStateChangedEvent undo();

    /** Steps one entry forward (redo) and loads its pixels from disk. */
    ImageStateChangedEvent loadStateChangedEvent();

    SessionState getSessionState();

    String getSessionFolder();

    Executor getExecutor();

    void release();
}
