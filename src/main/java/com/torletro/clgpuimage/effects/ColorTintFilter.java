/*
 * Tints each pixel of the input texture toward a fixed color by blending its rgb with a uniform
 * color in a fragment shader. The constructor stores intensity and color, onInit looks up the two
 * uniform locations in the compiled program, and onInitialized pushes the stored values. The
 * setters write to those locations, so they only reach the shader once onInit has run.
 */
package com.torletro.clgpuimage.effects;

import android.opengl.GLES20;

import com.torletro.clgpuimage.CLBaseFilter;

public class ColorTintFilter extends CLBaseFilter {

    private float intensity;
    private float[] filterColor;

    private int intensityLocation;
    private int filterColorLocation;

    public ColorTintFilter() {
        // Default blends fully (intensity 1) toward a brown; the fourth element is ignored, since
        // only indices 0 to 2 are ever sent.
        this(1.0f, new float[] { 0.6f, 0.45f, 0.3f, 1.0f });
    }

    public ColorTintFilter(float intensity, float[] filterColor) {
        // The shader mixes rgb toward filterColor by intensity and then multiplies by texel alpha,
        // so output is premultiplied; for example intensity 0.5 on opaque white with the default
        // color gives (0.8, 0.725, 0.65), and a fully transparent texel yields all zeros.
        super("attribute vec4 position;\n" +
        "attribute vec4 inputTextureCoordinate;\n" +
        " \n" +
        "varying vec2 textureCoordinate;\n" +
        " \n" +
        "void main()\n" +
        "{\n" +
        "    gl_Position = position;\n" +
        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
        "}", " precision mediump float; \n" +
        "  \n" +
        "  varying highp vec2 textureCoordinate;\n" +
        "  \n" +
        "  uniform sampler2D inputImageTexture;\n" +
        "  uniform float intensity;\n" +
        "  uniform vec3 filterColor;\n" +
        "  \n" +
        "  const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
        "  \n" +
        "  void main()\n" +
        "  {\n" +
        " \tlowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
        " \tlowp vec4 outputColor;" +
        "if (textureColor.a == 0.0) \n" +
        " outputColor = vec4(0.0, 0.0, 0.0, 0.0); \n" +
        " else \n" +
        "   outputColor = vec4(filterColor.r, filterColor.g, filterColor.b, textureColor.a); \n" +
        "  \t//which is better, or are they equal?\n" +
        " \tgl_FragColor = vec4( textureColor.a*(mix(textureColor.rgb, outputColor.rgb, intensity)), textureColor.a);\n" +
        "  }");
        this.intensity = intensity;
        this.filterColor = filterColor;
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        filterColorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(intensity);
        setFilterColor(filterColor);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, this.intensity);
    }

    public void setFilterColor(float[] filterColor) {
        this.filterColor = filterColor;
        // The array needs at least three elements, or indexing throws
        // ArrayIndexOutOfBoundsException.
        setFilterColorRgb(this.filterColor[0], this.filterColor[1], this.filterColor[2]);
    }

    public void setFilterColorRgb(float r, float g, float b) {
        // Values passed here are not stored in filterColor, so a later onInitialized resends the
        // last array given to setFilterColor instead.
        setFloatVec3(filterColorLocation, new float[] {r, g, b});
    }
}
