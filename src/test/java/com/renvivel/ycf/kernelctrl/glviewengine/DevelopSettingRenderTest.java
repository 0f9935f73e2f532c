/*
 * Follows one DevelopSetting with contrast and saturation values through GLViewEngine's filter
 * building, its bitmap export and ViewEngine's preview render, then checks that DevelopCenter
 * resets the setting after an export. Each GLViewEngine call reports through a callback that fills
 * a reference and counts down a latch, which the test awaits for at most five seconds; the
 * ViewEngine request is polled on the main looper instead. A second test reads one parameter of
 * the live makeup filter.
 */
package com.renvivel.ycf.kernelctrl.glviewengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.pf.common.PfCommon;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ContrastSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.SaturationParam;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngineListener;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngineResult;
import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.FilterGroup;
import com.torletro.clgpuimage.GPUImageContrastFilter;
import com.torletro.clgpuimage.GPUImageSaturationFilter;
import com.torletro.clgpuimage.Rotation;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevelopSettingRenderTest {
    /**
     * Id shared by DevelopCenter's setting and the ViewEngine source buffer.
     */
    private static final long IMAGE_ID = 84;

    /**
     * onError also counts down but leaves the reference null, so a failure shows up as a null
     * result instead of a latch timeout.
     */
    private static <T> GLViewEngine.Callback<T> into(final AtomicReference<T> result, final CountDownLatch done) {
        return new GLViewEngine.Callback<T>() {
            @Override
            public void onResult(Object caller, T data) {
                result.set(data);
                done.countDown();
            }

            @Override
            public void onError(Object caller, String error) {
                done.countDown();
            }
        };
    }

    @Test
    public void aDevelopSettingReachesTheFiltersTheViewAndTheExport() throws Exception {
        PfCommon.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
        DevelopSetting setting = DevelopCenter.getInstance().getDevelopSetting(IMAGE_ID, false);
        // A setting fetched for a new id starts out default.
        assertTrue(setting.isDefault());
        ContrastSetting contrast = new ContrastSetting();
        contrast.setIntensity(1.4f);
        setting.setVersion(6.0f);
        setting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Contrast, contrast);
        setting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Saturation, new SaturationParam(0.5f));
        // Once contrast and saturation are added, the setting is no longer default.
        assertTrue(!setting.isDefault());
        // Scale 1.0, normal rotation, both flags false and no extra function.
        GLViewEngine.EffectParam param = new GLViewEngine.EffectParam(setting, 1.0, Rotation.NORMAL, false, false,
                GLViewEngine.EffectParam.ExtraFunc.None);

        // The builder turns the setting into the renderer's filters, with its values.
        AtomicReference<CLBaseFilter> filter = new AtomicReference<CLBaseFilter>();
        CountDownLatch built = new CountDownLatch(1);
        GLViewEngine.getInstance().queueEffectFilter(param, null, null, into(filter, built), null);
        assertTrue(built.await(5, TimeUnit.SECONDS));
        // The built filter is a FilterGroup; each filter is looked up by class and must carry the
        // value set above, 1.4 for contrast and 0.5 for saturation.
        FilterGroup group = (FilterGroup) filter.get();
        assertEquals(1.4f, (Float) group.getFilter(GPUImageContrastFilter.class).getParameter("contrast"), 0.001f);
        assertEquals(0.5f, (Float) group.getFilter(GPUImageSaturationFilter.class).getParameter("saturation"), 0.001f);

        // The export: the photo drawn through those filters at its own size.
        Bitmap photo = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        AtomicReference<Bitmap> exported = new AtomicReference<Bitmap>();
        CountDownLatch rendered = new CountDownLatch(1);
        GLViewEngine.getInstance().queueEffectBitmap(photo, param, null, null, into(exported, rendered), null);
        assertTrue(rendered.await(5, TimeUnit.SECONDS));
        assertEquals(32, exported.get().getWidth());
        assertEquals(24, exported.get().getHeight());

        // The view: the engine renders the image with the image's develop setting.
        ViewEngine.getInstance().setSourceBuffer(IMAGE_ID, new ImageBuffer(photo));
        final AtomicReference<ImageBuffer> viewed = new AtomicReference<ImageBuffer>();
        // Scale 0.5 asks for a half-size preview, so 32x24 must come back as 16x12.
        ViewEngine.getInstance().requestImage(IMAGE_ID, 0.5, DevelopCenter.getInstance().getDevelopSetting(IMAGE_ID, false), null,
                new ViewEngineListener() {
                    @Override
                    public void onComplete(ViewEngineResult result, Object callerContext) {
                        viewed.set(result.getImageBuffer());
                    }

                    @Override
                    public void onCancel(ViewEngine.TaskCancelType cancelType, String taskId, Object callerContext) {
                    }
                });
        for (int i = 0; i < 500 && viewed.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(viewed.get());
        assertEquals(16, viewed.get().getWidth());
        assertEquals(12, viewed.get().getHeight());

        // After an export the setting is baked in, and the image starts from a default one.
        DevelopCenter.getInstance().onImageExported(IMAGE_ID);
        assertTrue(DevelopCenter.getInstance().getDevelopSetting(IMAGE_ID, false).isDefault());
        assertNull(DevelopCenter.getInstance().getDevelopSetting(IMAGE_ID, true).getParam(DevelopSetting.GPUImageFilterParamType.Contrast));
    }

    @Test
    public void theLiveMakeupFilterIsToldTheGpuQualityIsOkWhenItsMappingComesBackExact() {
        // The renderer stand-in draws the mapping ramp unchanged, as a GPU that maps bytes to floats exactly does.
        assertEquals(Boolean.TRUE, GPUImageFilterBuilder.getMakeupLiveFilter().getParameter("gpuQualityOk"));
    }
}
