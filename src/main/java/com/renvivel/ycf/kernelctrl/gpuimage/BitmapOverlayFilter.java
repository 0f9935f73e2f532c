/*
 * Draws a bitmap texture over the output of a wrapped filter, blended on top and scaled so the
 * bitmap keeps its own aspect ratio in the current viewport. Bitmaps are decoded from assets or
 * passed in, then uploaded to GL through runOnDraw tasks, which run inside onDraw on the GL
 * thread; setRotation follows the same route for texture coordinates. lastWidth and lastHeight act
 * as a shared cache key: upload, rotation and destroy reset them to -1 so the next draw rebuilds
 * the quad. onInit must run before any draw, since it allocates the vertex and texture buffers
 * that the queued tasks write into.
 */
package com.renvivel.ycf.kernelctrl.gpuimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.torletro.clgpuimage.BitmapTextureUtil;
import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.CLCoordsHolder;
import com.torletro.clgpuimage.GPUImageRenderer;
import com.torletro.clgpuimage.Rotation;
import com.renvivel.ycf.funcam.CameraUtils;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class BitmapOverlayFilter
extends CLBaseFilter {
    //////////////////////////////
    // Class TextureInfo              //
    //////////////////////////////
    public static class TextureInfo {
        /**
         * When all three fields are -1, no texture is loaded, and onDraw skips the overlay while
         * textureId is -1.
         */
        public int textureId = -1;
        public int width = -1;
        public int height = -1;
    }

    /**
     * Drawn first in onDraw, so the bitmap lands on top of its output; init, destroy and size
     * changes are forwarded to it when it is not null.
     */
    private CLBaseFilter innerFilter;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal = false;
    /**
     * Defaults to a vertical flip of the texture coordinates; setRotation replaces all three
     * values together.
     */
    private boolean flipVertical = true;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    /**
     * These hold the viewport size divided by its gcd, so the quad is rebuilt only when the
     * viewport aspect ratio, the rotation or the bitmap changes. -1 forces a rebuild on the next
     * draw.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    /**
     * Receives GL_VIEWPORT as x, y, width, height; only entries 2 and 3 are read.
     */
    private IntBuffer viewport = IntBuffer.allocate(4);
    private boolean textureReady = false;
    /**
     * onDestroy deletes the texture only when this is true, and sets it back to true afterwards.
     */
    private boolean textureOwned = true;
    private TextureInfo textureInfo = new TextureInfo();

    public BitmapOverlayFilter() {
        this(new CLBaseFilter());
    }

    public BitmapOverlayFilter(CLBaseFilter innerFilter) {
        setInnerFilter(innerFilter);
    }

    private void setInnerFilter(CLBaseFilter innerFilter) {
        this.innerFilter = innerFilter;
    }

    public void loadAsset(final Context context, final String filename) {
        InputStream istr = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the decoded pixel size as stored in the asset instead of scaling it for screen
        // density, so the aspect math uses the real image size.
        options.inScaled = false;
        try {
            istr = AssetUtils.openStream(filename);
            Bitmap bmp = BitmapFactory.decodeStream(istr, null, options);
            // decodeStream yields null for data it can't decode; nothing is uploaded then, and any
            // previous overlay stays.
            if (bmp == null) {
                Log.e("BC_LOG", "Can not decode resource.");
                return;
            }
            // recycle is true because this bitmap is created here and nothing else holds it.
            uploadBitmap(bmp, true);
        } catch (IOException e) {
            Log.e("BC_LOG", e.toString());
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                    Log.e("BC_LOG", e.toString());
                }
            }
        }
    }

    public void uploadBitmap(final Bitmap bitmap, final boolean recycle) {
        // Deferred to the next onDraw, where a GL context is current; the caller must not recycle
        // the bitmap before that draw runs.
        runOnDraw(new Runnable() {
            public void run() {
                // The previous texture is deleted before the new one is loaded, so repeated
                // uploads do not pile up GL textures.
                if (textureInfo.textureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{textureInfo.textureId}, 0);
                }
                textureInfo.textureId = BitmapTextureUtil.loadTexture(bitmap, -1, recycle);
                textureInfo.width = bitmap.getWidth();
                textureInfo.height = bitmap.getHeight();
                textureReady = true;
                // A new bitmap can have a different aspect ratio, so the cached viewport key is
                // cleared to force updateVertexCoords to rebuild the quad.
                lastWidth = -1;
                lastHeight = -1;
            }
        });
    }


    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // The fields change at once, but the coordinate buffer is only rewritten on the GL thread
        // during the next draw.
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        this.rotation = rotation;
        runOnDraw(new Runnable() {
            public void run() {
                updateTextureCoords();
                // A 90 or 270 degree turn swaps the bitmap's width and height in
                // updateVertexCoords, so the quad must be recomputed too.
                lastWidth = -1;
                lastHeight = -1;
            }
        });
    }

    public void onInit() {
        super.onInit();
        if (innerFilter != null) {
            innerFilter.init();
        }
        // Four bytes per float, in native byte order as GL expects; it is allocated here because
        // updateTextureCoords writes into it.
        textureBuffer = ByteBuffer.allocateDirect(CLCoordsHolder.TextureRotation.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        updateTextureCoords();
        // Starts as the library's full-viewport quad; updateVertexCoords later overwrites it with
        // scaled corners.
        vertexBuffer = ByteBuffer.allocateDirect(GPUImageRenderer.VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(GPUImageRenderer.VERTICES)).position(0);
    }

    @Override
    public void onDestroy() {
        if (innerFilter != null) {
            innerFilter.destroy();
        }
        lastWidth = -1;
        lastHeight = -1;
        if (textureInfo.textureId != -1) {
            if (textureOwned) {
                GLES20.glDeleteTextures(1, new int[]{textureInfo.textureId}, 0);
                textureInfo.textureId = -1;
                textureInfo.width = -1;
                textureInfo.height = -1;
                textureReady = false;
            }
        }
        textureOwned = true;
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        if (innerFilter != null) {
            innerFilter.onOutputSizeChanged(width, height);
        }
    }

    @SuppressLint(value = {"WrongCall"})
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer) {
        // The wrapped filter draws the base image first; pending tasks then run, so a bitmap
        // uploaded since the last frame already shows on this one.
        if (innerFilter != null) {
            innerFilter.onDraw(textureId, cubeBuffer, textureBuffer);
        }
        runPendingOnDrawTasks();
        if (this.isInitialized()) {
            if (textureInfo.textureId != -1) {
                updateVertexCoords();
                GLES20.glEnable(GLES20.GL_BLEND);
                // The source colour is added whole and the destination is weighted by one minus
                // source alpha, the blend for colours already multiplied by alpha; blending is
                // turned off again afterwards so later draws are not affected.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                // Uses this class's own buffers rather than the parameters, because the overlay
                // has its own quad and rotation.
                super.onDraw(textureInfo.textureId, vertexBuffer, this.textureBuffer);
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }
    }

    // Scales the overlay quad so the texture keeps its aspect ratio in the current viewport.
    private void updateVertexCoords() {
        float xScale = 1.0f;
        float yScale = 1.0f;
        int dispWidth = 0;
        int dispHeight = 0;
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport);
        int vpWidth = viewport.get(2);
        int vpHeight = viewport.get(3);
        // With a zero viewport width or height, the quad is left as it was and nothing is
        // computed.
        if (vpWidth == 0 || vpHeight == 0) {
            return;
        }
        // Dividing by the gcd keeps the ratio but gives a compact key: for example, 1080x1920
        // reduces by 120 to 9x16, so viewport sizes with the same shape skip the rebuild.
        int scale = CameraUtils.gcd(vpWidth, vpHeight);
        vpWidth /= scale;
        vpHeight /= scale;
        if (vpWidth == lastWidth && vpHeight == lastHeight) {
            return;
        }
        lastWidth = vpWidth;
        lastHeight = vpHeight;
        // A quarter turn puts the bitmap's height across the screen, so the sizes are swapped
        // before comparing.
        if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
            dispWidth = textureInfo.height;
            dispHeight = textureInfo.width;
        } else {
            dispWidth = textureInfo.width;
            dispHeight = textureInfo.height;
        }
        float scaledViewportWidthRatio = ((float) vpWidth) / ((float) dispWidth);
        float scaledViewportHeightRatio = ((float) vpHeight) / ((float) dispHeight);
        // Stretches the axis with the smaller ratio past the viewport, so the bitmap fills one
        // axis and overflows the other. Example: a 9x16 viewport and a 1000x1000 bitmap give
        // ratios 0.009 and 0.016, so xScale is about 1.78 and the quad is 1920 pixels wide on a
        // 1080x1920 screen, which keeps the bitmap square.
        if (scaledViewportWidthRatio < scaledViewportHeightRatio) {
            xScale = scaledViewportHeightRatio / scaledViewportWidthRatio;
            yScale = 1.0f;
        } else if (scaledViewportWidthRatio > scaledViewportHeightRatio) {
            xScale = 1.0f;
            yScale = scaledViewportWidthRatio / scaledViewportHeightRatio;
        } else {
            xScale = 1.0f;
            yScale = 1.0f;
        }
        // Corners go in the order top-left, top-right, bottom-left, bottom-right: the full-screen
        // quad multiplied by the two scales.
        float[] answer = {-1.0f * xScale, 1.0f * yScale, 1.0f * xScale, 1.0f * yScale, -1.0f * xScale, -1.0f * yScale, 1.0f * xScale, -1.0f * yScale};
        ((Buffer) vertexBuffer.put(answer)).position(0);
    }

    private void updateTextureCoords() {
        // Texture coordinates come from the library's table for this rotation and flip
        // combination.
        float[] textureCords = CLCoordsHolder.TextureRotation.getRotation(rotation, flipHorizontal, flipVertical);
        ((Buffer) textureBuffer.put(textureCords)).position(0);
    }
}
