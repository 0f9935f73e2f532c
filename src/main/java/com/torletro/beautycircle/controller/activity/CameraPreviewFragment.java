/*
 * Opens the camera on a background thread and shows its preview in this fragment's SurfaceView
 * once both the camera and the surface are ready. The surface callback records the surface size
 * and marks it ready, and openCamera opens the camera and sets its orientation. Whichever of the
 * two runs later calls startPreviewIfReady, which attaches the holder, picks a preview size once
 * per camera and surface size, and starts the preview. The open block, the surface-change
 * completion, releaseCamera and stopPreview all lock the fragment instance. onPause releases the
 * camera and blocks any open still queued, so openCamera has to be called again afterwards.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.pf.common.utility.Log;

import io.reactivex.functions.Action;

/**
 * Shows the camera preview on a surface, picking the largest supported preview size that fits it.
 */
public class CameraPreviewFragment extends Fragment {

    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private Camera camera = null;
    /**
     * True while the open block runs; the surface callbacks skip starting or stopping the preview
     * while it is set.
     */
    public boolean opening;
    /**
     * Set by startPreview and cleared by stopPreview, so camera.stopPreview is only called after a
     * start.
     */
    private boolean previewing = false;
    /**
     * Cleared on release and on every surface change, so a new camera or surface size gets its
     * size chosen again; startPreview will not run until it is true.
     */
    private boolean previewSizeSet = false;
    /**
     * Surface size from the last surfaceChanged; chooseOptimalSize uses it as the upper bound.
     */
    private int previewWidth;
    private int previewHeight;
    private boolean surfaceReady = false;
    /**
     * Volatile because it is written on the main thread and read inside the action on an io
     * thread.
     */
    private volatile boolean paused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View layout = inflater.inflate(R.layout.bc_camera_preview, container, false);
        surfaceView = (SurfaceView) layout.findViewById(R.id.bc_camera_view);
        surfaceHolder = surfaceView.getHolder();
        // The surface events drive readiness, so the callback must be registered before the
        // surface is created.
        surfaceHolder.addCallback(surfaceCallback);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Unregistered here so the holder of a destroyed view no longer calls into the fragment.
        surfaceHolder.removeCallback(surfaceCallback);
        super.onDestroyView();
    }

    public void openCamera(final Context context) {
        super.onResume();
        // Cleared so a reopen after onPause can proceed; the check inside the action catches an
        // onPause that arrives before the queued action runs.
        paused = false;
        // Returns at once; the action runs on an io thread, and any error it throws is dropped by
        // onErrorComplete, leaving camera null with no report to the caller.
        io.reactivex.Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                // Same monitor as releaseCamera, so a release cannot interleave with the open.
                synchronized (CameraPreviewFragment.this) {
                    if (paused) {
                        return;
                    }
                    opening = true;
                    // Camera.open() opens the first back-facing camera and returns null if there is
                    // none; it throws if the camera is in use or unavailable, which leaves camera null
                    // too. The orientation is then skipped.
                    try {
                        camera = Camera.open();
                    } catch (RuntimeException e) {
                        Log.error("Preview-openCamera", "Exception in Camera.open()", e);
                    }
                    if (null != camera) {
                        // Landscape keeps the sensor orientation; otherwise the preview is rotated
                        // 90 degrees clockwise.
                        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            camera.setDisplayOrientation(0);
                        } else {
                            camera.setDisplayOrientation(90);
                        }
                    }
                    startPreviewIfReady();
                    opening = false;
                }
            }
        }).onErrorComplete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    @Override
    public void onPause() {
        // Set before the release so that an open action still queued returns without opening.
        paused = true;
        releaseCamera();
        super.onPause();
    }

    /**
     * Returns the supported size with the largest area that fits the bounds in both dimensions, or
     * null if none fits; on equal areas the earlier one stays. Example: bounds 1080x1920 and sizes
     * 1920x1080, 1280x720, 640x480 give 1280x720, since 1920 exceeds 1080 and 640x480 is smaller.
     */
    private Camera.Size chooseOptimalSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) {
                        result = size;
                    }
                }
            }
        }
        return result;
    }

    private void startPreviewIfReady() {
        // Called from both the open path and the surface-change path, so it needs both conditions.
        if (surfaceReady && camera != null) {
            setupPreviewDisplay();
            startPreview();
        }
    }

    private synchronized void releaseCamera() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
            // Reset so the next camera chooses its own preview size.
            previewSizeSet = false;
        }
    }

    private void setupPreviewDisplay() {
        if ((camera != null) && (surfaceHolder.getSurface() != null)) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (Throwable t) {
                com.pf.common.utility.Log.error("Preview-surfaceCallback", "Exception in setPreviewDisplay()", t);
            }
            // If no supported size fits, this stays false and startPreview does nothing.
            if (!previewSizeSet) {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = chooseOptimalSize(previewWidth, previewHeight, parameters);
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                    previewSizeSet = true;
                }
            }
        }
    }

    private void startPreview() {
        // Requiring previewSizeSet means no preview starts when no supported size fits the
        // surface.
        if (camera != null && surfaceReady && previewSizeSet) {
            try {
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            previewing = true;
        }
    }

    private synchronized void stopPreview() {
        if (previewing) {
            if (camera != null)
                camera.stopPreview();
            previewing = false;
        }
    }
    /**
     * surfaceCreated does nothing; readiness is set in surfaceChanged because only that call
     * carries the size.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, final int format, final int width, final int height) {
            // The running preview is stopped first; onErrorComplete turns a failed stop into
            // completion, so the state update below still runs.
            io.reactivex.Completable.fromAction(new Action() {
                @Override
                public void run() throws Exception {
                    if (camera != null) {
                        camera.stopPreview();
                    }
                }
            }).onErrorComplete().doOnComplete(new Action() {
                @Override
                public void run() throws Exception {
                    synchronized (CameraPreviewFragment.this) {
                        surfaceReady = true;
                        previewWidth = width;
                        previewHeight = height;
                        // Forces a new size choice for the new width and height.
                        previewSizeSet = false;
                        if (!opening) {
                            startPreviewIfReady();
                        }
                    }
                }
            }).onErrorComplete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // No subscribeOn, so this runs on the calling thread and stops the preview before the
            // surface is gone.
            io.reactivex.Completable.fromAction(new Action() {
                @Override
                public void run() throws Exception {
                    if (!opening) {
                        stopPreview();
                    }
                }
            }).onErrorComplete().subscribe();
        }
    };
}
