/*
 * Draws a colored, blurred shadow from the alpha of the input texture, using a nine-tap Gaussian
 * along one direction in a fragment shader. The constructor stores the pixel-space step, blur
 * scale, shifts, mode and color. onInit looks up all eight uniform locations, and onInitialized
 * pushes the stored values. Each output size change turns the pixel step into texture-space texel
 * offsets. The step is a single vector, so one pass blurs along one direction only, horizontal
 * with the defaults.
 */
package com.torletro.clgpuimage.effects;

import android.opengl.GLES20;

import com.torletro.clgpuimage.CLBaseFilter;

public class ShadowFilter extends CLBaseFilter {

    /**
     * Step between taps in pixels along x and y; it is divided by the output size before it
     * reaches the shader.
     */
    private float offsetX;
    private float offsetY;
    private float blurSize;
    /**
     * xOffset, yOffset and extraYOffset are added to texture coordinates unscaled, so they are
     * fractions of the texture size rather than pixels; a value of 0.1 moves every tap a tenth of
     * the width or height.
     */
    private float xOffset;
    private float yOffset;
    private float extraYOffset;
    /**
     * Selects the shader branch by exact float comparison against 0, 1 and 2.
     */
    private float innerOuter;
    private float[] filterColor;

    private int texelWidthOffsetLocation;
    private int texelHeightOffsetLocation;
    private int blurSizeLocation;
    private int xOffsetLocation;
    private int yOffsetLocation;
    private int extraYOffsetLocation;
    private int innerOuterLocation;
    private int filterColorLocation;

    public ShadowFilter() {
        // Defaults: one-pixel horizontal step, blur scale 1, no shift, mode 0, and a
        // three-component brown color.
        this(1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, new float[]{0.48f, 0.36f, 0.24f});
    }

