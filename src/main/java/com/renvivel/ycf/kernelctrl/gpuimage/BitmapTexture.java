package com.renvivel.ycf.kernelctrl.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.torletro.clgpuimage.BitmapTextureUtil;

/**
 * A bitmap uploaded as a GL texture on first use, and again after a new bitmap is set or the GL
 * context was lost (refresh). -1 means there is no texture.
 */
public class BitmapTexture {
    private Bitmap bitmap;
    private int textureId = -1;
    private boolean dirty;

    public synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.dirty = true;
    }

    /** The texture of the current bitmap, uploading it when needed; -1 without a bitmap. */
    public synchronized int ensureTexture() {
        if (bitmap == null) {
            return -1;
        }
        if (dirty || textureId == -1) {
            textureId = BitmapTextureUtil.loadTexture(bitmap, textureId, false);
            dirty = false;
        }
        return textureId;
    }

    /** Forgets the texture (a new GL context); the next ensureTexture uploads the bitmap again. */
    public synchronized void refresh() {
        textureId = -1;
    }

    public synchronized void release() {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        textureId = -1;
        bitmap = null;
    }
}
