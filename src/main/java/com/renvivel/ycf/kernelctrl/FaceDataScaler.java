/*
 * Maps face-detection coordinates measured on a preview image onto the full-size image. Both
 * public entry points compute the ratios full/preview for width and height, then multiply every x
 * by the first ratio and every y by the second. For a 1000x750 preview and a 4000x3000 full image
 * both ratios are 4.0, so a point at (120.5, 80) becomes (482, 320). scaleFaceData works on the
 * viewer's current face and returns a new FaceFeatures, and scaleRect returns a new FaceRect. Each
 * scaleFeature overload handles one kind of feature, and all but the FaceEar one change the given
 * object in place.
 */
package com.renvivel.ycf.kernelctrl;

import com.torletro.youcammakeup.jniproxy.FaceEar;
import com.torletro.youcammakeup.jniproxy.FaceEye;
import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.FeatureDozen;
import com.torletro.youcammakeup.jniproxy.FeatureDuo;
import com.torletro.youcammakeup.jniproxy.FeatureQuad;
import com.torletro.youcammakeup.jniproxy.FeatureQuadLips;
import com.torletro.youcammakeup.jniproxy.FeatureSingle;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;

public class FaceDataScaler {
    /**
     * The viewer must have a selected face. The result is derived from that face's stored
     * features, using the sizes of the two buffers.
     */
    public static FaceFeatures scaleFaceData(ImageViewer _ImageViewer, ImageBuffer previewing, ImageBuffer full) {
        // Handle face feature
        int faceIndex = _ImageViewer.faceInfo.currentFaceIndex;
        // An index of -1 means no face is selected, which this method treats as an error.
        if (faceIndex == -1) {
            throw new RuntimeException("Unexpected situation: current index is null");
        }
        FaceFeatures originalFeatures = _ImageViewer.faceInfo.faceList.get(faceIndex).faceFeatures;
        // Scaling is applied to this new FaceFeatures built from the stored one, and this object
        // is what the caller receives.
        FaceFeatures alignedFeatures = new FaceFeatures(originalFeatures);
        scaleAllParts(alignedFeatures, previewing, full);
        return alignedFeatures;
    }

    public static FaceRect scaleRect(FaceRect rc, ImageBuffer previewing, ImageBuffer full) {
        // Handle face rectangle
        long pSrcW = previewing.getWidth();
        long pSrcH = previewing.getHeight();
        long pDstW = full.getWidth();
        long pDstH = full.getHeight();
        // Float division keeps fractions, so 1920/1280 gives 1.5. A zero preview dimension would
        // make the ratio infinite or NaN.
        float fXRatio = (float) pDstW / pSrcW;
        float fYRatio = (float) pDstH / pSrcH;
        FaceRect alignedRect = new FaceRect();
        // Casting to int truncates toward zero, so with a ratio of 1.5 a left edge of 7 becomes 10
        // rather than 10.5 or 11.
        alignedRect.setLeft((int) (rc.getLeft() * fXRatio));
        alignedRect.setTop((int) (rc.getTop() * fYRatio));
        alignedRect.setRight((int) (rc.getRight() * fXRatio));
        alignedRect.setBottom((int) (rc.getBottom() * fYRatio));
        return alignedRect;
    }

    /**
     * Computes the same ratios as scaleRect, then replaces each of the eleven parts with its
     * scaled version.
     */
    private static void scaleAllParts(FaceFeatures features, ImageBuffer previewing, ImageBuffer full) {
        // Handle face features
        long pSrcW = previewing.getWidth();
        long pSrcH = previewing.getHeight();
        long pDstW = full.getWidth();
        long pDstH = full.getHeight();
        float fXRatio = (float) pDstW / pSrcW;
        float fYRatio = (float) pDstH / pSrcH;
        // Each call binds at compile time to the scaleFeature overload for the declared type of
        // that getter's result.
        features.setPart3(scaleFeature(features.getPart3(), fXRatio, fYRatio));
        features.setPart4(scaleFeature(features.getPart4(), fXRatio, fYRatio));
        features.setPart9(scaleFeature(features.getPart9(), fXRatio, fYRatio));
        features.setPart10(scaleFeature(features.getPart10(), fXRatio, fYRatio));
        features.setPart7(scaleFeature(features.getPart7(), fXRatio, fYRatio));
        features.setPart8(scaleFeature(features.getPart8(), fXRatio, fYRatio));
        features.setPart11(scaleFeature(features.getPart11(), fXRatio, fYRatio));
        features.setPart5(scaleFeature(features.getPart5(), fXRatio, fYRatio));
        features.setPart6(scaleFeature(features.getPart6(), fXRatio, fYRatio));
        features.setPart1(scaleFeature(features.getPart1(), fXRatio, fYRatio));
        features.setPart2(scaleFeature(features.getPart2(), fXRatio, fYRatio));
    }

    /**
     * Scales the five points of the feature in place and returns the same object, so the setter
     * receives the instance it was read from.
     */
    private static FaceEye scaleFeature(FaceEye feature, float fXRatio, float fYRatio) {
        feature.getCenter().setX(feature.getCenter().getX() * fXRatio);
        feature.getCenter().setY(feature.getCenter().getY() * fYRatio);
        feature.getLeft().setX(feature.getLeft().getX() * fXRatio);
        feature.getLeft().setY(feature.getLeft().getY() * fYRatio);
        feature.getTop().setX(feature.getTop().getX() * fXRatio);
        feature.getTop().setY(feature.getTop().getY() * fYRatio);
        feature.getRight().setX(feature.getRight().getX() * fXRatio);
        feature.getRight().setY(feature.getRight().getY() * fYRatio);
        feature.getBottom().setX(feature.getBottom().getX() * fXRatio);
        feature.getBottom().setY(feature.getBottom().getY() * fYRatio);
        return feature;
    }

