/*
 * Keeps an image's edit history as a list of SessionState entries with a cursor, current, which is
 * -1 while the list is empty. saveState drops everything after the cursor, swaps the current entry
 * out, appends the new entry and hands its pixels to the view engine. step swaps the current entry
 * out and the target in before it moves the cursor. A previewed baseState stands in for the
 * current entry's state until the next save, and pendingResult carries a full-size edit result
 * into the entry that the next save adds. Readers call loadSourceImage first, so the history is
 * seeded from the engine's source pixels on first use.
 */
package com.renvivel.ycf.kernelctrl.status;

import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The undo/redo history of one image. Each entry is a SessionState: the newest one keeps its
 * pixels in memory, older ones are swapped out to files under files/_imagebuffer_saved/<id>,
 * and a step back or forward swaps the entry it lands on in again.
 */
public class EditSession implements ImageStateSource {
    private static final String TAG = "EditSession";

    /**
     * Names the swap folder, keys the view engine's buffer, and fills state.id when a saved state
     * has none.
     */
    private final long imageId;
    /**
     * Entries in history order: index current is the one shown, and any later ones are redo steps.
     */
    private final List<SessionState> entries = new ArrayList<SessionState>();
    private final List<Object> editRecord = new ArrayList<Object>();
    /**
     * A single thread, so work handed out through getExecutor runs one task at a time, in the
     * order it was submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * -1 means there is no entry yet; canUndo, canRedo and step all test it before indexing
     * entries.
     */
    private int current = -1;
    /**
     * Sequence number for each new SessionState. It only grows, so a replaced entry gets a fresh
     * number and never reuses the old one.
     */
    private int count;
    /**
     * Set by setState and cleared by saveState and release; while it is non-null, getCurrentState
     * returns it instead of the current entry's state.
     */
    private ImageState baseState;
    /**
     * Set by updateResult, used in place of the next saved buffer, and released by
     * dropPendingResult on undo, redo or release.
     */
    private ImageBuffer pendingResult;

    public EditSession(long imageId) {
        this.imageId = imageId;
    }

    public long getImageId() {
        return imageId;
    }

    @Override
    public String getSessionFolder() {
        // Created on demand under the app's files directory; a failed mkdirs is only logged, and
        // the path is still returned.
        File folder = new File(PfCommon.getContext().getFilesDir(), "_imagebuffer_saved/" + imageId);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.error(TAG, "[getSessionFolder] cannot create " + folder);
        }
        return folder.getPath();
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    /** The newest state; a session answers its photo's own state before any edit (its history starts from the photo). */
    @Override
    public synchronized ImageState getCurrentState() {
        loadSourceImage();
        // Example: with entries [A, B], current 1 and no preview, this gives B's state; after
        // setState(P) it gives P until the next save.
        return baseState != null || current < 0 ? baseState : entries.get(current).getState();
    }

    @Override
    public ImageState getImageState() {
        return getCurrentState();
    }

    @Override
    public List<?> getBestFaceEffects() {
        ImageState state = getCurrentState();
        return state == null ? null : state.bestFaceEffects;
    }

    public ImageState getPreviewInfo() {
        return getCurrentState();
    }

    public ImageState getFaceInfo() {
        ImageState state = getCurrentState();
        return state == null || state.faces == null ? null : state;
    }

    public ImageState getCurrentImageState() {
        return getCurrentState();
    }

    /** A previewed state without pixels of its own, shown over the current entry until null resets it. */
    @Override
    public synchronized void setState(ImageState state) {
        baseState = state;
    }

    @Override
    public synchronized boolean saveState(ImageState state, ImageBuffer buffer) {
        if (state == null || buffer == null) {
            Log.error(TAG, "[saveState] state or buffer is null");
            return false;
        }
        // A pending full-size result takes the place of the buffer passed in, and it is consumed
        // here so that it lands in exactly one entry.
        if (pendingResult != null) {
            buffer = pendingResult;
            pendingResult = null;
        }
        // Saving after an undo discards the redo entries and their swap files: with entries [A, B,
        // C] and current 0, B and C are removed and the new entry becomes index 1.
        clearEntries(current + 1);
        // The outgoing entry is written out before the new one takes over memory. If that fails,
        // nothing is added, although the redo entries are already gone.
        if (current >= 0 && !entries.get(current).swapOut()) {
            Log.error(TAG, "[saveState] swapOut failed");
            return false;
        }
        if (state.id < 0) {
            state.id = imageId;
        }
        SessionState entry = new SessionState(this, count++, state, buffer, false);
        // The back link lets ImageState.getBuffer reach these pixels.
        state.entry = entry;
        baseState = null;
        entries.add(entry);
        current = entries.size() - 1;
        // The view engine answers the current state's pixels to the viewers.
        ViewEngine.getInstance().setImageBuffer(imageId, buffer);
        return true;
    }

