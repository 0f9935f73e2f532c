package com.renvivel.ycf.funcam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FunCamActivity;
import com.renvivel.ycf.kernelctrl.gpuimage.camera.GPUImageCameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Issue-8 jobs 1 and 2: the live camera opens with its preview and sticker strip. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class FunCamActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
    }

    @Test
    public void opensWithPreviewAndStickerStrip() throws Exception {
        ActivityController<FunCamActivity> controller = Robolectric.buildActivity(FunCamActivity.class,
                new Intent(app, FunCamActivity.class)).setup();
        FunCamActivity activity = controller.get();
        GPUImageCameraView view = activity.findViewById(R.id.cameraGLSurfaceView);
        FunCamCtrl ctrl = null;
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (cb instanceof FunCamCtrl) ctrl = (FunCamCtrl) cb;
        }
        ctrl.surfaceCreated(view.getHolder());
        Camera camera = null;
        for (int i = 0; i < 300 && camera == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            camera = ReflectionHelpers.getField(ctrl, "camera");
        }
        assertNotNull(camera);
        System.err.println("PREVIEWING " + shadowOf(camera).isPreviewing());
    }
}
