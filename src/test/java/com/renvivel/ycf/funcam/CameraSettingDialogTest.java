package com.renvivel.ycf.funcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FunCamActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Issue-8 job 5: the camera settings dialog changes sound, timer and face metering, kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingDialogTest {

    @Test
    public void soundTimerAndFaceMeteringChangedThereAreKeptAcrossARestart() throws Exception {
        FunCamTestSupport.prepareDevice();
        ActivityController<FunCamActivity> first = FunCamTestSupport.build();
        FunCamCtrl ctrl = FunCamTestSupport.open(first);
        CameraSettingDialog dialog = ReflectionHelpers.getField(ctrl, "cameraSettingDialog");
        dialog.show();
        // Live preview is on by default where the device supports it.
        assertEquals(CameraUtils.isLivePreviewSupported(), dialog.findViewById(R.id.cameraLivePreviewButton).isSelected());
        // From the defaults: sound on, timer off, face metering on.
        dialog.findViewById(R.id.cameraSoundButton).performClick();
        dialog.findViewById(R.id.cameraTimerButton).performClick();
        dialog.findViewById(R.id.faceMeteringButton).performClick();
        assertApplied(ctrl);
        dialog.dismiss();
        first.pause().stop().destroy();

        FunCamCtrl restarted = FunCamTestSupport.open(FunCamTestSupport.build());
        assertApplied(restarted);
        CameraSettingDialog again = ReflectionHelpers.getField(restarted, "cameraSettingDialog");
        again.show();
        assertFalse(again.findViewById(R.id.cameraSoundButton).isSelected());
        assertTrue(again.findViewById(R.id.cameraTimerButton).isSelected());
        assertFalse(again.findViewById(R.id.faceMeteringButton).isSelected());
    }

    /** Sound off, timer on and face metering off, as the camera's parts use them. */
    private static void assertApplied(FunCamCtrl ctrl) throws InterruptedException {
        Object liveMakeup = ReflectionHelpers.getField(ctrl, "liveMakeupCtrl");
        // The preview filter hands the metering setting to the live makeup on the GL thread.
        for (int i = 0; i < 3000 && ReflectionHelpers.<Boolean>getField(liveMakeup, "meteringAllowed"); i++) {
            FunCamTestSupport.idle();
        }
        assertEquals(false, ReflectionHelpers.getField(liveMakeup, "meteringAllowed"));
        assertEquals(false, ReflectionHelpers.getField(ReflectionHelpers.getField(ctrl, "soundPlayer"), "enabled"));
        assertEquals(true, ReflectionHelpers.getField(ReflectionHelpers.getField(ctrl, "focusController"), "timerEnabled"));
    }
}
