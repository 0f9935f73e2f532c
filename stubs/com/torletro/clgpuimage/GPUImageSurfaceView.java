// Stand-in for the GPU renderer's GL surface view (not rebuilt).
package com.torletro.clgpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * Stand-in for the GPU renderer's GL surface view (not rebuilt): a plain View that lays out like
 * one and draws its image, as its filter leaves it, fitted inside and centred.
 */
public class GPUImageSurfaceView extends View implements SurfaceHolder.Callback {
    protected final GPUImage gpuImage;
    private final GPUImageRenderer renderer;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap image;
    private GPUImage.ScaleType scaleType = GPUImage.ScaleType.CENTER_INSIDE;

    public GPUImageSurfaceView(Context context) {
        this(context, null);
    }

    public GPUImageSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(context);
        renderer = new GPUImageRenderer(gpuImage.getFilter());
    }

    public void setFilter(CLBaseFilter filter) {
        gpuImage.setFilter(filter);
        renderer.setFilter(filter);
        requestRender();
    }

    public CLBaseFilter getFilter() {
        return gpuImage.getFilter();
    }

    public GPUImageRenderer getRender() {
        return renderer;
    }

    public void setDrawListener(GPUImageRenderer.DrawListener listener) {
        renderer.setDrawListener(listener);
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        gpuImage.setImage(bitmap);
        renderer.setBitmap(bitmap, false);
        requestRender();
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        gpuImage.setRotation(rotation, flipHorizontal, flipVertical);
        renderer.setRotationAndFlip(rotation, flipHorizontal, flipVertical);
    }

    public void requestRender() {
        invalidate();
    }

    public Bitmap getBitmapWithFilterApplied() {
        return gpuImage.getBitmapWithFilterApplied();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null || image.isRecycled() || getWidth() == 0 || getHeight() == 0) return;
        final Bitmap frame = renderer.drawFrame();
        final float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - frame.getWidth() * scale) / 2f, (getHeight() - frame.getHeight() * scale) / 2f);
        canvas.drawBitmap(frame, matrix, paint);
        frame.recycle();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