    public ShadowFilter(float offsetX, float offsetY, float blurSize, float xOffset, float yOffset, float extraYOffset, float innerOuter, float[] filterColor) {
        // Mode 0 colors every pixel by the blurred alpha a. Mode 1 draws only where the center red
        // exceeds 0.95, with alpha 1 - a. Mode 2 draws only where red is below 0.95, with alpha
        // clamp(2a, 0, 1). Output rgb is filterColor times alpha, so it is premultiplied. The
        // weights 0.05, 0.09, 0.12, 0.15, 0.18 mirrored around the center sum to exactly 1.0, so a
        // fully opaque neighborhood gives a = 1, and mode 1 then yields 0.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "" +
                "precision mediump float;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform highp float innerOuter;\n" +
                "uniform highp vec3 filterColor;\n" +
                "\n" +
                "uniform highp float texelWidthOffset;\n" +
                "uniform highp float texelHeightOffset;\n" +
                "uniform highp float blurSize;\n" +
                "uniform highp float xOffset;\n" +
                "uniform highp float yOffset;\n" +
                "uniform highp float extraYOffset;\n" +
                "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "float sumOfGaussianSampling();\n" +
                "\n" +
                "void main() {\n" +
                "    if (innerOuter==0.0) {\n" +
                "        float a = sumOfGaussianSampling();\n" +
                "        gl_FragColor.rgb = filterColor * a;\n" +
                "        gl_FragColor.a = a;\n" +
                "    }\n" +
                "    else if (innerOuter==1.0) {\n" +
                "        if (texture2D(inputImageTexture,textureCoordinate).r > 0.95) {\n" +
                "            float a = 1.0-sumOfGaussianSampling();\n" +
                "            gl_FragColor.rgb = filterColor * a;\n" +
                "            gl_FragColor.a = a;\n" +
                "        }\n" +
                "        else\n" +
                "            gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "    }\n" +
                "    else if (innerOuter==2.0) {\n" +
                "        if (texture2D(inputImageTexture,textureCoordinate).r < 0.95) {\n" +
                "            float sum = sumOfGaussianSampling();\n" +
                "            float a = clamp(2.0*sum, 0.0, 1.0);\n" +
                "            gl_FragColor.rgb = filterColor * a;\n" +
                "            gl_FragColor.a = a;\n" +
                "        }\n" +
                "        else\n" +
                "            gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                "float sumOfGaussianSampling() {\n" +
                "    highp vec2 sampleTextureCoordinate = textureCoordinate;\n" +
                "    sampleTextureCoordinate.y += extraYOffset;\n" +
                "    highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset) * blurSize;\n" +
                "    // sampling loop 0\n" +
                "    vec2 blurStep = -4.0 * singleStepOffset;\n" +
                "    vec2 blurCoordinates = sampleTextureCoordinate + blurStep + vec2(xOffset, yOffset);\n" +
                "    float sum = texture2D(inputImageTexture, blurCoordinates).a * 0.05;\n" +
                "    // sampling loop 1\n" +
                "    blurStep = -3.0 * singleStepOffset;\n" +
                "    blurCoordinates = sampleTextureCoordinate + blurStep + vec2(xOffset, yOffset);\n" +
                "    sum += texture2D(inputImageTexture, blurCoordinates).a * 0.09;\n" +
                "    // sampling loop 2\n" +
                "    blurStep = -2.0 * singleStepOffset;\n" +
                "    blurCoordinates = sampleTextureCoordinate + blurStep + vec2(xOffset, yOffset);\n" +
                "    sum += texture2D(inputImageTexture, blurCoordinates).a * 0.12;\n" +
                "    // sampling loop 3\n" +
                "    blurStep = -1.0 * singleStepOffset;\n" +
                "    blurCoordinates = sampleTextureCoordinate + blurStep + vec2(xOffset, yOffset);\n" +
                "    sum += texture2D(inputImageTexture, blurCoordinates).a * 0.15;\n" +
                "    // sampling loop 4\n" +
                "    blurCoordinates = sampleTextureCoordinate + vec2(xOffset, yOffset);\n" +
                "    sum += texture2D(inputImageTexture, blurCoordinates).a * 0.18;\n" +
                "    // sampling loop 5\n" +
                "    blurStep = 1.0 * singleStepOffset;\n" +
                "    blurCoordinates = sampleTextureCoordinate + blurStep + vec2(xOffset, yOffset);\n" +
                "    sum += texture2D(inputImageTexture, blurCoordinates).a * 0.15;\n" +
                "    // sampling loop 6\n" +
                "    blurStep = 2.0 * singleStepOffset;\n" +
                "    blurCoordinates = sampleTextureCoordinate + blurStep + vec2(xOffset, yOffset);\n" +
                "    sum += texture2D(inputImageTexture, blurCoordinates).a * 0.12;\n" +
                "    // sampling loop 7\n" +
                "    blurStep = 3.0 * singleStepOffset;\n" +
                "    blurCoordinates = sampleTextureCoordinate + blurStep + vec2(xOffset, yOffset);\n" +
                "    sum += texture2D(inputImageTexture, blurCoordinates).a * 0.09;\n" +
                "    // sampling loop 8\n" +
                "    blurStep = 4.0 * singleStepOffset;\n" +
                "    blurCoordinates = sampleTextureCoordinate + blurStep + vec2(xOffset, yOffset);\n" +
                "    sum += texture2D(inputImageTexture, blurCoordinates).a * 0.05;\n" +
                "    return sum;\n" +
                "}");
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.blurSize = blurSize;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.extraYOffset = extraYOffset;
        this.innerOuter = innerOuter;
        this.filterColor = filterColor;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Each name must match a uniform declared in the fragment shader; glGetUniformLocation
        // returns -1 for a name that is not an active uniform.
        texelWidthOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        texelHeightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        blurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "blurSize");
        xOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "xOffset");
        yOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "yOffset");
        extraYOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "extraYOffset");
        innerOuterLocation = GLES20.glGetUniformLocation(getProgram(), "innerOuter");
        filterColorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Skips the conversion while no output width is known, since dividing by a zero width
        // would give a non-finite offset; onOutputSizeChanged sends the real values once a size
        // arrives.
        if (getOutputWidth() != 0)
            updateTexelOffsets();
        // These values do not depend on output size, so they are sent unconditionally.
        setFloat(blurSizeLocation, blurSize);
        setFloat(xOffsetLocation, xOffset);
        setFloat(yOffsetLocation, yOffset);
        setFloat(extraYOffsetLocation, extraYOffset);
        setFloat(innerOuterLocation, innerOuter);
        setFloatVec3(filterColorLocation, filterColor);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Runs after the base class call, so the taps stay a fixed number of pixels apart at
        // whatever size the output now has.
        updateTexelOffsets();
    }

    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
        // Scales the step between taps; with blurSize 2 and a one-pixel step, the outermost taps
        // sit eight pixels from the center.
        setFloat(blurSizeLocation, this.blurSize);
    }

    // Converts the pixel offsets into texture-space offsets for the current output size.
    private void updateTexelOffsets() {
        // Example: offsetX 1 on a 720-wide output gives 1/720 ≈ 0.00139, one pixel in texture
        // space; offsetY 0 gives no vertical spread.
        float texelWidthOffset = offsetX / getOutputWidth();
        float texelHeightOffset = offsetY / getOutputHeight();
        setFloat(texelWidthOffsetLocation, texelWidthOffset);
        setFloat(texelHeightOffsetLocation, texelHeightOffset);
    }
}
