package com.renvivel.ycf.kernelctrl.gpuimage.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.GPUImageRenderer;

/**
 * The live camera picture: a GL surface on which the camera frames are drawn through the
 * current filter (the effects of the fun camera). Work for the GL thread goes through queueEvent.
 */
public class GPUImageCameraView extends GLSurfaceView {
    private final GPUImage gpuImage;
    private GPUImageRenderer.FpsListener fpsListener;

    public GPUImageCameraView(Context context) {
        this(context, null);
    }

    public GPUImageCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(context);
        gpuImage.setGLSurfaceView(this);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(CLBaseFilter filter) {
        gpuImage.setFilter(filter);
    }

    public CLBaseFilter getFilter() {
        return gpuImage.getFilter();
    }

    /** Told the frame rate of the camera picture; null stops it. */
    public void setRenderFramerateListener(GPUImageRenderer.FpsListener listener) {
        this.fpsListener = listener;
    }

    public GPUImageRenderer.FpsListener getRenderFramerateListener() {
        return fpsListener;
    }
}
