/*
 * Runs MakeupEngine's face detection on a 400x300 bitmap and checks the one face rectangle and the
 * eye centres read back for it. It then checks that FaceParams.setFace stores copies, so later
 * edits to the face or to the stored features don't cross over.
 */
package com.torletro.youcammakeup.jniproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.core.MakeupEngine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionTest {
    @Test
    public void detectsOneFaceAndReadsItBackThroughTheProxies() {
        final MakeupEngine engine = new MakeupEngine();
        // The bitmap is freshly created and never drawn on, yet exactly one face is expected.
        final List<FaceRect> faces = engine.detectFaces(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), UIImageOrientation.ImageRotate0);
        assertEquals(1, faces.size());
        final FaceRect face = faces.get(0);
        assertTrue(face.getLeft() > 0 && face.getRight() < 400 && face.getLeft() < face.getRight());
        assertTrue(face.getTop() > 0 && face.getBottom() < 300 && face.getTop() < face.getBottom());

        final FaceFeatures features = new FaceFeatures();
        assertTrue(engine.getFaceFeatures(face, features));
        final VenusPoint left = features.getLeftEye().getCenter();
        final VenusPoint right = features.getRightEye().getCenter();
        assertTrue(left.getX() < right.getX());
        // Both eye centres must fall strictly between the face's left and right edges.
        assertTrue(left.getX() > face.getLeft() && right.getX() < face.getRight());

        // The params keep copies: changing the face after setFace leaves them as they were.
        final FaceParams params = new FaceParams();
        params.setFace(face, features);
        final int storedLeft = face.getLeft();
        face.setLeft(storedLeft + 7);
        assertEquals(storedLeft, params.getFaceRect().getLeft());
        // A FaceFeatures built from the stored features compares equal to them.
        assertTrue(new FaceFeatures(params.getFaceFeatures()).isEqual(params.getFaceFeatures()));
        params.getFaceFeatures().getLeftEye().getCenter().setX(0);
        assertFalse(params.getFaceFeatures().isEqual(features));
    }
}