    @Override
    public void applyState(ImageState state, ImageBuffer buffer) {
        saveState(state, buffer);
    }

    public void addImageState(ImageState state, ImageBuffer buffer) {
        saveState(state, buffer);
    }

    public void commitState(ImageState state, ImageBuffer buffer) {
        saveState(state, buffer);
    }

    public void setImage(ImageState state, ImageBuffer buffer) {
        saveState(state, buffer);
    }

    /** A large photo's full-size result of the edit on the current entry: the entry that the edit adds next holds it. */
    public void updateImageState(ImageState state, ImageBuffer buffer) {
        updateState(state, buffer);
    }

    public void updateState(ImageState state, ImageBuffer buffer) {
        // The incoming buffer is copied, so the caller keeps its own buffer; the copy is what
        // updateResult holds and later releases.
        ImageBuffer result = new ImageBuffer();
        result.copyFrom(buffer);
        updateResult(current, result);
    }

    public void updateImage(ImageState state, ImageBuffer buffer) {
        saveState(state, buffer);
    }

    /** Puts new pixels into the entry at index, keeping its state. */
    public synchronized void replaceBuffer(int index, ImageBuffer buffer) {
        if (index < 0 || index >= entries.size() || buffer == null) {
            Log.error(TAG, "[replaceBuffer] invalid index " + index);
            return;
        }
        ImageState state = entries.get(index).getState();
        // The old entry gives up its pixels and returns its swap file path, and that file is
        // deleted before the replacement is built.
        String path = entries.get(index).release();
        new File(path).delete();
        SessionState entry = new SessionState(this, count++, state, buffer, false);
        state.entry = entry;
        entries.set(index, entry);
        // Only the current entry stays in memory, so a replaced past or redo entry is written out
        // straight away.
        if (index != current) {
            entry.swapOut();
        }
    }

    public void updateState(int index, ImageBuffer buffer) {
        replaceBuffer(index, buffer);
    }

    public void setImageBuffer(int index, ImageBuffer buffer) {
        replaceBuffer(index, buffer);
    }

    public void putBuffer(int index, ImageBuffer buffer) {
        replaceBuffer(index, buffer);
    }

    /**
     * The result of an edit made on the entry at index (the current one): the entry that the edit
     * adds next holds these pixels, and the entry at index keeps its own for undo.
     */
    public synchronized void updateResult(int index, ImageBuffer buffer) {
        // Passing the buffer that is already pending keeps it; any other pending result is
        // released first.
        if (pendingResult != buffer) {
            dropPendingResult();
        }
        // Only a result for the current entry is kept; for any other index, nothing stays pending.
        pendingResult = index == current ? buffer : null;
    }

    @Override
    public synchronized boolean canUndo() {
        // The first entry has nothing before it, so undo needs current to be at least 1.
        return current > 0;
    }

    @Override
    public synchronized boolean canSave() {
        ImageState state = getCurrentState();
        // Saving is possible once there is an entry to undo, or when the current state is marked
        // edited or was made by a panel.
        return canUndo() || (state != null && (state.edited || state.panel != null));
    }

    @Override
    public synchronized boolean canRedo() {
        // True only when entries exist after the cursor, for example after an undo and before any
        // new save.
        return current >= 0 && current < entries.size() - 1;
    }

    @Override
    public ImageStateChangedEvent undo() {
        return step(-1, ImageStateChangedEvent.ActionDirection.undo);
    }

    @Override
    public ImageStateChangedEvent loadStateChangedEvent() {
        return step(1, ImageStateChangedEvent.ActionDirection.redo);
    }

    public ImageStateChangedEvent redo() {
        return loadStateChangedEvent();
    }

