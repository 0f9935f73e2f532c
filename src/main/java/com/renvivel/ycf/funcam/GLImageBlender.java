/*
 * Draws a bitmap as a textured quad over the current GL frame. The base class owns direct vertex
 * and texture-coordinate buffers and a BitmapTexture. init refreshes the texture, draw hands the
 * texture and both buffers to a caller-supplied Drawer with alpha blending on, and release frees
 * the texture. Watermark places the watermark image in one of four screen corners and draws only
 * while shown. MultiWatermarkBlender holds one Watermark per corner and draws the one chosen by
 * setAngle.
 */
package com.renvivel.ycf.funcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torletro.clgpuimage.CLCoordsHolder;
import com.torletro.clgpuimage.Rotation;
import com.google.common.collect.ImmutableList;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.gpuimage.BitmapTexture;
import com.pf.common.gl.BlendState;
import com.pf.common.gl.GlUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

class GLImageBlender {
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;
    private final BitmapTexture blender = new BitmapTexture();

    private GLImageBlender(float[] quadVertices, float[] textureVertices) {
        // Each float takes 32 / 8 = 4 bytes. The buffer is direct and in native byte order so GL
        // can read it. The position is reset to 0 after the put, so the reader starts at the first
        // vertex. The cast to Buffer keeps the call bound to Buffer.position, which matters when
        // building with newer JDKs.
        vertexBuffer = ByteBuffer.allocateDirect(quadVertices.length * 32 / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(quadVertices)).position(0);
        textureBuffer = ByteBuffer.allocateDirect(textureVertices.length * 32 / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) textureBuffer.put(textureVertices)).position(0);
    }

    /**
     * Falls back to unrotated texture coordinates, using the same flip flags as every Corner.
     */
    private GLImageBlender(float[] quadVertices) {
        this(quadVertices, CLCoordsHolder.TextureRotation.create(Rotation.NORMAL, false, true));
    }

    public void init() {
        GlUtils.checkError("GLImageBlender");
        blender.refresh();
    }

    public void draw(Drawer drawer) {
        GlUtils.checkError("GLImageBlender");
        // -1 means there is no usable texture, so the method returns before touching the blend
        // state.
        final int texture = blender.ensureTexture();
        if (texture == -1) {
            return;
        }

        // Enables blending with source factor 1 (GL_ONE) and destination factor 0x303
        // (GL_ONE_MINUS_SRC_ALPHA), which composites premultiplied-alpha pixels over the frame.
        // The returned object is applied once the draw finishes.
        final BlendState blend = BlendState.set(true, 1, 0x303);
        drawer.drawTexture(texture, vertexBuffer, textureBuffer);
        GlUtils.checkError("GLImageBlender");
        blend.apply();
    }

    public void release() {
        blender.release();
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        blender.setBitmap(bitmap);
    }

    interface Drawer {
        void drawTexture(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer);
    }

    static final class Watermark extends GLImageBlender {
        /**
         * Starts false, so a new Watermark draws nothing until show() is called.
         */
        private boolean visible;

        enum Corner {
            /**
             * Each corner pairs a quad moved into that corner with a texture rotation. The quads
             * alternate between a 370×236 and a 236×370 footprint so the rotated image keeps its
             * shape.
             */
            TOP_LEFT(
                    computeQuad(true, true, true, true),
                    CLCoordsHolder.TextureRotation.create(Rotation.ROTATION_180, false, true)),
            TOP_RIGHT(
                    computeQuad(true, false, false, true),
                    CLCoordsHolder.TextureRotation.create(Rotation.ROTATION_90, false, true)),
            BOTTOM_LEFT(
                    computeQuad(true, false, true, false),
                    CLCoordsHolder.TextureRotation.create(Rotation.ROTATION_270, false, true)),
            BOTTOM_RIGHT(
                    computeQuad(true, true, false, false),
                    CLCoordsHolder.TextureRotation.create(Rotation.NORMAL, false, true));

            final float[] watermarkCube;
            final float[] watermarkTexture;

            Corner(float[] watermarkCube, float[] watermarkTexture) {
                this.watermarkCube = watermarkCube;
                this.watermarkTexture = watermarkTexture;
            }
        }

        Watermark(Corner corner) {
            super(corner.watermarkCube, corner.watermarkTexture);
            setOverlayBitmap(loadWatermarkBitmap());
        }

        // Quad in normalized device coordinates, shifted to the requested corner
        private static float[] computeQuad(boolean portrait, boolean topLeft, boolean left, boolean top) {
            // Sizes are in pixels of a 1080×1440 frame, or 1440×1080 when portrait is false. For
            // portrait with topLeft true: vLeft = (710/1080)*2-1 ≈ 0.315 and vRight =
            // (236/1440)*2-1 ≈ -0.672. The unshifted quad therefore spans x 0.315..1 and y
            // -1..-0.672, which is the bottom-right corner. With left set, dx = vLeft+1 moves it
            // to x -1..-0.315. With top set, dy = 1-vRight moves its top edge to 1.
            final float totalWidth = portrait ? 1080 : 1440;
            final float vLeft = ((totalWidth - (topLeft ? 370f : 236f)) / totalWidth) * 2f - 1f;
            final float vRight = ((topLeft ? 236f : 370f) / (portrait ? 1440f : 1080f)) * 2f - 1f;
            final float dx = (left ? vLeft + 1f : 0f), dy = (top ? 1f - vRight : 0f);

            // Vertex order is top-left, top-right, bottom-left, bottom-right, the order a
            // four-vertex triangle strip needs.
            return new float[]{
                    vLeft - dx, vRight + dy,
                    1f - dx, vRight + dy,
                    vLeft - dx, -1f + dy,
                    1f - dx, -1f + dy
            };
        }

        /**
         * Returns the unshifted bottom-right quad of the 370×236 shape for either orientation.
         */
        static float[] createCubeVertices(boolean portrait) {
            return computeQuad(portrait, true, false, false);
        }

        /**
         * Decodes the resource on every call, so each Watermark constructed holds its own copy of
         * the bitmap.
         */
        static Bitmap loadWatermarkBitmap() {
            return BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.watermark_eng);
        }

        public void show() {
            visible = true;
        }

        public void hide() {
            visible = false;
        }

        @Override
        public void draw(Drawer drawer) {
            if (visible) {
                super.draw(drawer);
            }
        }
    }


    static final class MultiWatermarkBlender extends GLImageBlender {
        /**
         * volatile, so an index written by setAngle on another thread is seen by draw without a
         * lock.
         */
        private volatile int angleIndex;

        /**
         * List order maps angle/90 to a corner: 0 is bottom-left, 90 is bottom-right, 180 is
         * top-right and 270 is top-left.
         */
        private final List<Watermark> watermarks = ImmutableList.of(
                new Watermark(Watermark.Corner.BOTTOM_LEFT),
                new Watermark(Watermark.Corner.BOTTOM_RIGHT),
                new Watermark(Watermark.Corner.TOP_RIGHT),
                new Watermark(Watermark.Corner.TOP_LEFT)
        );

        MultiWatermarkBlender() {
            super(new float[]{
                    -1f, 1f,
                    1f, 1f,
                    -1f, -1f,
                    1f, -1f
            });
        }

        public void showAll() {
            for (Watermark watermark : watermarks) {
                watermark.show();
            }
        }

        public void hideAll() {
            for (Watermark watermark : watermarks) {
                watermark.hide();
            }
        }

        @Override
        public void init() {
            for (Watermark watermark : watermarks) {
                watermark.init();
            }
        }

        /**
         * Delegates to a single corner watermark, and that watermark still draws only if it has
         * been shown.
         */
        @Override
        public void draw(Drawer drawer) {
            watermarks.get(angleIndex).draw(drawer);
        }

        @Override
        public void release() {
            for (Watermark watermark : watermarks) {
                watermark.release();
            }
        }

        /**
         * @param angle rotation in degrees: 0, 90, 180 or 270
         */
        public void setAngle(int angle) {
            if (angle != 0 && angle != 90 && angle != 180 && angle != 270) {
                throw new IllegalArgumentException("Unsupported angle: " + angle);
            }

            // The check above keeps the index within 0..3. For example, 270 / 90 = 3 selects
            // TOP_LEFT.
            this.angleIndex = angle / 90;
        }
    }
}
