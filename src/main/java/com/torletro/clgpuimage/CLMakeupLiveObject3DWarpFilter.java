/*
 * Warps a textured image radially around an object using OpenGL ES 2.0 shaders, guided by
 * per-frame metadata that describes the object's pose. Callers push a metadata snapshot with
 * setMetadata and a strength with setStrength, and both share one lock with the draw path. Before
 * each draw, onDrawArraysPre reorders the quad corners to suit the frame rotation and feeds them
 * in as a second coordinate attribute. It then uploads the metadata as uniforms. The vertex shader
 * maps those coordinates through a 2x3 affine transform, and the fragment shader offsets each
 * texture lookup by the computed shift.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CLMakeupLiveObject3DWarpFilter extends CLBaseFilter {
    /**
     * Location of the input_view_texture_coordinate attribute that carries the rotated quad
     * corners; it is set in onInit.
     */
    protected int frontalCoordLocation;
    /**
     * Uniform locations filled in by onInit; GL returns -1 for a name the linked program lacks,
     * and uploads to -1 are ignored.
     */
    protected int validFlagLocation;
    protected int algorithmIndexLocation;
    protected int strengthLocation;
    protected int matrixRow1Location;
    protected int matrixRow2Location;
    protected int invLrtAxisLocation;
    protected int centerXyLocation;
    protected int shiftMatrixLocation;
 
    /**
     * Guards metadata and strength so the draw path never reads a half-written update from
     * setMetadata or setStrength.
     */
    private Object lock = new Object();

    public static class LiveObject3DWarpMetadata
    {
        public int rotation;
        public boolean is_flip;
        /**
         * False by default, so the shader applies no shift until valid metadata arrives.
         */
        public boolean is_valid = false;
        /**
         * A row-major 2x3 affine matrix: entries 0-2 form the first row and 3-5 the second, each
         * dotted with (x, y, 1) in the vertex shader.
         */
        public float[] transform_matrix = new float[6];
        /**
         * Inverse axis lengths: x scales the left side (transformed x <= 0), y the right side and
         * z the vertical axis.
         */
        public float[] inv_lrt_axis = new float[3];
        /**
         * Warp center in frontal texture coordinates; rays cast from it find the image boundary.
         */
        public float[] src_center_xy = new float[2];

        public void Copy(LiveObject3DWarpMetadata source)
        {
            is_valid = source.is_valid;
            // When the source is invalid, only the flag is copied and the old values stay; the
            // draw path does not upload them while the flag is false.
            if (is_valid) {
                rotation = source.rotation;
                is_flip = source.is_flip;

                int index = 0;
                // Fixed counts match the array sizes, so a source with shorter arrays throws
                // ArrayIndexOutOfBoundsException.
                for (index = 0; index < 6; index++)
                    transform_matrix[index] = source.transform_matrix[index];
                for (index = 0; index < 3; index++)
                    inv_lrt_axis[index] = source.inv_lrt_axis[index];
                for (index = 0; index < 2; index++)
                    src_center_xy[index] = source.src_center_xy[index];
            }
        }
    }

    LiveObject3DWarpMetadata    metadata = new LiveObject3DWarpMetadata();
    /**
     * Rotation at which rotateCoords keeps the quad order unchanged and buildShiftMatrix measures
     * its angle from.
     */
    private int baseRotation = 90;
    private int algorithmIndex = 0;
    /**
     * Matches setStrength(70), because 70 / 100 gives 0.7.
     */
    private float strength = 0.7f;

    /**
     * Four unit-square corners, read as consecutive (x, y) pairs by rotateCoords.
     */
    protected static final float[] QUAD_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };
    /**
     * Direct buffer in native byte order, as GL needs for client-side arrays: 8 floats times 4
     * bytes gives 32 bytes, reused on every frame.
     */
    protected FloatBuffer textureBuffer = ByteBuffer.allocateDirect(QUAD_COORDS.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * Lets subclasses provide their own shaders; onInit still looks up the same attribute and
     * uniform names.
     */
    protected CLMakeupLiveObject3DWarpFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    /**
     * The vertex shader passes the texture coordinate through unchanged and computes
     * transformed_coordinate as (dot((x,y,1), row1), dot((x,y,1), row2)).
     */
    public CLMakeupLiveObject3DWarpFilter() {
        // The fragment shader scales transformed_coordinate per axis into an elliptical radius.
        // Inside distance 1, strength_ratio stays negative and is clamped to 0, so no shift
        // applies. The shift rises to a peak and falls to zero where the ray from center_xy leaves
        // the unit square; GetBoundaryPoint returns that point. For center (0.5,0.5) and pixel
        // (0.75,0.5), the right bound gives distance -0.5 and the masked sides give 1, so the
        // result is (1,0.5). A smoothstep on the vertical radius fades the warp between -0.25 and
        // 1.25.
        this(   "attribute vec4 position;" +
                "attribute vec4 inputTextureCoordinate;" +
                "attribute vec4 input_view_texture_coordinate;" +

                "varying vec2 textureCoordinate;" +
                "varying vec2 frontal_coordinate;" +
                "varying vec2 transformed_coordinate;" +

                "uniform vec3 matrix_row1;" +
                "uniform vec3 matrix_row2;" +

                "void main(){" +
                "    gl_Position = position;" +
                "    textureCoordinate = inputTextureCoordinate.xy;" +
                "    frontal_coordinate = input_view_texture_coordinate.xy;" +
                "    " +
                "    vec3 view_coord = vec3(input_view_texture_coordinate.x, input_view_texture_coordinate.y, 1.0);" +
                "    transformed_coordinate.x = dot(view_coord, matrix_row1);" +
                "    transformed_coordinate.y = dot(view_coord, matrix_row2);" +
                "}",

                "\n" +
                "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                "precision highp float;\n" +
                "#else\n" +
                "precision mediump float;\n" +
                "#endif\n" +

                "varying vec2 textureCoordinate;" +
                "varying vec2 frontal_coordinate;" +
                "varying vec2 transformed_coordinate;" +
                "uniform sampler2D inputImageTexture;" +
                "uniform lowp int valid_flag;" +
                "uniform lowp int algorithm_index;" +
                "uniform float strength;" +

                //pre-computed factor
                "uniform vec3 inv_lrt_axis;" +
                "uniform vec2 center_xy;" +
                "uniform vec4 shift_matrix;" +

                "\n" +
                "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                "const float f_epsilon = 0.0001;\n" +
                "#else\n" +
                "const float f_epsilon = 0.0005;\n" +
                "#endif\n" +

                "" +
                "const float base_warp_range = 0.25;" +
                "const float max_peak_dist_ratio = 0.50;" +
                "const float peak_vert_stretch_factor = 1.40;" +
                "const float vert_degrade_start = 1.25;" +
                "const float vert_degrade_range = 1.50;" +
                "const float max_warp_ratio = 0.36;" +

                "vec2 GetBoundaryPoint(float px, float py, float cx, float cy){" +
                "    float dx = px - cx;" +
                "    float dy = py - cy;" +
                "" +
                "    float safe_dx = mix(min(dx, -f_epsilon), max(dx, f_epsilon), float(dx >= 0.0));" +
                "    float safe_dy = mix(min(dy, -f_epsilon), max(dy, f_epsilon), float(dy >= 0.0));" +
                "    " +
                "    vec4 lrtb_valid_flags = vec4(float(dx < 0.0), float(dx > 0.0), float(dy < 0.0), float(dy > 0.0));" +
                "    vec4 dxy_vector = vec4(vec2(dy / safe_dx), vec2(dx / safe_dy));" +
                "    vec4 lrtb_bounds = vec4(-cx, 1.0 - cx, -cy, 1.0 - cy) * dxy_vector + vec4(cy, cy, cx, cx);" +
                "    lrtb_bounds = mix(vec4(-1.0), lrtb_bounds, lrtb_valid_flags);" +
                "    " +
                "    vec4 lrtb_dists = max(lrtb_bounds - 1.0, -lrtb_bounds);" +
                "    float lt_min_dist = min(lrtb_dists.x, lrtb_dists.z);" +
                "    float rb_min_dist = min(lrtb_dists.y, lrtb_dists.w);" +
                "    vec2 lt_merge_point = mix(vec2(0.0, lrtb_bounds.x), vec2(lrtb_bounds.z, 0.0), float(lrtb_dists.x > lrtb_dists.z));" +
                "    vec2 rb_merge_point = mix(vec2(1.0, lrtb_bounds.y), vec2(lrtb_bounds.w, 1.0), float(lrtb_dists.y > lrtb_dists.w));" +
                "    " +
                "    vec2 boundary_point = mix(lt_merge_point, rb_merge_point, float(lt_min_dist > rb_min_dist));" +
                "    return boundary_point;" +
                "}" +

                "void main()" +
                "{" +
                "    vec2 inv_hv_axis = vec2(mix(inv_lrt_axis.x, inv_lrt_axis.y, float(transformed_coordinate.x > 0.0)), inv_lrt_axis.z);" +
                "    vec2 current_radius = transformed_coordinate * inv_hv_axis;" +
                "" +
                "    float real_radius_y = current_radius.y;" +
                "    current_radius.y = min(real_radius_y, 0.0);" +
                "" +
                "    float current_dist = sqrt(dot(current_radius, current_radius));" +
                "    float inv_current_dist = 1.0 / max(current_dist, f_epsilon);" +
                "    " +
                "    vec2 boundary_xy = GetBoundaryPoint(frontal_coordinate.x, frontal_coordinate.y, center_xy.x, center_xy.y);" +
                "    vec2 current_dxy = frontal_coordinate - center_xy;" +
                "    vec2 boundary_dxy = boundary_xy - center_xy;" +
                "    float square_dist_ratio = dot(boundary_dxy, boundary_dxy) / max(dot(current_dxy, current_dxy), f_epsilon);" +
                "    float boundary_dist = current_dist * sqrt(square_dist_ratio);" +
                "    " +
                "    vec2 peak_radius = current_radius * (1.0 + base_warp_range) * inv_current_dist;" +
                "    float original_peak_dist = sqrt(peak_radius.x * peak_radius.x + peak_radius.y * peak_radius.y * peak_vert_stretch_factor);" +
                "    float peak_dist = min(max(original_peak_dist, 1.0), 1.0 + (boundary_dist - 1.0) * max_peak_dist_ratio);" +
                "    float peak_strength = (peak_dist - 1.0) / max(original_peak_dist - 1.0, f_epsilon);" +
                "    " +
                "    float inner_range = max(peak_dist - 1.0, f_epsilon);" +
                "    float outer_range = max(boundary_dist - peak_dist, f_epsilon);" +
                "    float strength_ratio = max(min((current_dist - 1.0) / inner_range, (boundary_dist - current_dist) / outer_range), 0.0);" +
                "    " +
                "    float vert_weight = clamp((vert_degrade_start - real_radius_y) / vert_degrade_range, 0.0, 1.0);" +
                "    vert_weight = vert_weight * vert_weight * (3.0 - 2.0 * vert_weight);" +
                "    float warp_strength = peak_strength * strength_ratio * vert_weight;" +
                "    " +
                "    vec2 base_vector = current_dxy * inv_current_dist;" +
                "    vec2 shift_vector = base_vector * max_warp_ratio * warp_strength;" +
                "    shift_vector.y *= float(real_radius_y < 0.0);" +
                "    " +
                "    vec2 sample_shift = vec2(dot(shift_vector, shift_matrix.xy), dot(shift_vector, shift_matrix.zw));" +
                "    sample_shift = mix(vec2(0.0), sample_shift * strength, float(valid_flag != 0));" +
                "    " +
                "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate + sample_shift);" +
                "}" +
                "");
    }

    @Override
    public void onInit() {
        super.onInit();
        frontalCoordLocation = GLES20.glGetAttribLocation(getProgram(), "input_view_texture_coordinate");
        validFlagLocation = GLES20.glGetUniformLocation(getProgram(), "valid_flag");
        algorithmIndexLocation = GLES20.glGetUniformLocation(getProgram(), "algorithm_index");
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
        matrixRow1Location = GLES20.glGetUniformLocation(getProgram(), "matrix_row1");
        matrixRow2Location = GLES20.glGetUniformLocation(getProgram(), "matrix_row2");
        invLrtAxisLocation = GLES20.glGetUniformLocation(getProgram(), "inv_lrt_axis");
        centerXyLocation = GLES20.glGetUniformLocation(getProgram(), "center_xy");
        shiftMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "shift_matrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    protected void onDrawArraysPre() {
        // clear resets the position so put writes from index 0, and position(0) afterwards lets GL
        // read from the start.
        synchronized (lock) {
            ((Buffer) textureBuffer).clear();
            // Uses the same rotation that uploadUniforms sees, because both run under one lock.
            textureBuffer.put(rotateCoords(QUAD_COORDS, metadata.rotation));
            ((Buffer) textureBuffer).position(0);
            // Two floats per vertex, tightly packed (stride 0).
            GLES20.glVertexAttribPointer(
                    frontalCoordLocation,
                    2,
                    GLES20.GL_FLOAT,
                    false,
                    0,
                    textureBuffer);
            GLES20.glEnableVertexAttribArray(frontalCoordLocation);

            uploadUniforms();
        }
    }

    /**
     * Reads three consecutive values starting at offset, so offset + 2 must lie within the array.
     */
    private void setUniform3f(int location, float[] values, int offset) {
        GLES20.glUniform3f(location, values[offset], values[offset+1], values[offset+2]);
    }

    private void setUniform3f(int location, float[] values) {
        setUniform3f(location, values, 0);
    }

    private void setUniform4f(int location, float[] values, int offset) {
        GLES20.glUniform4f(location, values[offset], values[offset+1], values[offset+2], values[offset + 3]);
    }

    private void setUniform4f(int location, float[] values) {
        setUniform4f(location, values, 0);
    }

    /**
     * Reads metadata.rotation rather than the rotation argument. Example: baseRotation 90 and
     * rotation 0 give -90, which wraps to 270 and yields (0,-1,-1,0). The shader then turns shift
     * (x,y) into (-y,-x).
     */
    private float[] buildShiftMatrix(int rotation, boolean is_flip) {
        int diff_degree = metadata.rotation - baseRotation;
        if (diff_degree < 0)
            diff_degree += 360;

        float[] shift_matrix = new float[4];
        for (int index = 0; index < 4; index++)
            shift_matrix[index] = 0;

        // Only exact differences of 90, 180 or 270 match; any other value, including 360 or more,
        // falls to the last branch.
        if (diff_degree == 90) {
            shift_matrix[1] = 1;
            shift_matrix[2] = 1;
        } else if (diff_degree == 180) {
            shift_matrix[0] = -1;
            shift_matrix[3] = 1;
        } else if (diff_degree == 270) {
            shift_matrix[1] = -1;
            shift_matrix[2] = -1;
        } else {
            // With (1,0,0,-1), the shader yields (x,-y), which flips only the vertical shift.
            shift_matrix[0] = 1;
            shift_matrix[3] = -1;
        }

        return shift_matrix;
    }

    /**
     * Returns true only when the metadata is valid and every warp uniform was sent. When it is
     * invalid, only valid_flag changes, and the shader multiplies the shift by zero.
     */
    private boolean uploadUniforms() {
        boolean uploaded = false;
        boolean is_valid = metadata.is_valid;
        // set all uniforms
        GLES20.glUniform1i(validFlagLocation, is_valid ? 1 : 0);

        if (is_valid) {
            GLES20.glUniform1i(algorithmIndexLocation, algorithmIndex);
            GLES20.glUniform1f(strengthLocation, strength);
            setUniform3f(matrixRow1Location, metadata.transform_matrix, 0);
            // Offset 3 selects the second matrix row, entries 3 to 5.
            setUniform3f(matrixRow2Location, metadata.transform_matrix, 3);
            setUniform3f(invLrtAxisLocation, metadata.inv_lrt_axis);
            GLES20.glUniform2f(centerXyLocation, metadata.src_center_xy[0], metadata.src_center_xy[1]);

            float[] shift_matrix = buildShiftMatrix(metadata.rotation, metadata.is_flip);
            setUniform4f(shiftMatrixLocation, shift_matrix);
            uploaded = true;
        }
        return uploaded;
    }

    @Override
    protected void runPendingOnDrawTasks() {
        super.runPendingOnDrawTasks();
    }

    /**
     * warp degree strength
     *
     * @param strength 0-100
     */
    public void setStrength(int strength) {
        synchronized (lock) {
            // Clamped after scaling: 70 gives 0.7, 150 gives 1.0 and -5 gives 0.0.
            this.strength = Math.min(Math.max(strength / 100.0f, 0.0f), 1.0f);
        }
    }

    public void setMetadata(LiveObject3DWarpMetadata src)
    {
        synchronized (lock) {
            // Copies into the existing object rather than keeping src, so later changes the caller
            // makes to src have no effect until the next call.
            metadata.Copy(src);
        }
    }

    public void setBaseRotation(int base_rotation)
    {
        // Changes how both rotateCoords and buildShiftMatrix read later rotations.
        baseRotation = base_rotation;
    }

    /**
     * Returns a new 8-float array with the corners reordered by rotation relative to baseRotation.
     * Example: baseRotation 90 and rotation 0 match (90+270)%360 = 0, so the corners come out as
     * (0,1),(0,0),(1,1),(1,0).
     */
    protected float[] rotateCoords(float[] offset, int rotation) {
        if (rotation == (baseRotation+270)%360) {
            return new float[]{
                    offset[4], offset[5],
                    offset[0], offset[1],
                    offset[6], offset[7],
                    offset[2], offset[3],
            };
        } else if (rotation == (baseRotation+180)%360) {
            return new float[]{
                    offset[6], offset[7],
                    offset[4], offset[5],
                    offset[2], offset[3],
                    offset[0], offset[1],
            };
        } else if (rotation == (baseRotation+90)%360) {
            return new float[]{
                    offset[2], offset[3],
                    offset[6], offset[7],
                    offset[0], offset[1],
                    offset[4], offset[5],
            };
        } else {
            // Covers rotation equal to baseRotation and any value no branch matches, such as 45;
            // both keep the original order.
            return new float[]{
                    offset[0], offset[1],
                    offset[2], offset[3],
                    offset[4], offset[5],
                    offset[6], offset[7],
            };
        }
    }
}
