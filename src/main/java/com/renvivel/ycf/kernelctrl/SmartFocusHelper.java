package com.renvivel.ycf.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.widgetpool.panel.effectpanel.EffectEditorPanel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The smart-focus mask: what the user brushes on the fine-tune view marks the part of the photo
 * the effect applies to (add brush) or takes it off again (delete brush), in the photo's pixels.
 * Each stroke is a step of the mask's undo and redo history. The effect filters read the mask as a bitmap.
 */
public class SmartFocusHelper implements TouchGestureManager.OnMoveListener, TouchGestureManager.OnPressListener,
        TouchGestureManager.OnReleaseListener {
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
    private EffectEditorPanel editorPanel;
    private List<Bitmap> savedHistory;
    /** The mask as the finger brushes it, until the stroke ends. */
    private Bitmap stroke;
    private float lastX, lastY;
    /** The mask as the editor found it. */
    private Bitmap opened;
    /** The mask shows half through over the photo. */
    private final Paint shade = new Paint();

    private SmartFocusHelper() {
        shade.setAlpha(128);
    }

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

    public void setEditorPanel(EffectEditorPanel panel) {
        this.editorPanel = panel;
    }

    /** The touch session is the gesture manager's: its strokes brush the mask, which the fine-tune view shows over the photo. */
    public void startEditing() {
        opened = getBitmap();
        final ImageViewer viewer = viewer();
        if (viewer != null) {
            viewer.setForeground(new Drawable() {
                @Override
                public void draw(Canvas canvas) {
                    Bitmap mask = stroke != null ? stroke : getBitmap();
                    if (mask != null) {
                        canvas.drawBitmap(mask, viewer.getTransform(), shade);
                    }
                }

                @Override
                public void setAlpha(int alpha) {
                }

                @Override
                public void setColorFilter(ColorFilter filter) {
                }

                @Override
                public int getOpacity() {
                    return PixelFormat.TRANSLUCENT;
                }
            });
        }
        TouchGestureManager.getInstance().addMoveListener(this);
        TouchGestureManager.getInstance().addPressListener(this);
        TouchGestureManager.getInstance().addReleaseListener(this);
    }

    public void stopEditing() {
        TouchGestureManager.getInstance().removeMoveListener(this);
        TouchGestureManager.getInstance().removePressListener(this);
        TouchGestureManager.getInstance().removeReleaseListener(this);
    }

    /** The editor closes: its Close (GET_ORI_FEATHER_MASK) takes the mask back to what it was when the editor opened. */
    public synchronized void finishEditing(editGetMaskMode mode) {
        if (mode == editGetMaskMode.GET_ORI_FEATHER_MASK) {
            add(opened);
        }
    }

    /** Finger down (TouchGestureManager names it move): a stroke starts on a copy of the mask. */
    @Override
    public synchronized void onMove(float x, float y) {
        Bitmap photo = viewer() == null ? null : viewer().getBitmap();
        if (photo == null) {
            return;
        }
        stroke = getBitmap() != null ? getBitmap().copy(Bitmap.Config.ARGB_8888, true)
                : Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        lastX = x;
        lastY = y;
        onPress(x, y);
    }

    /** Finger moved: the brush (10dp across the view) is drawn from the last point, in the photo's pixels. */
    @Override
    public synchronized void onPress(float x, float y) {
        ImageViewer viewer = viewer();
        if (stroke == null || viewer == null) {
            return;
        }
        ImageViewer.ViewSpaceOffset from = viewer.convert(lastX, lastY, false);
        ImageViewer.ViewSpaceOffset to = viewer.convert(x, y, false);
        ImageViewer.ViewSpaceOffset edge = viewer.convert(x + Globals.dimensionToPixels(R.dimen.t10dp), y, false);
        Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
        brush.setColor(Color.WHITE);
        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setStrokeWidth(Math.max(1, Math.abs(edge.pointX - to.pointX) * stroke.getWidth()));
        if (mode == brushMode.DEL_BRUSH_STATE) {
            brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        new Canvas(stroke).drawLine(from.pointX * stroke.getWidth(), from.pointY * stroke.getHeight(),
                to.pointX * stroke.getWidth(), to.pointY * stroke.getHeight(), brush);
        lastX = x;
        lastY = y;
        refresh();
    }

    /** Finger up: the stroke is the mask's next step. */
    @Override
    public synchronized void onRelease(float x, float y) {
        onPress(x, y);
        if (stroke != null) {
            add(stroke);
            stroke = null;
            changed();
        }
    }

    /**
     * Fits the mask to the photo as a new step (it spreads over the neighbouring pixels of a like
     * colour); with reset, the mask becomes empty instead.
     */
    public synchronized void processMask(boolean reset, boolean feather, EditCallback callback) {
        Bitmap photo = viewer() == null ? null : viewer().getBitmap();
        if (!reset && photo == null) {
            callback.onError();
            return;
        }
        add(reset ? null : fit(photo, getBitmap()));
        callback.onComplete();
    }

    private void add(Bitmap next) {
        while (history.size() > current + 1) {
            history.remove(history.size() - 1);
        }
        history.add(next);
        current = history.size() - 1;
    }

    /** The mask grown from its painted pixels over each neighbour whose colour in the photo is within 24 a channel. */
    private static Bitmap fit(Bitmap photo, Bitmap mask) {
        int width = photo.getWidth(), height = photo.getHeight();
        int[] colours = new int[width * height], marks = new int[width * height];
        photo.getPixels(colours, 0, width, 0, 0, width, height);
        if (mask != null) {
            Bitmap.createScaledBitmap(mask, width, height, false).getPixels(marks, 0, width, 0, 0, width, height);
        }
        ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] >>> 24 != 0) {
                marks[i] = Color.WHITE;
                todo.add(i);
            }
        }
        while (!todo.isEmpty()) {
            int i = todo.poll();
            for (int j : new int[] {i - width, i + width, i % width > 0 ? i - 1 : -1, i % width < width - 1 ? i + 1 : -1}) {
                if (j >= 0 && j < marks.length && marks[j] >>> 24 == 0 && Math.abs(Color.red(colours[i]) - Color.red(colours[j])) <= 24
                        && Math.abs(Color.green(colours[i]) - Color.green(colours[j])) <= 24 && Math.abs(Color.blue(colours[i]) - Color.blue(colours[j])) <= 24) {
                    marks[j] = Color.WHITE;
                    todo.add(j);
                }
            }
        }
        return Bitmap.createBitmap(marks, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The mask as last processed, or null when nothing is brushed. */
    public synchronized Bitmap getBitmap() {
        return current < 0 ? null : history.get(current);
    }

    /** The mask at the size of the picture it is rendered with (the engine hands that picture's width and height). */
    public synchronized Bitmap getBitmap(Integer basePixelCount, Integer pixelCount) {
        Bitmap mask = getBitmap();
        if (mask == null || basePixelCount == null || pixelCount == null || basePixelCount <= 0 || pixelCount <= 0) {
            return mask;
        }
        return Bitmap.createScaledBitmap(mask, basePixelCount, pixelCount, true);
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
        changed();
    }

    public synchronized void redo() {
        if (current < history.size() - 1) {
            current++;
        }
        changed();
    }

    /** The fine-tune view shows the mask as it is now, and the editor's buttons follow its history. */
    private void changed() {
        refresh();
        if (editorPanel != null) {
            editorPanel.setUndoRedoResetEnabled(isActionEnabled("Undo"), isActionEnabled("Redo"), true);
        }
    }

    /** The effect panel leaves: the next one starts with no mask. */
    public synchronized void clear() {
        history.clear();
        current = -1;
    }

    /** Keeps the history, so that a reset can be taken back until finishReset. */
    public synchronized void prepareReset() {
        savedHistory = new ArrayList<Bitmap>(history.subList(0, current + 1));
    }

    public synchronized void finishReset() {
        savedHistory = null;
    }

    /** Redraws the fine-tune view with the current mask. */
    public void refresh() {
        if (viewer() != null) {
            viewer().postInvalidate();
        }
    }

    /** The fine-tune view, showing the photo the strokes lie on. */
    private static ImageViewer viewer() {
        EditViewActivity activity = Globals.getInstance().getEditActivity();
        return activity == null ? null : (ImageViewer) activity.findViewById(R.id.effectEditorPanelDrawingleView);
    }
}