    private synchronized ImageStateChangedEvent step(int delta, ImageStateChangedEvent.ActionDirection direction) {
        int target = current + delta;
        // An empty history or a target out of range changes nothing and returns null, which
        // UndoTask reports as an error.
        if (current < 0 || target < 0 || target >= entries.size()) {
            return null;
        }
        // The current entry is written out before the target is read back. If either step fails,
        // current stays where it was and null is returned.
        if (!entries.get(current).swapOut() || !entries.get(target).swapIn()) {
            Log.error(TAG, "[step] swap failed, " + direction);
            return null;
        }
        current = target;
        // A pending result belonged to the entry being left, so it is released.
        dropPendingResult();
        // The entry's pixels go to the view engine, and then this method drops its own reference
        // to them.
        ImageBuffer pixels = entries.get(current).getImageWrapper();
        if (pixels != null) {
            ViewEngine.getInstance().setImageBuffer(imageId, pixels);
            pixels.release();
        }
        return new ImageStateChangedEvent(imageId, direction, entries.get(current).getState());
    }

    public synchronized int getCurrentIndex() {
        return current;
    }

    public int getStateId() {
        return getCurrentIndex();
    }

    public synchronized int getLatestStateIndex() {
        return entries.size() - 1;
    }

    @Override
    public synchronized SessionState getSessionState() {
        return current < 0 ? null : entries.get(current);
    }

    public SessionState getPhotoQualityState() {
        return getSessionState();
    }

    /** The current entry's pixels (a previewed state has none of its own), with no extra reference; null when the history is empty. */
    public synchronized ImageBuffer getCurrentBuffer() {
        // Seeds the history first, so a session that is still empty can answer the source pixels.
        loadSourceImage();
        return current < 0 ? null : entries.get(current).getState().getBuffer();
    }

    public EditSession getCurrentEntry() {
        return this;
    }

    public EditSession getLatestState() {
        return this;
    }

    public EditSession getCurrentImage() {
        return this;
    }

    public EditSession getBufferCache() {
        return this;
    }

    public EditSession getBufferManager() {
        return this;
    }

    public EditSession getSessionManager() {
        return this;
    }

    public EditSession getImageInfo() {
        return this;
    }

    public EditSession getSessionRecord() {
        return this;
    }

    public ImageBuffer getBuffer() {
        return getCurrentBuffer();
    }

    public ImageBuffer getImageBuffer() {
        return getCurrentBuffer();
    }

    public ImageBuffer getLargePhoto() {
        return getCurrentBuffer();
    }

    public ImageBuffer getSourceImage() {
        return getCurrentBuffer();
    }

    public List<Object> getEditRecord() {
        return editRecord;
    }

    /** Starts the history from the engine's source pixels when it is still empty. */
    public synchronized void loadSourceImage() {
        // Any existing entry means the history is already seeded, so this runs only on an empty
        // history.
        if (current >= 0) {
            return;
        }
        // Source pixels at full scale, 1.0.
        ImageBuffer source = ViewEngine.getInstance().getOriginalBuffer(imageId, 1.0, null);
        if (source == null) {
            Log.error(TAG, "[loadSourceImage] no source for " + imageId);
            return;
        }
        // A state already previewed through setState becomes the first entry's state; otherwise a
        // state is built with the source's width and height.
        ImageState state = baseState != null ? baseState : ImageState.builder().setImageId(imageId)
                .setWidth(source.getWidth()).setHeight(source.getHeight()).build();
        saveState(state, source);
        // The reference from getOriginalBuffer is released once saveState has stored the entry.
        source.release();
    }

    public void initSession() {
        loadSourceImage();
    }

    public void initCurrentState() {
        loadSourceImage();
    }

    public void initLatestState() {
        loadSourceImage();
    }

    private void clearEntries(int from) {
        // Removes entries from the end down to index from, deleting each entry's swap file when
        // release returns a path.
        while (entries.size() > from) {
            String path = entries.remove(entries.size() - 1).release();
            if (path != null) {
                new File(path).delete();
            }
        }
    }

    private void dropPendingResult() {
        if (pendingResult != null) {
            pendingResult.release();
            pendingResult = null;
        }
    }

    @Override
    public synchronized void release() {
        // Every entry and its file are removed, so a later read seeds the history again through
        // loadSourceImage.
        clearEntries(0);
        current = -1;
        baseState = null;
        dropPendingResult();
    }
}
