package com.renvivel.ycf.kernelctrl;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.panel.removal.RemovalFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native content-aware fill engine behind the removal brush. The user paints over
 * what is to disappear (the mask); apply fills each masked pixel from its surroundings, ring by
 * ring from the mask's edge inwards, with the average colour of its unmasked neighbours. It works
 * on a preview copy of the photo (StatusManager's preview id), keeps its fills for undo and redo,
 * and tells the removal panel when there is something to apply.
 */
public class ContentAwareFill implements TouchGestureManager.OnMoveListener, TouchGestureManager.OnPressListener,
        TouchGestureManager.OnReleaseListener {
    private static final ContentAwareFill INSTANCE = new ContentAwareFill();

    public enum brushMode {
        ADD_BRUSH_STATE, DEL_BRUSH_STATE
    }

    private RemovalFragment listener;
    private brushMode mode = brushMode.ADD_BRUSH_STATE;
    private boolean started;
    private long previewId = -1;
    private boolean[] mask;
    private float lastX, lastY;
    /** The photo before any fill, then each fill; current is the one shown. */
    private final List<ImageBuffer> fills = new ArrayList<ImageBuffer>();
    private int current;

    public static ContentAwareFill getInstance() {
        return INSTANCE;
    }

    public void setListener(RemovalFragment listener) {
        this.listener = listener;
    }

    public void start() {
        ImageBuffer photo = ViewEngine.getInstance().getImageBuffer(StatusManager.getInstance().getImageId(), 1.0, null);
        fills.clear();
        fills.add(photo);
        current = 0;
        mask = photo == null ? null : new boolean[(int) (photo.getWidth() * photo.getHeight())];
        previewId = ViewEngine.getInstance().setPreviewBuffer(photo);
        StatusManager.getInstance().setPreviewId(previewId);
        started = photo != null;
        if (listener != null) {
            listener.setApplyEnabled("Apply", false, false);
        }
    }

    public void stop() {
        if (started) {
            ViewEngine.getInstance().setPreviewBuffer(null);
            StatusManager.getInstance().setPreviewId(-1);
        }
        started = false;
        mask = null;
        fills.clear();
        current = 0;
    }

    public void attachTouch() {
        TouchGestureManager.getInstance().addMoveListener(this);
        TouchGestureManager.getInstance().addPressListener(this);
        TouchGestureManager.getInstance().addReleaseListener(this);
    }

    public void detachTouch() {
        TouchGestureManager.getInstance().removeMoveListener(this);
        TouchGestureManager.getInstance().removePressListener(this);
        TouchGestureManager.getInstance().removeReleaseListener(this);
    }

    public void setBrushMode(brushMode mode) {
        this.mode = mode;
    }

    /** Finger down (TouchGestureManager names it move). */
    @Override
    public void onMove(float x, float y) {
        lastX = x;
        lastY = y;
        paint(x, y);
    }

    /** Finger moved: the brush is stamped along the way from the last point. */
    @Override
    public void onPress(float x, float y) {
        int radius = Math.max(1, brushRadius());
        int steps = (int) Math.ceil(Math.hypot(x - lastX, y - lastY) * 2 / radius);
        for (int i = 1; i <= steps; i++) {
            paint(lastX + (x - lastX) * i / steps, lastY + (y - lastY) * i / steps);
        }
        lastX = x;
        lastY = y;
    }

    @Override
    public void onRelease(float x, float y) {
        onPress(x, y);
        if (listener != null && started) {
            listener.setApplyEnabled("Apply", hasMask(), true);
        }
    }

    /** Fills the painted area from its surroundings and shows the result. */
    public void apply() {
        if (started && hasMask()) {
            ImageBuffer photo = fills.get(current);
            int width = (int) photo.getWidth();
            int[] pixels = photo.getData().clone();
            fill(pixels, mask.clone(), width, pixels.length / width);
            ImageBuffer filled = new ImageBuffer(android.graphics.Bitmap.createBitmap(pixels, width, pixels.length / width,
                    android.graphics.Bitmap.Config.ARGB_8888));
            fills.subList(current + 1, fills.size()).clear();
            fills.add(filled);
            current++;
            java.util.Arrays.fill(mask, false);
            show();
        }
        if (listener != null) {
            listener.setApplyEnabled("Apply", false, true);
        }
    }

    /** Takes back the last fill of the removal panel. */
    public void undo() {
        if (current > 0) {
            current--;
            show();
        }
    }

    /** Makes the last undone fill again. */
    public void redo() {
        if (current < fills.size() - 1) {
            current++;
            show();
        }
    }

    /** The filled photo, or null when nothing was filled. */
    public ImageBuffer getImageBuffer() {
        return current > 0 ? fills.get(current) : null;
    }

    /** Each pass fills the masked pixels that touch unmasked ones, until none is left. */
    private static void fill(int[] pixels, boolean[] mask, int width, int height) {
        boolean progress = true;
        while (progress) {
            progress = false;
            boolean[] next = mask.clone();
            for (int i = 0; i < pixels.length; i++) {
                if (!mask[i]) {
                    continue;
                }
                int x = i % width, y = i / width, n = 0, a = 0, r = 0, g = 0, b = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < width && ny < height && !mask[ny * width + nx]) {
                            int c = pixels[ny * width + nx];
                            a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                            n++;
                        }
                    }
                }
                if (n > 0) {
                    pixels[i] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
                    next[i] = false;
                    progress = true;
                }
            }
            System.arraycopy(next, 0, mask, 0, mask.length);
        }
    }

    /** Marks (or, erasing, clears) the brush disc around a view point in the photo's mask. */
    private void paint(float viewX, float viewY) {
        ImageViewer viewer = viewer();
        if (!started || viewer == null) {
            return;
        }
        ImageBuffer photo = fills.get(current);
        int width = (int) photo.getWidth(), height = (int) photo.getHeight();
        ImageViewer.ViewSpaceOffset at = viewer.convert(viewX, viewY, false);
        ImageViewer.ViewSpaceOffset edge = viewer.convert(viewX + brushRadius(), viewY, false);
        float cx = at.pointX * width, cy = at.pointY * height;
        float radius = Math.abs(edge.pointX - at.pointX) * width;
        for (int y = Math.max(0, (int) (cy - radius)); y <= Math.min(height - 1, cy + radius); y++) {
            for (int x = Math.max(0, (int) (cx - radius)); x <= Math.min(width - 1, cx + radius); x++) {
                if (Math.hypot(x + 0.5f - cx, y + 0.5f - cy) <= radius) {
                    mask[y * width + x] = mode == brushMode.ADD_BRUSH_STATE;
                }
            }
        }
    }

    private boolean hasMask() {
        if (mask != null) {
            for (boolean m : mask) {
                if (m) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Half the panel's default brush size, in view pixels. */
    private int brushRadius() {
        return listener == null ? 0 : listener.getDefaultBrushSize() / 2;
    }

    /** Puts the current fill in the preview and shows it; the panel's undo, redo and Apply follow the fills. */
    private void show() {
        ViewEngine.getInstance().setImageBuffer(previewId, fills.get(current));
        ImageViewer viewer = viewer();
        if (viewer != null) {
            viewer.loadImage(previewId, null, null);
        }
        final EditViewActivity activity = Globals.getInstance().getEditActivity();
        final boolean canUndo = current > 0, canRedo = current < fills.size() - 1;
        final RemovalFragment panel = listener;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateUndoRedoState(canUndo, canUndo, canRedo);
                    if (panel != null) {
                        panel.setButtonEnabled(BaseEffectFragment.ButtonType.APPLY, canUndo);
                    }
                }
            });
        }
    }

    private static ImageViewer viewer() {
        EditViewActivity activity = Globals.getInstance().getEditActivity();
        return activity == null ? null : (ImageViewer) activity.findViewById(R.id.panZoomViewer);
    }
}
