package com.renvivel.ycf.kernelctrl.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedView;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ViewSpaceConverter;

import java.util.UUID;

/**
 * A GPUImageViewer whose picture the panels place and measure: it maps between view pixels and
 * image coordinates (0..1 of the image's width and height), lets a panel see touches first, and
 * tells a listener when an overlay is moved or scaled.
 */
public class GPUImagePanZoomViewer extends GPUImageViewer implements ManagedView {
    /** Told the translation (view pixels) and scale of an overlay being transformed. */
    public interface OnTransformListener {
        void onTransform(GPUImagePanZoomViewer viewer, PointF robustTranslation, PointF currentTranslation, float robustScale);
    }

    private OnTransformListener transformListener;
    private View.OnTouchListener interceptTouchListener;

    public GPUImagePanZoomViewer(Context context) {
        super(context);
    }

    public GPUImagePanZoomViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GPUImagePanZoomViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A new edit session: the view draws again. */
    @Override
    public void onSessionChanged(UUID sessionId) {
        if (getGPUImageView() != null) {
            getGPUImageView().requestRender();
        }
    }

    /** The picture goes back to its place and the brushed mask is cleared. */
    @Override
    public void onReset() {
        panTo(0, 0);
        resetMask();
    }

    public void setOnTransformListener(OnTransformListener listener) {
        this.transformListener = listener;
    }

    /** A listener that sees touches before the viewer; null removes it. */
    public void setInterceptTouchListener(View.OnTouchListener listener) {
        this.interceptTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (interceptTouchListener != null && interceptTouchListener.onTouch(this, event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public void addListener(ViewerStateChangeListener listener) {
        addStateListener(listener);
    }

    public void removeListener(ViewerStateChangeListener listener) {
        removeStateListener(listener);
    }

    public void applySetting(long imageId, DevelopSetting setting, int strength, boolean needZoom, boolean updateBitmap,
            GLViewEngine.EffectParam.ExtraFunc extraFunc) {
        setImageSettingsWithFunc(imageId, setting, strength, needZoom, updateBitmap, extraFunc);
    }

    /** The loaded picture is drawn through the pan-zoom filter, as each later setting is, so that a capture finds it. */
    @Override
    protected void updateGPUImageViewAll(DevelopSetting effect, DevelopSetting higher, DevelopSetting highest, double vEffect,
            double vHigher, double vHighest, GLViewEngine.EffectParam.ExtraFunc extraFunc, boolean needBitmap) {
        updateGPUImageView(effect, vEffect, false, needBitmap);
    }

    public void requestBitmap(GLViewEngine.Callback<Bitmap> callback) {
        requestPreviewBitmap(callback);
    }

    /** Where the picture starts in this viewer, centred in it as GPUImageViewer lays it out, and how large it is shown: left, top, width, height. */
    private float[] displayedRect() {
        float width = getImageWidth() * getScale();
        float height = getImageHeight() * getScale();
        return new float[]{(getWidth() - width) / 2f, (getHeight() - height) / 2f, width, height};
    }

    /** The view point of an image point given as 0..1 of the image's width and height. */
    public ViewSpaceConverter.ViewSpace toViewSpace(float imageX, float imageY, boolean freeTransformMode) {
        float[] rect = displayedRect();
        ViewSpaceConverter.ViewSpace viewSpace = new ViewSpaceConverter.ViewSpace();
        viewSpace.viewSpaceX = rect[0] + imageX * rect[2];
        viewSpace.viewSpaceY = rect[1] + imageY * rect[3];
        return viewSpace;
    }

    public ViewSpaceConverter.ViewSpace convertToViewSpace(float imageX, float imageY, boolean freeTransformMode) {
        return toViewSpace(imageX, imageY, freeTransformMode);
    }

    /** The image point, as 0..1 of the image's width and height, under a view point. */
    public ViewSpaceConverter.ViewSpaceOffset toImageSpace(float viewX, float viewY, boolean freeTransformMode) {
        float[] rect = displayedRect();
        ViewSpaceConverter.ViewSpaceOffset offset = new ViewSpaceConverter.ViewSpaceOffset();
        if (rect[2] > 0 && rect[3] > 0) {
            offset.pointX = (viewX - rect[0]) / rect[2];
            offset.pointY = (viewY - rect[1]) / rect[3];
        }
        return offset;
    }

    public ViewSpaceConverter.ViewSpaceOffset convertToImageSpace(float viewX, float viewY, boolean freeTransformMode) {
        return toImageSpace(viewX, viewY, freeTransformMode);
    }
}
