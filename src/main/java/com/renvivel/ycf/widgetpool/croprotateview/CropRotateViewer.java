/*
 * Keeps the crop box in image pixels and maps it through the viewer's transform for drawing and
 * touch. setCropMode resets the box to the mode's ratio, and loadImage calls it for each new
 * photo. Touches move the whole box or one corner while clamping it to the photo. commitCrop
 * rounds the box and writes it as a crop parameter under the "global" command of the photo's
 * develop setting, creating both when absent.
 */
package com.renvivel.ycf.widgetpool.croprotateview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torletro.youcammakeup.jniproxy.CropParam;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.kernelctrl.dataeditcenter.CmdSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.croprotateview.CropRotateUtility.CropModeName;
import com.renvivel.ycf.widgetpool.panel.croppanel.CropPanel;

import java.util.List;

/**
 * Shows the photo with a crop box over it. The box is dragged by its corner nodes or moved as a
 * whole, and keeps the aspect ratio of the crop mode. commitCrop stores the box as the photo's
 * crop parameter.
 */
public class CropRotateViewer extends PanZoomViewer {

    /** The orientation, faces and rotation that the cropped photo keeps. */
    public static class CropInfo {
        /**
         * Reset by loadImage from the loaded image's orientation and faces, with rotation set back
         * to 0.
         */
        public UIImageOrientation orientation = UIImageOrientation.ImageRotate0;
        public List<VenusHelper.FaceData> faces;
        public int rotation;
    }

    /** Property id of the crop command in the photo's "global" develop pass. */
    private static final int CROP_PROPERTY_ID = 0;
    /**
     * Smallest side, in image pixels, that a corner drag can leave.
     */
    private static final float MIN_SIZE = 32f;

    public final CropInfo cropInfo = new CropInfo();

    /**
     * In image pixel coordinates, not view coordinates.
     */
    private final RectF cropRect = new RectF();
    /**
     * Translucent black shading drawn outside the box.
     */
    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Corner node bitmap; the active one marks the corner being dragged, and a null bitmap is not
     * drawn.
     */
    private Bitmap dot;
    private Bitmap dotActive;
    private CropPanel cropPanel;
    private CropModeName cropMode = CropModeName.FREE;
    /** Corner being dragged (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left), 4 for the whole box, -1 for none. */
    private int dragTarget = -1;
    private float lastX;
    private float lastY;

    public CropRotateViewer(Context context) {
        this(context, null);
    }