    /**
     * Scales four points (top, bottom, left and right) in place and returns the same object.
     */
    protected static FeatureQuadLips scaleFeature(FeatureQuadLips feature, float fXRatio, float fYRatio) {
        feature.getTop().setX(feature.getTop().getX() * fXRatio);
        feature.getTop().setY(feature.getTop().getY() * fYRatio);
        feature.getBottom().setX(feature.getBottom().getX() * fXRatio);
        feature.getBottom().setY(feature.getBottom().getY() * fYRatio);
        feature.getLeft().setX(feature.getLeft().getX() * fXRatio);
        feature.getLeft().setY(feature.getLeft().getY() * fYRatio);
        feature.getRight().setX(feature.getRight().getX() * fXRatio);
        feature.getRight().setY(feature.getRight().getY() * fYRatio);
        return feature;
    }

    /**
     * Scales all twelve points in place and returns the same object.
     */
    protected static FeatureDozen scaleFeature(FeatureDozen feature, float fXRatio, float fYRatio) {
        feature.getPoint1().setX(feature.getPoint1().getX() * fXRatio);
        feature.getPoint1().setY(feature.getPoint1().getY() * fYRatio);
        feature.getPoint4().setX(feature.getPoint4().getX() * fXRatio);
        feature.getPoint4().setY(feature.getPoint4().getY() * fYRatio);
        feature.getPoint2().setX(feature.getPoint2().getX() * fXRatio);
        feature.getPoint2().setY(feature.getPoint2().getY() * fYRatio);
        feature.getPoint7().setX(feature.getPoint7().getX() * fXRatio);
        feature.getPoint7().setY(feature.getPoint7().getY() * fYRatio);
        feature.getPoint8().setX(feature.getPoint8().getX() * fXRatio);
        feature.getPoint8().setY(feature.getPoint8().getY() * fYRatio);
        feature.getPoint9().setX(feature.getPoint9().getX() * fXRatio);
        feature.getPoint9().setY(feature.getPoint9().getY() * fYRatio);
        feature.getPoint10().setX(feature.getPoint10().getX() * fXRatio);
        feature.getPoint10().setY(feature.getPoint10().getY() * fYRatio);
        feature.getPoint3().setX(feature.getPoint3().getX() * fXRatio);
        feature.getPoint3().setY(feature.getPoint3().getY() * fYRatio);
        feature.getPoint5().setX(feature.getPoint5().getX() * fXRatio);
        feature.getPoint5().setY(feature.getPoint5().getY() * fYRatio);
        feature.getPoint6().setX(feature.getPoint6().getX() * fXRatio);
        feature.getPoint6().setY(feature.getPoint6().getY() * fYRatio);
        feature.getPoint12().setX(feature.getPoint12().getX() * fXRatio);
        feature.getPoint12().setY(feature.getPoint12().getY() * fYRatio);
        feature.getPoint11().setX(feature.getPoint11().getX() * fXRatio);
        feature.getPoint11().setY(feature.getPoint11().getY() * fYRatio);
        return feature;
    }

    /**
     * Scales two points in place.
     */
    protected static FeatureDuo scaleFeature(FeatureDuo feature, float fXRatio, float fYRatio) {
        feature.getFirst().setX(feature.getFirst().getX() * fXRatio);
        feature.getFirst().setY(feature.getFirst().getY() * fYRatio);
        feature.getSecond().setX(feature.getSecond().getX() * fXRatio);
        feature.getSecond().setY(feature.getSecond().getY() * fYRatio);
        return feature;
    }

    /**
     * Scales a single point in place.
     */
    protected static FeatureSingle scaleFeature(FeatureSingle feature, float fXRatio, float fYRatio) {
        feature.getPoint().setX(feature.getPoint().getX() * fXRatio);
        feature.getPoint().setY(feature.getPoint().getY() * fYRatio);
        return feature;
    }


    /**
     * Unlike the other overloads, this one leaves its argument untouched and returns a fresh
     * FaceEar holding only the scaled top and bottom points.
     */
    protected static FaceEar scaleFeature(FaceEar feature, float fXRatio, float fYRatio)
    {
        FaceEar newFeature = new FaceEar();

        newFeature.getTop().setX(feature.getTop().getX() * fXRatio);
        newFeature.getTop().setY(feature.getTop().getY() * fYRatio);
        newFeature.getBottom().setX(feature.getBottom().getX() * fXRatio);
        newFeature.getBottom().setY(feature.getBottom().getY() * fYRatio);

        return newFeature;
    }

    /**
     * Scales left, right, top and bottom in place and returns the same object.
     */
    protected static FeatureQuad scaleFeature(FeatureQuad feature, float fXRatio, float fYRatio)
    {
        feature.getLeft().setX(feature.getLeft().getX() * fXRatio);
        feature.getLeft().setY(feature.getLeft().getY() * fYRatio);
        feature.getRight().setX(feature.getRight().getX() * fXRatio);
        feature.getRight().setY(feature.getRight().getY() * fYRatio);
        feature.getTop().setX(feature.getTop().getX() * fXRatio);
        feature.getTop().setY(feature.getTop().getY() * fYRatio);
        feature.getBottom().setX(feature.getBottom().getX() * fXRatio);
        feature.getBottom().setY(feature.getBottom().getY() * fYRatio);
        return feature;
    }
}
