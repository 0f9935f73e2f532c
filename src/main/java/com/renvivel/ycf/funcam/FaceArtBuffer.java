/*
 * Holds one face-art image, a second image buffer, a region, four anchor points, intensity, blend
 * mode and an enable flag, all in public fields. Only the first buffer is sized by the class
 * itself.
 */
package com.renvivel.ycf.funcam;

import android.graphics.Point;
import android.graphics.PointF;

@jni.annotation.NativeStruct
final class FaceArtBuffer {

    public byte[] data = null;
    public byte[] data_2 = null;
    public Point face_art_roi = new Point(0, 0);
    public PointF anchor_point_left = new PointF(285.0F, 288.0F);
    public PointF anchor_point_top = new PointF(459.0F, 213.0F);
    public PointF anchor_point_right = new PointF(633.0F, 288.0F);
    public PointF anchor_point_bottom = new PointF(459.0F, 363.0F);

    public int width = 0;
    public int height = 0;
    public int stride = 0;
    public int width_2 = 0;
    public int height_2 = 0;
    public int stride_2 = 0;
    public int intensity = 0;
    public int blend_mode = 6;
    public boolean is_enable = false;

    // Reallocates the 4-bytes-per-pixel buffer only when the size changes.
    public void AllocByteArray(int in_width, int in_height) {
        if (width != in_width || height != in_height) {
            width = in_width;
            height = in_height;
            // Stride is bytes per row. For example, a width of 100 gives a stride of 400 and a
            // buffer of 100 * height * 4 bytes.
            stride = in_width * 4;
            data = new byte[in_width * in_height * 4];
        }
    }
}
