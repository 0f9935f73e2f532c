// Stand-in for the native live face tracker.
package com.torletro.youcammakeup.core;

import android.graphics.Rect;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLStickerLiveFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native live face tracker: it reads the engine's placed face for each frame
 * and hands the live filter no tracking data.
 */
public class FaceTracker {
    private final MakeupEngine engine;
    private final CLMakeupLiveFilter filter;
    private final List<Integer> detected = new ArrayList<>();

    public FaceTracker(MakeupEngine engine, CLMakeupLiveFilter filter) {
        this.engine = engine;
        this.filter = filter;
    }

    /** True when the last frame has a face. */
    public boolean detect() {
        detected.clear();
        final Rect[] rects = new Rect[Math.max(1, engine.getMaxFaceCount())];
        final int count = engine.getFaceRects(rects) ? engine.getFaceCount() : 0;
        for (int i = 0; i < count; i++) detected.add(i);
        return count > 0;
    }

    public List<Integer> getDetectedFaceIndices() {
        return detected;
    }

    public void clearFaceData() {
        detected.clear();
    }

    public void applyFaceData() {
    }

    /** One sticker placement per face of the last frame, on the engine's frame size. */
    public List<CLStickerLiveFilter.StickerData> getFaceData() {
        final List<CLStickerLiveFilter.StickerData> faces = new ArrayList<>();
        for (int i = 0; i < detected.size(); i++) {
            final CLStickerLiveFilter.StickerData data = new CLStickerLiveFilter.StickerData();
            data.is_face_detected = true;
            data.frame_width = engine.getFrameWidth();
            data.frame_height = engine.getFrameHeight();
            faces.add(data);
        }
        return faces;
    }
}
