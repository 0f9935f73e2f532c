package com.renvivel.ycf.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * The smart-focus mask: what the user brushes on the drawing view marks the part of the photo
 * that stays sharp (add brush) or is taken off again (delete brush). Each processed stroke is a
 * step of the mask's undo and redo history. The effect filters read the mask as a bitmap.
 */
public class SmartFocusHelper {
    private static final SmartFocusHelper INSTANCE = new SmartFocusHelper();

    public enum brushMode {
        ADD_BRUSH_STATE, DEL_BRUSH_STATE
    }

    /** How the editor hands the mask back when it closes. */
    public enum editGetMaskMode {
        GET_ORI_FEATHER_MASK, CLEAR_ORI_FEATHER_MASK
    }

    public interface EditCallback {
        void onComplete();

        void onError();

        void onCancel();
    }

    private final List<Bitmap> history = new ArrayList<Bitmap>();
    private int current = -1;
    private brushMode mode = brushMode.ADD_BRUSH_STATE;
    private View drawingView;
    private Object editorPanel;
    private boolean editing;
    private List<Bitmap> savedHistory;

    public static SmartFocusHelper getInstance() {
        return INSTANCE;
    }

    /** The setting the drawing view shows the photo with: the photo as it is, the mask drawn over it. */
    public static DevelopSetting getDrawingSetting() {
        return DevelopSetting.getDefault();
    }

    public void setBrushMode(brushMode mode) {
        this.mode = mode;
    }

    public brushMode getBrushMode() {
        return mode;
    }

    public void setDrawingView(View view) {
        this.drawingView = view;
    }

    public void setEditorPanel(Object panel) {
        this.editorPanel = panel;
    }

    public void startEditing() {
        editing = true;
    }

    public void stopEditing() {
        editing = false;
    }

    /**
     * Takes what is drawn on the drawing view into the mask as a new step; with reset, the mask
     * becomes empty instead.
     */
    public synchronized void processMask(boolean reset, boolean feather, EditCallback callback) {
        Bitmap next;
        if (reset) {
            next = null;
        } else if (drawingView != null && drawingView.getWidth() > 0 && drawingView.getHeight() > 0) {
            next = Bitmap.createBitmap(drawingView.getWidth(), drawingView.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap previous = getBitmap();
            Canvas canvas = new Canvas(next);
            if (previous != null) {
                canvas.drawBitmap(previous, null, new android.graphics.Rect(0, 0, next.getWidth(), next.getHeight()), null);
            }
            drawingView.draw(canvas);
        } else {
            callback.onError();
            return;
        }
        while (history.size() > current + 1) {
            history.remove(history.size() - 1);
        }
        history.add(next);
        current = history.size() - 1;
        callback.onComplete();
    }

    /** The mask as last processed, or null when nothing is brushed. */
    public synchronized Bitmap getBitmap() {
        return current < 0 ? null : history.get(current);
    }

    /** The mask scaled by the square root of pixelCount / basePixelCount (a smaller export). */
    public synchronized Bitmap getBitmap(Integer basePixelCount, Integer pixelCount) {
        Bitmap mask = getBitmap();
        if (mask == null || basePixelCount == null || pixelCount == null || basePixelCount <= 0) {
            return mask;
        }
        double scale = Math.sqrt((double) pixelCount / basePixelCount);
        return Bitmap.createScaledBitmap(mask, Math.max(1, (int) (mask.getWidth() * scale)), Math.max(1, (int) (mask.getHeight() * scale)), true);
    }

    /** "Undo", "Redo" or "Reset": whether that action has anything to do. */
    public synchronized boolean isActionEnabled(String action) {
        if ("Undo".equals(action)) {
            return current >= 0;
        }
        if ("Redo".equals(action)) {
            return current < history.size() - 1;
        }
        return getBitmap() != null;
    }

    public synchronized void undo() {
        if (current >= 0) {
            current--;
        }
    }

    public synchronized void redo() {
        if (current < history.size() - 1) {
            current++;
        }
    }

    /** Keeps the history, so that a reset can be taken back until finishReset. */
    public synchronized void prepareReset() {
        savedHistory = new ArrayList<Bitmap>(history.subList(0, current + 1));
    }

    public synchronized void finishReset() {
        savedHistory = null;
    }

    /** Redraws the drawing view with the current mask. */
    public void refresh() {
        if (drawingView != null) {
            drawingView.postInvalidate();
        }
    }
}
