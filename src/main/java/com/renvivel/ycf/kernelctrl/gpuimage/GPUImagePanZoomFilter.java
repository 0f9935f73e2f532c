package com.renvivel.ycf.kernelctrl.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.torletro.clgpuimage.CLBaseFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The last filter of the edit preview: it runs the effect filters on the picture and draws the
 * result panned and zoomed into the view, optionally only inside a brushed mask. The GL work
 * happens in the renderer; the filter holds what it draws with and the last frame it drew.
 */
public class GPUImagePanZoomFilter extends CLBaseFilter {
    public enum MaskMode {
        NONE, MASKIMAGE, GET_ORI_FEATHER_MASK, CLEAR_ORI_FEATHER_MASK
    }

    private final int viewWidth;
    private final int viewHeight;
    private final List<CLBaseFilter> filters = new ArrayList<CLBaseFilter>();
    private final List<CLBaseFilter> mergedFilters = new ArrayList<CLBaseFilter>();
    private final Matrix panZoomMatrix = new Matrix();
    private final Matrix transformMatrix = new Matrix();
    private Bitmap maskBitmap;
    private final boolean effectValid;
    private MaskMode maskMode = MaskMode.NONE;
    private boolean maskEnabled;
    private boolean maskInverted;
    private boolean panEnabled = true;
    private boolean keepZoom;
    private float maskRadius;
    private float strength = 1f;
    private float panX;
    private float panY;
    private ByteBuffer mask;
    private ByteBuffer imageBuffer;
    private List<String> tags;
    private Bitmap lastFrame;

    public GPUImagePanZoomFilter(int viewWidth, int viewHeight, Bitmap maskBitmap, boolean effectValid) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.maskBitmap = maskBitmap;
        this.effectValid = effectValid;
    }

    public void setFilters(List<CLBaseFilter> filters, boolean blend, MaskMode maskMode) {
        this.filters.clear();
        this.filters.addAll(filters);
        this.maskMode = maskMode;
        keep("blend", blend);
    }

    public List<CLBaseFilter> getFilters() {
        return filters;
    }

    public void setMergedFilters(List<CLBaseFilter> merged) {
        mergedFilters.clear();
        if (merged != null) {
            mergedFilters.addAll(merged);
        }
    }

    public void setImageBuffer(ByteBuffer buffer) {
        this.imageBuffer = buffer;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /** How much of the effect shows, 0 to 1. */
    public void setStrength(float strength) {
        this.strength = strength;
    }

    /** How much of the original shows, 0 to 1 (the opposite of strength). */
    public void setIntensity(float intensity) {
        this.strength = 1f - intensity;
    }

    public void resetStrength() {
        this.strength = 1f;
    }

    public float getStrength() {
        return strength;
    }

    public void setPanZoomMatrix(Matrix matrix) {
        panZoomMatrix.set(matrix);
    }

    public void setTransformMatrix(Matrix matrix) {
        transformMatrix.set(matrix);
    }

    public Matrix getPanZoomMatrix() {
        return panZoomMatrix;
    }

    /** The next build keeps the current zoom instead of fitting the picture again. */
    public void keepZoom() {
        keepZoom = true;
    }

    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public void panBy(float dx, float dy) {
        if (panEnabled) {
            panX += dx;
            panY += dy;
        }
    }

    public void panTo(int x, int y) {
        if (panEnabled) {
            panX = x;
            panY = y;
        }
    }

    public void setMaskMode(MaskMode mode) {
        this.maskMode = mode;
    }

    public void setMaskEnabled(boolean enabled) {
        maskEnabled = enabled;
    }

    public void setMaskRadius(float relativeRadius) {
        maskRadius = relativeRadius;
    }

    public void setMask(ByteBuffer mask) {
        this.mask = mask;
    }

    public void resetMask() {
        mask = null;
        maskInverted = false;
    }

    public void invertMask() {
        maskInverted = !maskInverted;
    }

    /** Takes the mask's current state into the next frame. */
    public void updateMask() {
        keep("mask", new Object[]{maskMode, maskEnabled, maskInverted, maskRadius, mask});
    }

    public void refreshMask() {
        updateMask();
    }

    /** Runs the effect filters on the picture; the result is the frame captureBitmap returns. */
    @Override
    public Bitmap apply(Bitmap source) {
        Bitmap frame = source;
        for (CLBaseFilter filter : mergedFilters.isEmpty() ? filters : mergedFilters) {
            frame = filter.apply(frame);
        }
        lastFrame = frame == source ? super.apply(source) : frame;
        return lastFrame;
    }

    /** The frame last drawn, or an empty one of the view's size before the first. */
    public Bitmap captureBitmap() {
        if (lastFrame != null) {
            return lastFrame.copy(Bitmap.Config.ARGB_8888, false);
        }
        return Bitmap.createBitmap(Math.max(1, viewWidth), Math.max(1, viewHeight), Bitmap.Config.ARGB_8888);
    }

    public void release() {
        filters.clear();
        mergedFilters.clear();
        maskBitmap = null;
        lastFrame = null;
        mask = null;
        imageBuffer = null;
    }
}