    public CropRotateViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
    }

    public void setNodeBitmaps(Bitmap dot, Bitmap dotActive, Bitmap line, Bitmap lineActive, Bitmap centerLine, Bitmap centerLineActive) {
        this.dot = dot;
        this.dotActive = dotActive;
    }

    public void setCropPanel(CropPanel cropPanel) {
        this.cropPanel = cropPanel;
    }

    @Override
    public void loadImage(long imageId, Object arg1, Object arg2) {
        super.loadImage(imageId, arg1, arg2);
        // Re-applies the current mode so the box fits the new photo's size instead of the old
        // one's.
        cropInfo.orientation = imageInfo.orientation;
        cropInfo.faces = imageInfo.faces;
        cropInfo.rotation = 0;
        setCropMode(cropMode);
    }

    /** Resets the box to the largest centred box of the mode's aspect ratio. */
    public void setCropMode(CropModeName mode) {
        // A null mode counts as FREE.
        cropMode = mode == null ? CropModeName.FREE : mode;
        float width = imageInfo.imageWidth;
        float height = imageInfo.imageHeight;
        Double ratio = aspectRatio();
        float boxWidth = width;
        float boxHeight = height;
        if (ratio != null && width > 0 && height > 0) {
            // Example: a 4000 by 3000 photo in a square mode has 1.33 above 1, so the box is 3000
            // by 3000 at (500, 0, 3500, 3000). With no ratio, or an empty photo, the box is the
            // whole photo.
            if (width / height > ratio) {
                boxWidth = (float) (height * ratio);
            } else {
                boxHeight = (float) (width / ratio);
            }
        }
        cropRect.set((width - boxWidth) / 2f, (height - boxHeight) / 2f, (width + boxWidth) / 2f, (height + boxHeight) / 2f);
        invalidate();
    }

    /** Width over height of the mode; null for a free box. */
    private Double aspectRatio() {
        if (cropMode == CropModeName.FREE) {
            return null;
        }
        if (cropMode == CropModeName.ORIGINAL) {
            return imageInfo.imageHeight == 0 ? null : (double) imageInfo.imageWidth / imageInfo.imageHeight;
        }
        if (cropMode == CropModeName.SQUARE) {
            return 1d;
        }
        // Other modes take their ratio from CropRotateUtility.ratios; a mode missing there gives
        // null and is dragged freely.
        return CropRotateUtility.ratios.get(cropMode);
    }

    /** The box in image pixels. */
    public RectF getCropRect() {
        // A copy, so callers cannot change the box through it.
        return new RectF(cropRect);
    }

    /**
     * Stores the box as the crop command of the photo. Returns false when there is nothing to
     * crop (no photo, or the box is the whole photo).
     */
    public boolean commitCrop(boolean animate) {
        long imageId = imageInfo.imageId;
        if (imageId == -1 || imageInfo.imageWidth <= 0 || imageInfo.imageHeight <= 0) {
            return false;
        }
        // Example: a box of (500.4, 0, 3499.6, 3000) gives 500, 0, 3500, 3000.
        int left = Math.round(cropRect.left);
        int top = Math.round(cropRect.top);
        int right = Math.round(cropRect.right);
        int bottom = Math.round(cropRect.bottom);
        // A box covering the whole photo stores nothing and returns false.
        if (left <= 0 && top <= 0 && right >= imageInfo.imageWidth && bottom >= imageInfo.imageHeight) {
            return false;
        }
        CropParam param = new CropParam();
        param.setImageWidth(imageInfo.imageWidth);
        param.setImageHeight(imageInfo.imageHeight);
        param.setLeft(left);
        param.setTop(top);
        param.setRight(right);
        param.setBottom(bottom);
        param.setAngle(0f);
        DevelopCenter center = DevelopCenter.getInstance();
        // Without a setting for this photo a default one is made. The crop then replaces any
        // earlier one under property 0 of the "global" command, and the setting is saved back.
        DevelopSetting setting = center.getDevelopSetting(imageId, false);
        if (setting == null) {
            setting = DevelopSetting.createDefault();
        }
        CmdSetting global = setting.get("global");
        if (global == null) {
            global = new CmdSetting();
            setting.put("global", global);
        }
        global.put(CROP_PROPERTY_ID, param);
        center.setDevelopSetting(imageId, setting);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getBitmap() == null) {
            return;
        }
        RectF box = new RectF(cropRect);
        getTransform().mapRect(box);
        // The outer rectangle runs clockwise and the box counter-clockwise, so under the default
        // winding fill their turns cancel inside the box and the mask shades only the outside.
        Path outside = new Path();
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(box, Path.Direction.CCW);
        canvas.drawPath(outside, maskPaint);
        canvas.drawRect(box, borderPaint);
        // Corners in the order dragTarget uses: top-left, top-right, bottom-right, bottom-left.
        float[] corners = {box.left, box.top, box.right, box.top, box.right, box.bottom, box.left, box.bottom};
        for (int i = 0; i < 4; i++) {
            Bitmap node = i == dragTarget ? dotActive : dot;
            if (node != null) {
                // Each node bitmap is centred on its corner.
                canvas.drawBitmap(node, corners[2 * i] - node.getWidth() / 2f, corners[2 * i + 1] - node.getHeight() / 2f, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix inverse = new Matrix();
        // A transform that cannot be inverted, such as zero scale, ignores the touch.
        if (!getTransform().invert(inverse)) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        // The touch point is now in image pixels, the same space as cropRect.
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragTarget = hitTest(point[0], point[1], event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // The whole box moves by the change since the previous event, while a dragged
                // corner follows the touch point itself.
                if (dragTarget == 4) {
                    moveBox(point[0] - lastX, point[1] - lastY);
                } else if (dragTarget >= 0) {
                    dragCorner(dragTarget, point[0], point[1]);
                }
                break;
            default:
                // Up, cancel and any other action end the drag.
                dragTarget = -1;
                break;
        }
        // Stored on every event, so the first move measures from the down point.
        lastX = point[0];
        lastY = point[1];
        invalidate();
        return true;
    }

    /** The corner within touch reach of the view point, else 4 inside the box, else -1. */
    private int hitTest(float x, float y, float viewX, float viewY) {
        RectF box = new RectF(cropRect);
        getTransform().mapRect(box);
        // Reach is 48 density-independent pixels, so the touch target keeps the same physical size
        // on each screen.
        float reach = 48f * getResources().getDisplayMetrics().density;
        float[] corners = {box.left, box.top, box.right, box.top, box.right, box.bottom, box.left, box.bottom};
        // Corners are tested in view pixels, in order 0 to 3, so when nodes overlap on a small box
        // the earlier corner wins.
        for (int i = 0; i < 4; i++) {
            if (Math.abs(viewX - corners[2 * i]) < reach && Math.abs(viewY - corners[2 * i + 1]) < reach) {
                return i;
            }
        }
        // A touch inside the box but away from the corners grabs the whole box; this test uses
        // image pixels.
        return cropRect.contains(x, y) ? 4 : -1;
    }

    private void moveBox(float dx, float dy) {
        // The move is clamped so the box stays inside the photo: with left at 100, a dx of -150
        // becomes -100.
        dx = Math.max(-cropRect.left, Math.min(dx, imageInfo.imageWidth - cropRect.right));
        dy = Math.max(-cropRect.top, Math.min(dy, imageInfo.imageHeight - cropRect.bottom));
        cropRect.offset(dx, dy);
    }

    /** Moves a corner, keeping the opposite corner fixed, the box inside the photo and the mode's ratio. */
    private void dragCorner(int corner, float x, float y) {
        // The corner opposite the dragged one stays fixed.
        float fixedX = corner == 0 || corner == 3 ? cropRect.right : cropRect.left;
        float fixedY = corner == 0 || corner == 1 ? cropRect.bottom : cropRect.top;
        x = Math.max(0, Math.min(x, imageInfo.imageWidth));
        y = Math.max(0, Math.min(y, imageInfo.imageHeight));
        // Width and height are distances from the fixed corner, never under MIN_SIZE. Passing the
        // fixed corner does not flip the box; it stays on the dragged corner's side.
        float width = Math.max(MIN_SIZE, Math.abs(x - fixedX));
        float height = Math.max(MIN_SIZE, Math.abs(y - fixedY));
        Double ratio = aspectRatio();
        if (ratio != null) {
            // The side that is too long is shortened to the ratio. Example: fixed corner (3500,
            // 3000) and touch (1000, 400) in a square mode give 2500 by 2600. The height becomes
            // 2500, so the box is (1000, 500, 3500, 3000).
            if (width / height > ratio) {
                width = (float) (height * ratio);
            } else {
                height = (float) (width / ratio);
            }
        }
        float left = corner == 0 || corner == 3 ? fixedX - width : fixedX;
        float top = corner == 0 || corner == 1 ? fixedY - height : fixedY;
        // If the minimum size pushes the box past an edge, for example a fixed right side at 20
        // with width 32, this drag step is ignored and the box keeps its last shape.
        if (left < 0 || top < 0 || left + width > imageInfo.imageWidth || top + height > imageInfo.imageHeight) {
            return;
        }
        cropRect.set(left, top, left + width, top + height);
    }
}
