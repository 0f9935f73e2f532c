/*
 * Remaps the rows of an input texture through a 16-bit lookup table held in a second texture, plus
 * static helpers that build a gray test ramp and check one step in a rendered result. The
 * constructor fills a 1280-entry table of two-byte values, onInit creates the table texture, and
 * each draw binds it and uploads the table before the shader samples it. For each output row the
 * shader reads the table entry at that row, rebuilds the 16-bit value from its two bytes and
 * samples the input at that height. A lock keeps the table texture from being deleted during a
 * draw.
 */
package com.torletro.clgpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CLCheckGPUQualityFilter extends CLBaseFilter {
    public enum CheckQualityType {
        BYTE_TO_FLOAT_MAPPING
    }
    private CheckQualityType qualityType;
    private Object lock = new Object();

    // byte to float
    ByteBuffer mappingBuffer;
    /**
     * Uniform location and GL handle of the table texture; -1 marks the texture as absent, and the
     * draw then skips binding it.
     */
    private int mappingTextureUniform;
    private int mappingTextureId = -1;

    public CLCheckGPUQualityFilter(CheckQualityType type) {
        // The base class gets a plain copy program first; setShaders below replaces the fragment
        // shader by type.
        super("attribute vec4 position;\n"
                        + "attribute vec4 inputTextureCoordinate;\n"
                        + " \n"
                        + "varying vec2 textureCoordinate;\n"
                        + " \n"
                        + "void main()\n"
                        + "{\n"
                        + "    gl_Position = position;\n"
                        + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                        + "}",
                "varying highp vec2 textureCoordinate;\n"
                        + " \n"
                        + "uniform sampler2D inputImageTexture;\n"
                        + " \n"
                        + "void main()\n"
                        + "{\n"
                        + "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                        + "}");
        qualityType = type;
        String fragmentShader;
        if (qualityType == CheckQualityType.BYTE_TO_FLOAT_MAPPING) {
            // The table is sampled at x = output y. Red holds the high byte and alpha the low
            // byte, each read as byte/255, so (r*256 + a)/257 equals (hi*256 + lo)/65535, the
            // 16-bit value as a 0..1 coordinate; e.g. hi = lo = 255 gives (255*256 +
            // 255)/(255*257) = 1.0.
            fragmentShader = "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nvarying vec2 textureCoordinate;uniform sampler2D inputImageTexture;uniform sampler2D mapping_table_texture;void main(){    vec2 sample_coordinate = vec2(textureCoordinate.y, 0.5);    vec2 adjusted_y = texture2D(mapping_table_texture, sample_coordinate).ra;    float adjusted_y_position = (adjusted_y.x * 256.0 + adjusted_y.y) / 257.0;    vec2 adjusted_texture_coordinate = vec2(textureCoordinate.x, adjusted_y_position);    gl_FragColor = texture2D(inputImageTexture, adjusted_texture_coordinate);}";
        } else {
            fragmentShader = "varying highp vec2 textureCoordinate;\n"
                    + " \n"
                    + "uniform sampler2D inputImageTexture;\n"
                    + " \n"
                    + "void main()\n"
                    + "{\n"
                    + "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                    + "}";
        }
        super.setShaders("attribute vec4 position;\n"
                + "attribute vec4 inputTextureCoordinate;\n"
                + " \n"
                + "varying vec2 textureCoordinate;\n"
                + " \n"
                + "void main()\n"
                + "{\n"
                + "    gl_Position = position;\n"
                + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                + "}", fragmentShader);
        fillMappingBuffer();
    }

    /**
     * A 1x1280 opaque gray ramp whose level is the row index mod 256, so it climbs 0..255 five
     * times; returns null for any other type.
     */
    public static Bitmap createMappingBitmap(CheckQualityType type) {
        Bitmap result = null;
        if (type == CheckQualityType.BYTE_TO_FLOAT_MAPPING) {
            int mappingCount = 1280;
            int[] pixels = new int[mappingCount];
            for (int i = 0; i < mappingCount; i++) {
                int value = i % 256;
                pixels[i] = 0xFF000000 | (value << 16) | (value << 8) | value;
            }
            // Width 1 and height 1280 make a single column with one row per array entry.
            result = Bitmap.createBitmap(pixels, 1, mappingCount, Bitmap.Config.ARGB_8888);
        }
        return result;
    }

    public static boolean isMappingBitmapValid(Bitmap bitmap) {
        // The bitmap must be at least 1 wide and 641 tall, or getPixel throws. In the ramp from
        // createMappingBitmap, rows 639 and 640 hold 127 and 128, a red step of exactly 1. This
        // returns true when the step equals 1.
        int pixel1 = bitmap.getPixel(0, 640);
        int pixel0 = bitmap.getPixel(0, 639);

        return Color.red(pixel1) - Color.red(pixel0) == 1;
    }

    /**
     * Entry i points at the centre of row i in a 1280-row image: (i + 0.5)/1280 scaled to
     * 0..65535, e.g. i = 0 gives round(25.6) = 26. Values above 32767 wrap negative in the short
     * cast, but putShort writes the same 16 bits high byte first, so the stored bytes are the
     * unsigned value.
     */
    private void fillMappingBuffer() {
        if (qualityType == CheckQualityType.BYTE_TO_FLOAT_MAPPING) {
            int mappingCount = 1280;
            int mappingBufferSize = mappingCount * 2;
            mappingBuffer = ByteBuffer.allocate(mappingBufferSize);
            ((Buffer) mappingBuffer).position(0);
            for (int i = 0; i < mappingCount; i++) {
                short value = (short) Math.round(((i + 0.5f) / mappingCount) * 65535.0f);
                mappingBuffer.putShort(value);
            }
            ((Buffer) mappingBuffer).position(0);
        }

    }

    @Override
    public void onInit() {
        super.onInit();
        // The texture is only created and configured here; its data is uploaded in
        // onDrawArraysPre. Nearest filtering returns one entry's exact bytes instead of a blend of
        // neighbours.
        if (qualityType == CheckQualityType.BYTE_TO_FLOAT_MAPPING) {
            mappingTextureUniform = GLES20.glGetUniformLocation(getProgram(), "mapping_table_texture");
            int[] textureID = new int[1];
            GLES20.glGenTextures(1, textureID, 0);
            mappingTextureId = textureID[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mappingTextureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            deleteMappingTexture();
        }
    }

    private void deleteMappingTexture() {
        // Resetting the handle to -1 makes repeated calls delete nothing more and stops the draw
        // from binding it.
        if (mappingTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[] {mappingTextureId}, 0);
            mappingTextureId = -1;
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    protected void onDrawArraysPre() {
        synchronized (lock) {
            // Binds the table to texture unit 2 for the shader's mapping_table_texture and uploads
            // all 1280 texels, two bytes each, on every draw.
            if (qualityType == CheckQualityType.BYTE_TO_FLOAT_MAPPING && mappingTextureId != -1) {
                int mappingTextureIndex = 2;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + mappingTextureIndex);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mappingTextureId);
                GLES20.glUniform1i(mappingTextureUniform, mappingTextureIndex);

                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, 1280, 1, 0,
                        GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, mappingBuffer);
            }
        }
    }

    @Override
    protected void runPendingOnDrawTasks() {
        super.runPendingOnDrawTasks();
    }
}
