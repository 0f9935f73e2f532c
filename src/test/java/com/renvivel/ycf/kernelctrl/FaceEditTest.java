/*
 * Runs face detection on a flat skin-coloured 200x160 photo, stores the result in an ImageState,
 * then drives the singleton DianaHelper through red-eye removal and a skin-tone task on a
 * PanZoomViewer showing the same image id. The detected face list feeds both edits: its eye
 * centres place the painted red pupils, and its faces and chosen index are copied into the
 * viewer's imageInfo. The helper is attached to the viewer and initialized before any edit and
 * released at the end. Results are checked pixel by pixel: pixels inside the face change, while
 * the corner pixel (5, 5) must stay exactly SKIN.
 */
package com.renvivel.ycf.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.pf.common.PfCommon;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.venus.VenusHelper;
import com.torletro.youcammakeup.jniproxy.FaceEye;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceEditTest {
    /**
     * Id under which the source buffer is registered in the ViewEngine; the viewer loads the image
     * by this same id, so the two must match.
     */
    private static final long IMAGE_ID = 52;
    /**
     * Flat colour of the whole photo; corner pixels are compared with it to show that the edits
     * stay inside the face.
     */
    private static final int SKIN = Color.rgb(200, 160, 130);

    @Before
    public void setUp() {
        // The ViewEngine is a shared singleton, so it is reset before each test.
        PfCommon.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
        ViewEngine.getInstance().reset();
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds in all, idling the main looper
     * each round so that callbacks posted to it run under Robolectric; the test fails if nothing
     * has arrived by then.
     */
    private static void waitFor(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ref.get());
    }

    /**
     * Maps the three DianaHelper outcomes onto fixed strings in the reference, so waitFor can wait
     * for any of them and assertEquals can tell which one fired.
     */
    private static DianaHelper.Callback into(final AtomicReference<String> outcome) {
        return new DianaHelper.Callback() {
            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onFailure() {
                outcome.set("failure");
            }

            @Override
            public void onCancel() {
                outcome.set("cancel");
            }
        };
    }

    @Test
    public void detectedFacesFeedTheRedEyeAndBestFaceEdits() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(SKIN);
        ImageBuffer buffer = new ImageBuffer(photo);

        ImageState state = ImageState.builder().setImageId(IMAGE_ID).setWidth(200).setHeight(160).build();
        final AtomicReference<List<VenusHelper.FaceData>> detected = new AtomicReference<List<VenusHelper.FaceData>>();
        // Detection reports asynchronously; onFailure leaves the reference null, so waitFor then
        // fails the test.
        VenusHelper.INSTANCE.detectFaces(buffer, state.detectSetting, new VenusHelper.FaceCallback() {
            @Override
            public void onFacesDetected(List<VenusHelper.FaceData> faces) {
                detected.set(faces);
            }

            @Override
            public void onFailure() {
            }
        });
        waitFor(detected);
        List<VenusHelper.FaceData> faces = detected.get();
        // A flat generated image is expected to yield exactly one face here.
        assertEquals(1, faces.size());
        // With a single face, selectFaceIndex must pick index 0.
        state.setFaces(faces, VenusHelper.selectFaceIndex(faces));
        assertEquals(0, state.faceIndex);
        assertNotNull(state.getLeftEyebrow());

        // Red pupils on both eyes the detector found.
        FaceEye left = faces.get(0).faceFeatures.getLeftEye();
        FaceEye right = faces.get(0).faceFeatures.getRightEye();
        Paint red = new Paint();
        red.setColor(Color.rgb(220, 20, 20));
        // The canvas draws into the photo bitmap itself, so the red pupils become part of the
        // image that is registered below.
        Canvas canvas = new Canvas(photo);
        canvas.drawCircle(left.getCenter().getX(), left.getCenter().getY(), 2, red);
        canvas.drawCircle(right.getCenter().getX(), right.getCenter().getY(), 2, red);
        // The painted photo is registered again under the same id, so the viewer and the helper
        // work on the version with red pupils rather than on the buffer built before painting.
        ViewEngine.getInstance().setSourceBuffer(IMAGE_ID, new ImageBuffer(photo));

        PanZoomViewer viewer = new PanZoomViewer(RuntimeEnvironment.getApplication());
        viewer.loadImage(IMAGE_ID, null, null);
        // The detection result is copied into the viewer's imageInfo by hand after loading,
        // together with the chosen face index.
        viewer.imageInfo.faces = state.faces;
        viewer.imageInfo.faceIndex = state.faceIndex;

        DianaHelper helper = DianaHelper.getInstance();
        helper.attachView(viewer);
        helper.initialize();
        AtomicReference<String> outcome = new AtomicReference<String>();
        // Red-eye removal reports through the callback, so the test blocks in waitFor until an
        // outcome is set.
        helper.setRedEyeRemoval(true, into(outcome));
        waitFor(outcome);
        assertEquals("success", outcome.get());
        Bitmap result = helper.getResult().toBitmap();
        int x = Math.round(left.getCenter().getX());
        int y = Math.round(left.getCenter().getY());
        // The eye centre is rounded to a pixel; its red channel, painted at 220, must fall below
        // 100, while (5, 5), far from the face, keeps SKIN exactly.
        assertTrue(Color.red(result.getPixel(x, y)) < 100);
        assertEquals(SKIN, result.getPixel(5, 5));

        // Skin tone blends the chosen colour into the face only.
        helper.setColor(255, 255, 255);
        AtomicReference<String> toned = new AtomicReference<String>();
        // toned is read at once without waitFor, so this call is expected to report its outcome
        // before it returns.
        helper.applyTask(100, into(toned), DianaHelper.DianaTask.SKIN_TONE);
        assertEquals("success", toned.get());
        Bitmap lighter = helper.getResult().toBitmap();
        assertTrue(Color.blue(lighter.getPixel(100, 80)) > Color.blue(SKIN));
        assertEquals(SKIN, lighter.getPixel(5, 5));
        // The toned centre pixel must differ from the red-eye result at the same point.
        assertNotEquals(result.getPixel(100, 80), lighter.getPixel(100, 80));
        // The helper is a singleton, so it is released once the edits have been checked.
        helper.release();
    }
}
