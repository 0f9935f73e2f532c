/*
 * Composites up to four face stickers and two scene stickers over a camera frame in one GLES 2.0
 * fragment pass. Callers set texture ids and model sizes through setters, and push per-frame
 * StickerData through updateStickerData, which copies it into the filter's own instance under a
 * lock. onDrawArraysPre then binds the sticker textures to units 1 to 6 and uploads homographies,
 * scale ratios, offsets and display flags as uniforms for the draw. Face stickers are warped by a
 * per-slot 3x3 homography and scaled by frame size over model size, while scene stickers are
 * placed by an offset and a scale. Each layer is alpha-blended in a fixed order, and any pixel
 * that maps outside a sticker's [0,1] range stays transparent.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CLStickerLiveFilter extends CLBaseFilter
{
    /**
     * dataLock guards the copy into stickerData and dynamicRangeMetadata and the min/max upload;
     * faceLock wraps only the face-sticker uniform loop in onDrawArraysPre.
     */
    private Object faceLock = new Object();
    private Object dataLock = new Object();
    /**
     * Gates only the scene stickers. It starts false, so scene layers stay hidden until
     * setDisplayEnabled(true); face layers depend on face detection and the model-size match
     * instead.
     */
    private boolean displayEnabled;

    /**
     * A per-frame snapshot with fixed capacity: every array is sized once in the constructor to
     * four face slots and two scene slots, matching the six sticker layers in the shader.
     */
    public static class StickerData
    {
        public boolean is_enabled;
        public int rotation;
        public boolean is_flip;
        public boolean is_face_detected;
        public int frame_width;
        public int frame_height;

        public boolean[] is_scene_displayed;
        public boolean[] reset_scene_decoder;
        public float[] scene_offset_x;
        public float[] scene_offset_y;
        public float[] scene_ratio_x;
        public float[] scene_ratio_y;
        public int[] face_sticker_model_width;
        public int[] face_sticker_model_height;
        public boolean[] is_face_sticker_displayed;
        public boolean[] reset_decoder;
        /**
         * Flat storage for four 3x3 matrices: slot i occupies elements 9*i through 9*i+8, and
         * onDrawArraysPre reads them in that layout.
         */
        public float[] face_sticker_homography;
        public int face_sticker_count = 0;
        public int scene_sticker_count = 0;
        final int HOMOGRAPY_SIZE = 9;
        final float[] IDENTICAL_HOMOGRAPHY =
                {
                        1.0f, 0.0f, 0.0f,
                        0.0f, 1.0f, 0.0f,
                        0.0f, 0.0f, 1.0f
                };
        /**
         * The defaults are rotation 90 and a 480x640 frame. is_enabled is left false, and every
         * scene array and model size starts at zero.
         */
        public StickerData()
        {
            is_face_detected = false;
            rotation = 90;
            is_flip = false;
            frame_width = 480;
            frame_height = 640;

            face_sticker_model_width = new int[4];
            face_sticker_model_height= new int[4];
            is_face_sticker_displayed = new boolean[4];
            reset_decoder = new boolean[4];
            face_sticker_homography = new float[4 * HOMOGRAPY_SIZE];
            face_sticker_count = 0;

            scene_ratio_x = new float[2];
            scene_ratio_y = new float[2];
            scene_offset_x = new float[2];
            scene_offset_y = new float[2];
            is_scene_displayed = new boolean[2];
            reset_scene_decoder = new boolean[2];
            scene_sticker_count = 0;

            // Seeds every slot with the identity matrix, so a slot nobody has written maps
            // template coordinates through unchanged.
            for (int i = 0; i < 4; ++i)
            {
                System.arraycopy(IDENTICAL_HOMOGRAPHY, 0, face_sticker_homography, i * HOMOGRAPY_SIZE, HOMOGRAPY_SIZE);
            }
        }

        /**
         * Copies values into this object's own arrays with fixed counts (2 per scene array, 4 per
         * face array, 36 floats of homography). Any src array shorter than that throws
         * ArrayIndexOutOfBoundsException, and a null array throws NullPointerException. Later
         * changes to src do not reach this copy.
         */
        public void Copy(StickerData src)
        {
            is_enabled = src.is_enabled;
            rotation = src.rotation;
            is_flip = src.is_flip;
            is_face_detected = src.is_face_detected;
            frame_width = src.frame_width;
            frame_height = src.frame_height;

            System.arraycopy(src.is_scene_displayed, 0, is_scene_displayed, 0, 2);
            System.arraycopy(src.reset_scene_decoder, 0, reset_scene_decoder, 0, 2);
            System.arraycopy(src.scene_offset_x, 0, scene_offset_x, 0, 2);
            System.arraycopy(src.scene_offset_y, 0, scene_offset_y, 0, 2);
            System.arraycopy(src.scene_ratio_x, 0, scene_ratio_x, 0, 2);
            System.arraycopy(src.scene_ratio_y, 0, scene_ratio_y, 0, 2);

            System.arraycopy(src.face_sticker_model_width, 0, face_sticker_model_width, 0, 4);
            System.arraycopy(src.face_sticker_model_height, 0, face_sticker_model_height, 0, 4);
            System.arraycopy(src.is_face_sticker_displayed, 0, is_face_sticker_displayed, 0, 4);
            System.arraycopy(src.reset_decoder, 0, reset_decoder, 0, 4);
            face_sticker_count = src.face_sticker_count;
            // 36 = 4 slots * 9 matrix elements.
            System.arraycopy(src.face_sticker_homography, 0, face_sticker_homography, 0, 36);
            scene_sticker_count = src.scene_sticker_count;
        }
    }

    /**
     * The filter-owned copy that onDrawArraysPre reads. Callers never hand over their own
     * instance; updateStickerData copies into this one.
     */
    private StickerData stickerData = new StickerData();
    private CLMakeupLiveFilter.LiveDynamicRangeMetadata dynamicRangeMetadata = new CLMakeupLiveFilter.LiveDynamicRangeMetadata();
    /**
     * Entries start at 0, not -1, so the "!= -1" skip in onDrawArraysPre only takes effect once a
     * caller stores -1 through setTextureIds.
     */
    protected int[] sceneTextureIds = new int[2];
    protected int[] sceneTextureLocations = new int[2];
    private int[] sceneScaleRatioLocations = new int[2];
    private int[] sceneOffsetLocations = new int[2];
    private int[] sceneDisplayedLocations = new int[2];
    protected int stickerTemplateCoordLocation;
    protected int sceneTemplateCoordLocation;
    protected int minRgbLocation;
    protected int maxRgbLocation;
    /**
     * Four (u,v) pairs, (0,0), (1,0), (0,1), (1,1). rotateCoordinates permutes these pairs as
     * whole vertices.
     */
    protected static final float[] textureCoordinates =
            {
                    0.0f, 0.0f, 1.0f, 0.0f,
                    0.0f, 1.0f, 1.0f, 1.0f
            };
    private static final float flippedTextureCoordinates[] =
            {
                    0.0f, 1.0f, 0.0f, 0.0f,
                    1.0f, 1.0f, 1.0f, 0.0f
            };
    private static final float rotatedTextureCoordinates[] =
            {
                    1.0f, 1.0f, 1.0f, 0.0f,
                    0.0f, 1.0f, 0.0f, 0.0f
            };

    protected int[] faceTextureIds = new int[4];
    protected int[] faceTextureLocations = new int[4];
    private int[] faceModelWidths = new int[4];
    private int[] faceModelHeights = new int[4];
    private int[] sceneModelWidths = new int[2];
    private int[] sceneModelHeights = new int[2];
    /**
     * The reference orientation that rotateCoordinates measures a requested rotation against. It
     * defaults to 90, the same as StickerData.rotation, so matching defaults give the unrotated
     * layout.
     */
    private int rotation = 90;

    private int[] faceScaleRatioLocations = new int[4];
    private int[] faceDisplayedLocations = new int[4];
    private int[] faceHomographyLocations = new int[4];

    /**
     * Direct buffers in native byte order, each holding 8 floats (32 bytes), as
     * glVertexAttribPointer reads them from client memory. They are refilled on every draw.
     */
    protected FloatBuffer stickerTemplateBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * 4).
            order(ByteOrder.nativeOrder()).
            asFloatBuffer();
    protected FloatBuffer sceneTemplateBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * 4).
            order(ByteOrder.nativeOrder()).
            asFloatBuffer();

    /**
     * Passes the screen texture coordinate and the two template coordinates through unchanged.
     * Only their xy parts reach the fragment stage.
     */
    private static final String CL_STICKER_LIVE_FILTER_VERTEX_SHADER =
            "attribute vec4 position;" +
            "attribute vec4 inputTextureCoordinate;" +
            "attribute vec4 inputStickerTemplateTextureCoordinate;" +
            "attribute vec4 inputStickerSceneTemplateTextureCoordinate;" +

            "varying vec2 textureCoordinate;" +
            "varying vec2 template_texture_coordinate;" +
            "varying vec2 scene_template_texture_coordinate;" +

            "void main()" +
            "{" +
            "    gl_Position = position;" +
            "    textureCoordinate = inputTextureCoordinate.xy;" +
            "    template_texture_coordinate = inputStickerTemplateTextureCoordinate.xy;" +
            "    scene_template_texture_coordinate = inputStickerSceneTemplateTextureCoordinate.xy;" +
            "}";
    /**
     * Scene layer k samples at (scene_template - offset_k) / scale_k. For example, offset 0.25 and
     * scale 0.5 map template 0.25..0.75 onto 0..1, so the sticker fills the middle half. Face
     * layer k multiplies (u,v,1) by its matrix, divides by z, then scales by frame/model size.
     * Coordinates outside [0,1] get alpha 0. Layers blend in the order face 0 to 3, then scene 0
     * and 1, so later layers cover earlier ones. The output alpha is forced to 1.
     */
    private static final String CL_STICKER_LIVE_FILTER_FRAGMENT_SHADER =
            "\n" +
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +

            "varying vec2 textureCoordinate;" +
            "varying vec2 template_texture_coordinate;" +
            "varying vec2 scene_template_texture_coordinate;" +

            "uniform vec2 frame_face_sticker_scale_ratio_0;" +
            "uniform vec2 frame_face_sticker_scale_ratio_1;" +
            "uniform vec2 frame_face_sticker_scale_ratio_2;" +
            "uniform vec2 frame_face_sticker_scale_ratio_3;" +

            "uniform mat3 face_sticker_homography_0;" +
            "uniform mat3 face_sticker_homography_1;" +
            "uniform mat3 face_sticker_homography_2;" +
            "uniform mat3 face_sticker_homography_3;" +

              "uniform sampler2D inputImageTexture;" +
              "uniform sampler2D sticker_template_texture;" +

              "uniform sampler2D face_sticker_texture_0;" +
              "uniform sampler2D face_sticker_texture_1;" +
              "uniform sampler2D face_sticker_texture_2;" +
              "uniform sampler2D face_sticker_texture_3;" +

              "uniform sampler2D scene_sticker_texture_0;" +
              "uniform sampler2D scene_sticker_texture_1;" +
              "uniform float face_sticker_displayed_0;" +
              "uniform float face_sticker_displayed_1;" +
              "uniform float face_sticker_displayed_2;" +
              "uniform float face_sticker_displayed_3;" +
              "uniform float scene_sticker_displayed_0;" +
              "uniform float scene_sticker_displayed_1;" +

              "uniform vec3 min_rgb;" +
              "uniform vec3 max_rgb;" +

              "uniform vec2 scene_sticker_scale_ratio_0;" +
              "uniform vec2 scene_sticker_scale_ratio_1;" +
              "uniform vec2 scene_sticker_offset_0;" +
              "uniform vec2 scene_sticker_offset_1;" +

              "void main()" +
              "{" +
              "    vec4 source = texture2D(inputImageTexture, textureCoordinate);" +
              "    vec2 scene_sticker_texture_coordinate_0 = (scene_template_texture_coordinate - scene_sticker_offset_0) / scene_sticker_scale_ratio_0;" +
              "    vec2 scene_sticker_texture_coordinate_1 = (scene_template_texture_coordinate - scene_sticker_offset_1) / scene_sticker_scale_ratio_1;" +
              "    vec4 scene_sticker_template_0 = texture2D(scene_sticker_texture_0, scene_sticker_texture_coordinate_0);" +
              "    vec4 scene_sticker_template_1 = texture2D(scene_sticker_texture_1, scene_sticker_texture_coordinate_1);" +
              "    bool condition_scene_0 = (any(lessThan(scene_sticker_texture_coordinate_0, vec2(0.0))) || any(greaterThan(scene_sticker_texture_coordinate_0, vec2(1.0))));" +
              "    bool condition_scene_1 = (any(lessThan(scene_sticker_texture_coordinate_1, vec2(0.0))) || any(greaterThan(scene_sticker_texture_coordinate_1, vec2(1.0))));" +

              "    vec3 temp_coordinate_0 = vec3(template_texture_coordinate, 1.0) * face_sticker_homography_0;" +
              "    vec2 warp_face_sticker_texture_coordinate_0 = vec2(temp_coordinate_0.x / temp_coordinate_0.z, temp_coordinate_0.y / temp_coordinate_0.z) * frame_face_sticker_scale_ratio_0;" +

              "    vec3 temp_coordinate_1 = vec3(template_texture_coordinate, 1.0) * face_sticker_homography_1;" +
              "    vec2 warp_face_sticker_texture_coordinate_1 = vec2(temp_coordinate_1.x / temp_coordinate_1.z, temp_coordinate_1.y / temp_coordinate_1.z) * frame_face_sticker_scale_ratio_1;" +

              "    vec3 temp_coordinate_2 = vec3(template_texture_coordinate, 1.0) * face_sticker_homography_2;" +
              "    vec2 warp_face_sticker_texture_coordinate_2 = vec2(temp_coordinate_2.x / temp_coordinate_2.z, temp_coordinate_2.y / temp_coordinate_2.z) * frame_face_sticker_scale_ratio_2;" +

              "    vec3 temp_coordinate_3 = vec3(template_texture_coordinate, 1.0) * face_sticker_homography_3;" +
              "    vec2 warp_face_sticker_texture_coordinate_3 = vec2(temp_coordinate_3.x / temp_coordinate_3.z, temp_coordinate_3.y / temp_coordinate_3.z) * frame_face_sticker_scale_ratio_3;" +


              "    bool condition_0 = (any(lessThan(warp_face_sticker_texture_coordinate_0, vec2(0.0))) || any(greaterThan(warp_face_sticker_texture_coordinate_0, vec2(1.0))));" +
              "    bool condition_1 = (any(lessThan(warp_face_sticker_texture_coordinate_1, vec2(0.0))) || any(greaterThan(warp_face_sticker_texture_coordinate_1, vec2(1.0))));" +
              "    bool condition_2 = (any(lessThan(warp_face_sticker_texture_coordinate_2, vec2(0.0))) || any(greaterThan(warp_face_sticker_texture_coordinate_2, vec2(1.0))));" +
              "    bool condition_3 = (any(lessThan(warp_face_sticker_texture_coordinate_3, vec2(0.0))) || any(greaterThan(warp_face_sticker_texture_coordinate_3, vec2(1.0))));" +

              "    vec4 face_sticker_0 = texture2D(face_sticker_texture_0, warp_face_sticker_texture_coordinate_0);" +
              "    vec4 face_sticker_1 = texture2D(face_sticker_texture_1, warp_face_sticker_texture_coordinate_1);" +
              "    vec4 face_sticker_2 = texture2D(face_sticker_texture_2, warp_face_sticker_texture_coordinate_2);" +
              "    vec4 face_sticker_3 = texture2D(face_sticker_texture_3, warp_face_sticker_texture_coordinate_3);" +

              "    if (condition_0)    {        face_sticker_0.a = 0.0;    }" +
              "    if (condition_1)    {        face_sticker_1.a = 0.0;    }" +
              "    if (condition_2)    {        face_sticker_2.a = 0.0;    }" +
              "    if (condition_3)    {        face_sticker_3.a = 0.0;    }" +

              "    if (condition_scene_0)    {        scene_sticker_template_0.a = 0.0;    }" +
              "    if (condition_scene_1)    {        scene_sticker_template_1.a = 0.0;    }" +

              "    vec4 result = mix(source, face_sticker_0, face_sticker_0.a * face_sticker_displayed_0);" +
              "    result = mix(result, face_sticker_1, face_sticker_1.a * face_sticker_displayed_1);" +
              "    result = mix(result, face_sticker_2, face_sticker_2.a * face_sticker_displayed_2);" +
              "    result = mix(result, face_sticker_3, face_sticker_3.a * face_sticker_displayed_3);" +
              "    result = mix(result, scene_sticker_template_0, scene_sticker_template_0.a * scene_sticker_displayed_0);" +
              "    result = mix(result, scene_sticker_template_1, scene_sticker_template_1.a * scene_sticker_displayed_1);" +

              "    gl_FragColor = vec4(result.rgb, 1.0);" +
              "}";
    /**
     * Copies up to four face ids and two scene ids. Extra entries are ignored, and a shorter array
     * leaves the remaining slots as they were. A null argument throws NullPointerException.
     */
    public void setTextureIds(int []textureIds, int []sceneTextureIds)
    {
        int num;
        int index = 0;
        num = Math.min(textureIds.length, 4);
        for (index = 0; index < num; ++index)
        {
            this.faceTextureIds[index] = textureIds[index];
        }

        num = sceneTextureIds.length;
        num = Math.min(num, 2);
        for (index = 0; index < num; ++index)
        {
            this.sceneTextureIds[index] = sceneTextureIds[index];
        }
    }

    public CLStickerLiveFilter()
    {
        super(CL_STICKER_LIVE_FILTER_VERTEX_SHADER, CL_STICKER_LIVE_FILTER_FRAGMENT_SHADER);
    }

    /**
     * Caches the attribute and uniform locations that onDrawArraysPre writes to, so it must run
     * before any draw. Per GL rules, a name the linked program does not expose returns -1, and
     * uploads to -1 are silently ignored.
     */
    @Override
    public void onInit()
    {
        super.onInit();
        // These two attributes carry the rotated template layouts filled in onDrawArraysPre,
        // separate from the base class's own texture coordinate.
        stickerTemplateCoordLocation = GLES20.glGetAttribLocation(getProgram(), "inputStickerTemplateTextureCoordinate");
        sceneTemplateCoordLocation = GLES20.glGetAttribLocation(getProgram(), "inputStickerSceneTemplateTextureCoordinate");
        sceneTextureLocations[0] = GLES20.glGetUniformLocation(getProgram(), "scene_sticker_texture_0");
        sceneTextureLocations[1] = GLES20.glGetUniformLocation(getProgram(), "scene_sticker_texture_1");
        faceTextureLocations[0] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_texture_0");
        faceTextureLocations[1] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_texture_1");
        faceTextureLocations[2] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_texture_2");
        faceTextureLocations[3] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_texture_3");
        minRgbLocation = GLES20.glGetUniformLocation(getProgram(), "min_rgb");
        maxRgbLocation = GLES20.glGetUniformLocation(getProgram(), "max_rgb");
        faceScaleRatioLocations[0] = GLES20.glGetUniformLocation(getProgram(), "frame_face_sticker_scale_ratio_0");
        faceDisplayedLocations[0] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_displayed_0");
        faceHomographyLocations[0] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_homography_0");

        faceScaleRatioLocations[1] = GLES20.glGetUniformLocation(getProgram(), "frame_face_sticker_scale_ratio_1");
        faceDisplayedLocations[1] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_displayed_1");
        faceHomographyLocations[1] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_homography_1");

        faceScaleRatioLocations[2] = GLES20.glGetUniformLocation(getProgram(), "frame_face_sticker_scale_ratio_2");
        faceDisplayedLocations[2] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_displayed_2");
        faceHomographyLocations[2] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_homography_2");

        faceScaleRatioLocations[3] = GLES20.glGetUniformLocation(getProgram(), "frame_face_sticker_scale_ratio_3");
        faceDisplayedLocations[3] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_displayed_3");
        faceHomographyLocations[3] = GLES20.glGetUniformLocation(getProgram(), "face_sticker_homography_3");

        sceneScaleRatioLocations[0] = GLES20.glGetUniformLocation(getProgram(), "scene_sticker_scale_ratio_0");
        sceneOffsetLocations [0] = GLES20.glGetUniformLocation(getProgram(), "scene_sticker_offset_0");
        sceneDisplayedLocations[0] = GLES20.glGetUniformLocation(getProgram(), "scene_sticker_displayed_0");

        sceneScaleRatioLocations[1] = GLES20.glGetUniformLocation(getProgram(), "scene_sticker_scale_ratio_1");
        sceneOffsetLocations [1] = GLES20.glGetUniformLocation(getProgram(), "scene_sticker_offset_1");
        sceneDisplayedLocations[1] = GLES20.glGetUniformLocation(getProgram(), "scene_sticker_displayed_1");
    }

    @Override
    public void onInitialized()
    {
        super.onInitialized();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }
    /**
     * Chooses a vertex permutation from the difference between the requested rotation and
     * this.rotation. With this.rotation = 90, a request of 0 matches (90+270)%360 and yields
     * (0,1),(0,0),(1,1),(1,0). A request of 270 matches +180 and reverses the order,
     * (1,1),(0,1),(1,0),(0,0). A request of 180 matches +90 and yields (1,0),(1,1),(0,0),(0,1).
     * Any other value, including 90 itself, a negative value or one at least 360, falls through to
     * an unchanged copy.
     */
    protected float [] rotateCoordinates(final float[] textureCoordinates, int rotation)
    {
        if(rotation == ((this.rotation + 270) % 360))
        {
            return new float[]
                    {
                            textureCoordinates[4], textureCoordinates[5], textureCoordinates[0], textureCoordinates[1],
                            textureCoordinates[6], textureCoordinates[7], textureCoordinates[2], textureCoordinates[3]
                    };
        }
        if (rotation == ((this.rotation + 180)%360))
        {
            return new float[]
                    {
                            textureCoordinates[6], textureCoordinates[7], textureCoordinates[4], textureCoordinates[5],
                            textureCoordinates[2], textureCoordinates[3], textureCoordinates[0], textureCoordinates[1]
                    };
        }
        if (rotation == ((this.rotation + 90)%360))
        {
            return new float[]
                    {
                            textureCoordinates[2], textureCoordinates[3], textureCoordinates[6], textureCoordinates[7],
                            textureCoordinates[0], textureCoordinates[1], textureCoordinates[4], textureCoordinates[5],
                    };
        }
        return new float[]
                {
                        textureCoordinates[0], textureCoordinates[1], textureCoordinates[2], textureCoordinates[3],
                        textureCoordinates[4], textureCoordinates[5], textureCoordinates[6], textureCoordinates[7]
                };
    }
    /**
     * The index is clamped only from above, so 7 writes slot 3 while a negative index throws
     * ArrayIndexOutOfBoundsException. The stored size is compared with StickerData's model size to
     * decide display, and it divides the frame size into the shader's scale ratio.
     */
    public void setFaceModelSize(int width, int height, int index)
    {
        index = Math.min(index, 3);
        faceModelWidths[index] = width;
        faceModelHeights[index] = height;
    }

    /**
     * Clamps the index to at most 1, with the same negative-index behavior as setFaceModelSize.
     * These stored scene sizes are not read by onDrawArraysPre, which takes scene scale and offset
     * straight from StickerData.
     */
    public void setSceneModelSize(int width, int height, int index)
    {
        index = Math.min(index, 1);
        sceneModelWidths[index] = width;
        sceneModelHeights[index] = height;
    }

    /**
     * Takes effect on the next onDrawArraysPre, where it multiplies into both scene display flags.
     */
    public void setDisplayEnabled(boolean enabled)
    {
        displayEnabled = enabled;
    }
    /**
     * Copies both inputs under dataLock, so the caller may reuse or change its objects as soon as
     * this returns.
     */
    public void updateStickerData(final StickerData data, final CLMakeupLiveFilter.LiveDynamicRangeMetadata metadata)
    {
        synchronized (dataLock)
        {
            stickerData.Copy(data);
            dynamicRangeMetadata.Copy(metadata);
            runOnDraw(new Runnable()
            {
                @Override
                public void run()
                {

                }
            });
        }
    }

    /**
     * Runs once per draw. It uploads the range uniforms, refills both template coordinate streams,
     * then sets up each face slot and each scene slot.
     */
    @Override
    protected void onDrawArraysPre()
    {
        synchronized (dataLock)
        {
            GLES20.glUniform3fv(minRgbLocation, 1, FloatBuffer.wrap(dynamicRangeMetadata.min_rgb));
            GLES20.glUniform3fv(maxRgbLocation, 1, FloatBuffer.wrap(dynamicRangeMetadata.max_rgb));
        }

        // clear() resets position and limit, and position(0) after put rewinds, so GL reads the 8
        // floats from the start.
        stickerTemplateBuffer.clear();
        // The face template follows the frame's rotation from StickerData, rotated relative to the
        // filter's own rotation.
        stickerTemplateBuffer.put(rotateCoordinates(CLStickerLiveFilter.textureCoordinates, stickerData.rotation)).position(0);
        GLES20.glVertexAttribPointer(stickerTemplateCoordLocation, 2, GLES20.GL_FLOAT, false, 0, stickerTemplateBuffer);
        GLES20.glEnableVertexAttribArray(stickerTemplateCoordLocation);

        sceneTemplateBuffer.clear();
        // Passing this.rotation as the request can never match any offset branch, because none of
        // 90, 180 or 270 is a multiple of 360. The scene template therefore always gets the
        // unrotated layout.
        sceneTemplateBuffer.put(rotateCoordinates(CLStickerLiveFilter.textureCoordinates, rotation)).position(0);
        GLES20.glVertexAttribPointer(sceneTemplateCoordLocation, 2, GLES20.GL_FLOAT, false, 0, sceneTemplateBuffer);
        GLES20.glEnableVertexAttribArray(sceneTemplateCoordLocation);

        int index = 0;
        synchronized (faceLock)
        {
            for (index = 0; index < 4; ++index)
            {
                // A slot is shown only when the model size in the incoming data equals the size
                // registered through setFaceModelSize. This keeps a stale texture from being drawn
                // with another template's homography.
                boolean bTemplateMatch =
                        (stickerData.face_sticker_model_width[index] == faceModelWidths[index]) &&
                        (stickerData.face_sticker_model_height[index] == faceModelHeights[index]);

                // A slot whose id is -1 keeps whatever unit binding and scale ratio it had before.
                // Its homography and display flag below are still uploaded.
                if(faceTextureIds[index] != -1)
                {
                    // face stickers use texture units 1..4
                    if (index == 0)
                    {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    } else if (index == 1)
                    {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    } else if (index == 2)
                    {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    } else if (index == 3)
                    {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                    }

                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, faceTextureIds[index]);
                    // The sampler uniform takes the unit number, not the GL_TEXTUREn enum, so slot
                    // index maps to unit index+1 to match the glActiveTexture choice above.
                    GLES20.glUniform1i(faceTextureLocations[index], index + 1);
                    final int frame_width = stickerData.frame_width;
                    final int frame_height = stickerData.frame_height;
                    // Float division: frame 480x640 over model 240x320 gives (2,2), so with an
                    // identity homography, template u = 0.3 samples u = 0.6 and u above 0.5 falls
                    // outside the sticker. A zero model size gives an infinite ratio rather than
                    // an exception.
                    GLES20.glUniform2f(faceScaleRatioLocations[index], (float) frame_width / faceModelWidths[index], (float) frame_height / faceModelHeights[index]);
                }

                {
                    // Copies the slot's nine floats out of the flat array. The shader multiplies
                    // the row vector by this column-major, untransposed matrix, so the floats act
                    // row-major: x' = h0*u + h1*v + h2, and likewise for y' and z.
                    float[] homography = new float[9];

                    for (int i = 0; i < 9; ++i)
                    {
                        homography[i] = stickerData.face_sticker_homography[index * 9 + i];
                    }

                    GLES20.glUniformMatrix3fv(faceHomographyLocations[index], 1, false, homography, 0);
                }

                // The flag is 1.0 only when the model size matches, the data marks the slot
                // displayed and a face was detected. The shader multiplies it into the blend
                // weight, so 0.0 removes the layer entirely.
                float displayed = (bTemplateMatch && stickerData.is_face_sticker_displayed[index] && stickerData.is_face_detected) ? 1.0f : 0.0f;
                GLES20.glUniform1f(faceDisplayedLocations[index], displayed);
            }
        }

        for (index = 0; index < 2; ++index)
        {
            // Scene slots use units 5 and 6, after the four face units, so the six sticker
            // samplers never share a unit.
            if(sceneTextureIds[index] != -1)
            {
                // scene stickers use texture units 5 and 6
                if (index == 0)
                {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
                }
                else if (index == 1)
                {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sceneTextureIds[index]);
                GLES20.glUniform1i(sceneTextureLocations[index], index + 5);
                // Scale and offset come straight from StickerData. A zero scale, as in a fresh
                // StickerData, makes the shader divide by zero, so callers should fill these
                // before enabling a scene.
                GLES20.glUniform2f(sceneScaleRatioLocations[index], stickerData.scene_ratio_x[index], stickerData.scene_ratio_y[index]);
                GLES20.glUniform2f(sceneOffsetLocations[index], stickerData.scene_offset_x[index], stickerData.scene_offset_y[index]);
            }

            // Uploaded even for a slot with id -1, so display can be switched off without a
            // texture.
            float displayed = (displayEnabled && stickerData.is_scene_displayed[index]) ? 1.0f : 0.0f;
            GLES20.glUniform1f(sceneDisplayedLocations[index], displayed);
        }
    }

    /**
     * Adds no behavior beyond the base class.
     */
    @Override
    protected void runPendingOnDrawTasks()
    {
        super.runPendingOnDrawTasks();
    }
}
