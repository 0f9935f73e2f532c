/*
 * Static bitmap helpers that estimate where the eyes sit in an image, shrink a bitmap to fit a
 * bounding box, and write a bitmap as a new JPEG file, plus a check that the signed-in account's
 * profile is fully filled in. The eye estimate runs the platform face detector on a 565 copy and
 * returns a point scaled to the image size. The methods share no state beyond the detector's face
 * limit, so they can be called in any order.
 */
package com.torletro.beautycircle.utility;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.torletro.beautycircle.model.UserAtrribute;
import com.torletro.beautycircle.model.UserInfo;
import com.renvivel.model.Model;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtility {
    /**
     * Caps how many faces the detector reports and sizes the array it fills.
     */
    private static int maxFaces = 10;

    /**
     * Returns (0, 0) when the image is null, the copy fails, or no face is found, so callers
     * cannot tell those cases from a face at the top-left corner.
     */
    public static PointF findEyeMidpoint(Bitmap image) {
        RectF faceBounds = new RectF();
        PointF eyeMidpoint = new PointF();

        if (image != null) {
            FaceDetector faceDetector = new FaceDetector(image.getWidth(), image.getHeight(), maxFaces);
            FaceDetector.Face[] faces = new FaceDetector.Face[maxFaces];
            int foundFace = 0;
            try {
                // The copy leaves the caller's bitmap untouched and is recycled once the point has
                // been computed.
                Bitmap bmp = image.copy(Bitmap.Config.RGB_565, false);
                if (bmp != null) {
                    // The bitmap must be in 565 format.
                    foundFace = faceDetector.findFaces(bmp, faces);
                    for (int i = 0; i < foundFace; ++i) {
                        final FaceDetector.Face face = faces[i];
                        final float eyesDistance = face.eyesDistance();
                        PointF currentEyeMidpoint = new PointF();
                        face.getMidPoint(currentEyeMidpoint);
                        // The face box spans one eye distance d to the left, right and above the
                        // midpoint, and 2d below it; midpoint (100, 80) with d = 20 gives (80, 60,
                        // 120, 120).
                        RectF currentFaceBound = new RectF(currentEyeMidpoint.x - eyesDistance,
                                currentEyeMidpoint.y - eyesDistance,
                                currentEyeMidpoint.x + eyesDistance,
                                currentEyeMidpoint.y + eyesDistance * 2.0f // Face bottom at twice the eyes distance below the eyes
                        );
                        faceBounds.union(currentFaceBound);
                        // Each new face is averaged with the running result rather than with all
                        // faces equally, so later faces weigh more; x values 0, 30 and 60 give ((0
                        // + 30) / 2 + 60) / 2 = 37.5, not 30.
                        if (i != 0) {
                            eyeMidpoint.x = (eyeMidpoint.x + currentEyeMidpoint.x) / 2.0f;
                            eyeMidpoint.y = (eyeMidpoint.y + currentEyeMidpoint.y) / 2.0f;
                        } else eyeMidpoint = currentEyeMidpoint;   // No weight for first face
                    }
                    // Dividing by the bitmap size gives fractions of the image, so x = 100 on a
                    // width of 400 becomes 0.25.
                    eyeMidpoint.x /= bmp.getWidth(); // Convert to coordinate [0, 1]
                    eyeMidpoint.y /= bmp.getHeight();
                    bmp.recycle();

                    ToastUtils.showDebugText("[FaceDetect] Found " + foundFace + " faces. Eye midpoint (" + eyeMidpoint.x + ", " + eyeMidpoint.y + ")");
                }
            } catch (IllegalArgumentException e) {
                // The exception is dropped, so the point is returned in whatever state it had
                // reached.
                ;
            }
        }
        return eyeMidpoint;
    }

    /**
     * Scales the longer side to maxSize, and equal sides use the height; 800x600 with maxSize 400
     * gives 0.5.
     */
    private static float getScaleRatio(int width, int height, int maxSize) {
        return width > height ? ((float) maxSize) / width : ((float) maxSize) / height;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        Bitmap targetBmp = null;
        if (bitmap != null) {
            int originWidth = bitmap.getWidth();
            int originHeight = bitmap.getHeight();

            if (originWidth > maxWidth || originHeight > maxHeight) {
                Matrix scaleMatrix = new Matrix();
                // The smaller ratio makes both sides fit, so 1000x500 into 400x400 uses min(0.4,
                // 0.8) = 0.4 and gives 400x200.
                float scale = Math.min(((float) maxWidth) / originWidth, ((float) maxHeight) / originHeight);
                scaleMatrix.postScale(scale, scale);
                // Passing true filters the scaled pixels for a smoother result.
                targetBmp = Bitmap.createBitmap(bitmap, 0, 0, originWidth, originHeight, scaleMatrix, true);
            } else {
                // Bitmaps that already fit come back as the same instance, not a copy.
                targetBmp = bitmap;
            }
        }
        return targetBmp;
    }

    public static boolean saveBitmap(Bitmap bitmap, String destFilePath, int jpegQuality) {
        boolean isSaved = false;
        if (bitmap != null) {
            File imageFile = new File(destFilePath);
            // An existing file is never overwritten and the method returns false.
            if (!imageFile.exists()) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(imageFile);
                    // The quality is passed straight to compress, which takes 0 to 100; a
                    // FileNotFoundException leaves the result false.
                    isSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                } catch (FileNotFoundException e) {} finally {
                    if (out != null) {
                        try {
                            // The stream is closed in finally, so it is also closed after a failed
                            // open or compress.
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return isSaved;
    }

    /**
     * Check user profile's info included
     */
    public static boolean isProfileComplete() {
        boolean isComplete = false;
        UserInfo info = AccountManager.getAccountInfo();
        if (info != null) {
            // Every field must be non-null and non-empty, except that either email or receiveEmail
            // is enough.
            boolean hasBasicInfo = info.birthDay != null && !info.birthDay.isEmpty()
                    &&
                                   info.gender != null && !info.gender.isEmpty()
                    &&
                                   info.name != null && !info.name.isEmpty()
                    &&
                                   info.phone != null && !info.phone.isEmpty()
                    &&
                                   ((info.email != null && !info.email.isEmpty())
                                    ||
                                    (info.receiveEmail != null && !info.receiveEmail.isEmpty()))
                    &&
                                   info.address != null && !info.address.isEmpty();

            boolean hasAttribute = false;
            if (hasBasicInfo) {
                // The attribute JSON is parsed only once the basic fields pass, so incomplete
                // profiles skip the parse.
                UserAtrribute userAtrribute = Model.modelFromJsonString(UserAtrribute.class, info.attribute);
                // isSensitive only has to be present, since unlike the text attributes it is not
                // checked for emptiness.
                hasAttribute = (
                    userAtrribute.skinType != null && !userAtrribute.skinType.isEmpty()
                        &&
                        userAtrribute.skinColor != null && !userAtrribute.skinColor.isEmpty()
                        &&
                        userAtrribute.isSensitive != null
                        &&
                        userAtrribute.eyeColor != null && !userAtrribute.eyeColor.isEmpty()
                        &&
                        userAtrribute.lashLength != null && !userAtrribute.lashLength.isEmpty()
                        &&
                        userAtrribute.hairTexture != null && !userAtrribute.hairTexture.isEmpty()
                        &&
                        userAtrribute.hairColor != null && !userAtrribute.hairColor.isEmpty()
                        &&
                        userAtrribute.hairType != null && !userAtrribute.hairType.isEmpty());
            }
            isComplete = (hasBasicInfo && hasAttribute);
        }
        return isComplete;
    }
}
