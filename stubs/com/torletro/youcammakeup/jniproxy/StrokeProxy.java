// Stand-in for the native stroke (brush mask) engine.
package com.torletro.youcammakeup.jniproxy;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native stroke (brush mask) engine. It records the strokes applied and keeps
 * undo/redo state; it draws no mask: the buffer it returns is empty and the object's rect, in
 * 0..1 of the picture, is the whole picture.
 */
public class StrokeProxy {
    private final List<AthenaStrokeType> strokes = new ArrayList<>();
    private int applied;
    private boolean dirty;

    public boolean applyStroke(AthenaStrokeType type, int resId) {
        while (strokes.size() > applied) strokes.remove(strokes.size() - 1);
        strokes.add(type);
        applied = strokes.size();
        dirty = true;
        return true;
    }

    public boolean hitTest(float x, float y) {
        return false;
    }

    public boolean isStrokeEmpty() {
        return applied == 0;
    }

    public boolean canUndo() {
        return applied > 0;
    }

    public boolean canRedo() {
        return applied < strokes.size();
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean hasPendingChanges() {
        return dirty;
    }

    public Object getBuffer(boolean chopped) {
        return ByteBuffer.allocate(0);
    }

    public Object getRect(boolean chopped) {
        return new RectF(0, 0, 1, 1);
    }

    public void release() {
        strokes.clear();
        applied = 0;
        dirty = false;
    }
}
