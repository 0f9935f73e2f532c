package com.renvivel.ycf.funcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FunCamActivity;
import com.renvivel.ycf.activity.FunCamBenchmarkActivity;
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
    private static final String BUNDLED = "171226_nutcracker_ycf";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // What the first start's splash does: the bundled stickers copied from the assets.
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

    @Test
    public void opensWithPreviewAndStickerStrip() throws Exception {
        ActivityController<FunCamActivity> controller = Robolectric.buildActivity(FunCamActivity.class,
                new Intent(app, FunCamActivity.class)).setup();
        FunCamActivity activity = controller.get();
        // The first start measures the GPU first; the camera resumes once that screen hands back.
        Intent benchmark = shadowOf(app).getNextStartedActivity();
        assertEquals(FunCamBenchmarkActivity.class.getName(), benchmark.getComponent().getClassName());
        controller.pause();
        shadowOf(activity).receiveResult(benchmark, Activity.RESULT_CANCELED, null);
        controller.resume();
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
        assertTrue(shadowOf(camera).isPreviewing());

        // A preview frame reaches the live makeup engine, which is then ready for stickers.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

        // The sticker strip lists the bundled stickers; one chosen is applied to the live picture.
        RecyclerView strip = activity.findViewById(R.id.stickerRecyclerView);
        for (int i = 0; i < 300 && (strip.getAdapter() == null || strip.getAdapter().getItemCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(strip.getAdapter().getItemCount() >= 2);
        strip.measure(0, 0);
        strip.layout(0, 0, 1080, 300);
        shadowOf(Looper.getMainLooper()).idle();
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        Object panel = ReflectionHelpers.getField(ctrl, "ctrlFragment");
        FunStickerTemplate applied = FunStickerTemplate.DEFAULT;
        for (int i = 0; i < 500 && applied.getGuid().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            applied = ReflectionHelpers.getField(panel, "appliedTemplate");
        }
        assertEquals(BUNDLED, applied.getGuid());
    }
}
