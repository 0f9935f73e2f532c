package com.renvivel.ycf.funcam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FunCamActivity;
import com.renvivel.ycf.activity.FunCamBenchmarkActivity;
import com.renvivel.ycf.kernelctrl.gpuimage.camera.GPUImageCameraView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The device as the camera screen finds it, and the screen opened as its callers open it. */
public final class FunCamTestSupport {
    private FunCamTestSupport() {
    }

    /** Bundled stickers copied (as the first start's splash does), permissions granted, a front and a back camera. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FunStickerTemplate.copyToExternalStorage(1));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
    }

    /**
     * Opens FunCamActivity by the plain Intent the launcher sends, hands back the first start's
     * benchmark, lets the surface come up and waits until the camera previews and a frame went through.
     */
    public static FunCamCtrl open(ActivityController<FunCamActivity> controller) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        controller.setup();
        FunCamActivity activity = controller.get();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && FunCamBenchmarkActivity.class.getName().equals(next.getComponent().getClassName())) {
            controller.pause();
            shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
            controller.resume();
        }
        GPUImageCameraView view = activity.findViewById(R.id.cameraGLSurfaceView);
        FunCamCtrl ctrl = null;
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (cb instanceof FunCamCtrl) ctrl = (FunCamCtrl) cb;
        }
        return surfaceReady(activity, ctrl);
    }

    /** The camera view's surface comes up (after each resume): waits until the camera previews and a frame went through. */
    static FunCamCtrl surfaceReady(Activity activity, FunCamCtrl ctrl) throws Exception {
        GPUImageCameraView view = activity.findViewById(R.id.cameraGLSurfaceView);
        ctrl.surfaceCreated(view.getHolder());
        Camera camera = null;
        for (int i = 0; i < 3000 && (camera == null || !shadowOf(camera).isPreviewing()); i++) {
            idle();
            camera = ReflectionHelpers.getField(ctrl, "camera");
        }
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        return ctrl;
    }

    public static ActivityController<FunCamActivity> build() {
        return Robolectric.buildActivity(FunCamActivity.class, new Intent(RuntimeEnvironment.getApplication(), FunCamActivity.class));
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
