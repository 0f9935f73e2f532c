/*
 * Shades the input as a height map, building surface normals from the red channel of each 3x3
 * neighborhood and lighting them with diffuse and specular terms. It then adds a second texture's
 * color and takes that texture's alpha. The light direction comes from azimuth and elevation
 * angles kept in radians, which updateLightVector turns into a unit vector. onInit looks up the
 * seven uniform locations and onInitialized pushes every stored value. While autoTexelSize is
 * false, a size change recomputes the neighbor step from pixelSize.
 */
package com.torletro.clgpuimage.effects;

import android.opengl.GLES20;

import com.torletro.clgpuimage.ImageFilterBase;

public class SpecularLightingFilter extends ImageFilterBase {
    private int texelWidthLocation;
    private int texelHeightLocation;
    private int surfaceScaleLocation;
    private int specularExponentLocation;
    private int specularConstantLocation;
    private int lightColorLocation;
    private int lightVectorLocation;

    /**
     * While false, onOutputSizeChanged derives the texel size from pixelSize; it starts false.
     */
    private boolean autoTexelSize = false;
    /**
     * Texel steps default to 1, a whole texture width and height, until onOutputSizeChanged or
     * setPixelSize replaces them; onInitialized sends whatever is current.
     */
    private float texelWidth = 1;
    private float texelHeight = 1;
    /**
     * Distance between the center sample and its neighbor samples, in pixels.
     */
    private float pixelSize = 1;
    /**
     * Both angles are stored in radians, while the constructor and setters take degrees.
     */
    private float lightAzimuth;
    private float lightElevation;
    private float surfaceScale;
    private float specularExponent;
    private float specularConstant;
    private float[] lightColor;
    /**
     * Three-element array allocated in the constructor and overwritten in place by
     * updateLightVector.
     */
    private float[] lightVector;

    public SpecularLightingFilter(float azimuth, float elevation, float surfaceScale,
                                  float specularExponent, float specularConstant, float[] lightColor) {
        // Nx is the left column minus the right column of red values, and Ny the bottom row minus
        // the top row, each times surfaceScale; with Nz = 1 the normal is then normalized. shade
        // is N dot lightVector, and R = 2·shade·N - L is the reflection; the view is +z, so R dot
        // V is Rz. Specular is (Rz/|R|)^specularExponent × specularConstant, used only when the
        // constant is positive and Rz is not negative. Each channel is clamp(lightColor ×
        // (specular + shade)), scaled by center alpha, plus texture2 rgb, clamped, then multiplied
        // by texture2 alpha.
        super("precision mediump float;\n" +
                " \n" +
                "attribute highp vec4 position;\n" +
                "attribute highp vec4 inputTextureCoordinate;\n" +
                "attribute highp vec4 inputTextureCoordinate2;\n" +
                "\n" +
                "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "\n" +
                "\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "\n" +
                "\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "\n" +
                "\n" +
                "\n" +
                "    textureCoordinate2.x = inputTextureCoordinate2.x;\n" +
                "    textureCoordinate2.y = inputTextureCoordinate2.y;\n" +
                "}", "precision mediump float;\n" +
                " \n" +
                "uniform highp float texelWidth; \n" +
                "uniform highp float texelHeight; \n" +
                "uniform mediump float surfaceScale;\n" +
                "uniform mediump float specularExponent;\n" +
                "uniform mediump float specularConstant;\n" +
                "uniform mediump vec3 lightColor;\n" +
                "uniform mediump vec3 lightVector;\n" +
                " \n" +
                "varying highp vec2 textureCoordinate;\n" +
                "highp vec2 leftTextureCoordinate;\n" +
                "highp vec2 rightTextureCoordinate;\n" +
                "\n" +
                "highp vec2 topTextureCoordinate;\n" +
                "highp vec2 topLeftTextureCoordinate;\n" +
                "highp vec2 topRightTextureCoordinate;\n" +
                "\n" +
                "highp vec2 bottomTextureCoordinate;\n" +
                "highp vec2 bottomLeftTextureCoordinate;\n" +
                "highp vec2 bottomRightTextureCoordinate;\n" +
                "\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "const mediump float PIXELSCALE = 255.9;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     highp vec2 widthStep = vec2(texelWidth, 0.0);\n" +
                "     highp vec2 heightStep = vec2(0.0, texelHeight);\n" +
                "     highp vec2 widthHeightStep = vec2(texelWidth, texelHeight);\n" +
                "     highp vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);\n" +
                "\n" +
                "     leftTextureCoordinate = textureCoordinate.xy - widthStep;\n" +
                "     rightTextureCoordinate = textureCoordinate.xy + widthStep;\n" +
                "\n" +
                "     topTextureCoordinate = textureCoordinate.xy - heightStep;\n" +
                "     topLeftTextureCoordinate = textureCoordinate.xy - widthHeightStep;\n" +
                "     topRightTextureCoordinate = textureCoordinate.xy + widthNegativeHeightStep;\n" +
                "\n" +
                "     bottomTextureCoordinate = textureCoordinate.xy + heightStep;\n" +
                "     bottomLeftTextureCoordinate = textureCoordinate.xy - widthNegativeHeightStep;\n" +
                "     bottomRightTextureCoordinate = textureCoordinate.xy + widthHeightStep;\n" +
                "\n" +
                "     mediump float Nz = 1.0;//255.0;\n" +
                " \n" +
                "     mediump vec4 centerColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     mediump vec4 leftColor = texture2D(inputImageTexture, leftTextureCoordinate);\n" +
                "     mediump vec4 rightColor = texture2D(inputImageTexture, rightTextureCoordinate);\n" +
                "     mediump vec4 topColor = texture2D(inputImageTexture, topTextureCoordinate);\n" +
                "     mediump vec4 topLeftColor = texture2D(inputImageTexture, topLeftTextureCoordinate);\n" +
                "     mediump vec4 topRightColor = texture2D(inputImageTexture, topRightTextureCoordinate);\n" +
                "     mediump vec4 bottomColor = texture2D(inputImageTexture, bottomTextureCoordinate);\n" +
                "     mediump vec4 bottomLeftColor = texture2D(inputImageTexture, bottomLeftTextureCoordinate);\n" +
                "     mediump vec4 bottomRightColor = texture2D(inputImageTexture, bottomRightTextureCoordinate);\n" +
                " \n" +
                "     mediump float Nx = (topLeftColor.x + leftColor.x + bottomLeftColor.x" +
                "                 - topRightColor.x - rightColor.x - bottomRightColor.x) * surfaceScale;// * 255.0;\n" +
                "     mediump float Ny = (bottomLeftColor.x + bottomColor.x + bottomRightColor.x" +
                "                 - topLeftColor.x - topColor.x - topRightColor.x) * surfaceScale;// * 255.0\n" +
                "     mediump float NLength = sqrt(Nx*Nx + Ny*Ny + Nz*Nz);\n" +
                " \n" +
                "     Nx /= NLength;\n" +
                "     Ny /= NLength;\n" +
                "     Nz /= NLength;\n" +
                " \n" +
                "     mediump float shade = Nx*lightVector.x + Ny*lightVector.y + Nz*lightVector.z;\n" +
                " \n" +
                "     mediump float Rx = (2.0 * shade)*Nx - lightVector.x;\n" +
                "     mediump float Ry = (2.0 * shade)*Ny - lightVector.y;\n" +
                "     mediump float Rz = (2.0 * shade)*Nz - lightVector.z;\n" +
                " \n" +
                "     mediump float RdotV = Rz;\n" +
                "     mediump float specularStrength = 0.0;\n" +
                " \n" +
                "     if (specularConstant > 0.0)\n" +
                "     {\n" +
                "         if (RdotV < 0.0)\n" +
                "             specularStrength = 0.0;\n" +
                "         else\n" +
                "             specularStrength = pow(RdotV / sqrt(Rx*Rx + Ry*Ry + Rz*Rz), specularExponent);\n" +
                " \n" +
                "         specularStrength *= specularConstant;\n" +
                "     }\n" +
                " \n" +
                "     mediump float finalColorx = clamp(( lightColor.x * ( specularStrength + shade )), 0.0, 1.0);\n" +
                "     mediump float finalColory = clamp(( lightColor.y * ( specularStrength + shade )), 0.0, 1.0);\n" +
                "     mediump float finalColorz = clamp(( lightColor.z * ( specularStrength + shade )), 0.0, 1.0);\n" +
                " \n" +
                "     mediump  vec4 texture2Color = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                " \n" +
                "     finalColorx = clamp(( finalColorx * centerColor.w + texture2Color.x ), 0.0, 1.0);\n" +
                "     finalColory = clamp(( finalColory * centerColor.w + texture2Color.y ), 0.0, 1.0);\n" +
                "     finalColorz = clamp(( finalColorz * centerColor.w + texture2Color.z ), 0.0, 1.0);\n" +
                "     gl_FragColor.x = finalColorx * texture2Color.w;\n" +
                "     gl_FragColor.y = finalColory * texture2Color.w;\n" +
                "     gl_FragColor.z = finalColorz * texture2Color.w;\n" +
                "     gl_FragColor.w = texture2Color.w;\n" +
                "}");
        // Angles are converted here because updateLightVector expects radians.
        lightAzimuth = (float) Math.toRadians(azimuth);
        lightElevation = (float) Math.toRadians(elevation);
        this.surfaceScale = surfaceScale;
        this.specularExponent = specularExponent;
        this.specularConstant = specularConstant;
        this.lightColor = lightColor;

        // Allocated before updateLightVector, which writes into this array rather than replacing
        // it.
        lightVector = new float[3];
        updateLightVector();
    }

    public SpecularLightingFilter() {
        // On a flat region Nx = Ny = 0, so N = (0, 0, 1). With these defaults L = (0.866, 0, 0.5),
        // shade = 0.5, and R = (-0.866, 0, 0.5) with length 1. Specular is then 0.5^10 × 0.5 ≈
        // 0.0005, and white light gives about 0.5 per channel before the second texture is added.
        this(0f, 30f, 1f, 10f, 0.5f, new float[] {1f, 1f, 1f});
    }

    @Override
    public void onInit() {
        super.onInit();
        texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
        surfaceScaleLocation = GLES20.glGetUniformLocation(getProgram(), "surfaceScale");
        specularExponentLocation = GLES20.glGetUniformLocation(getProgram(), "specularExponent");
        specularConstantLocation = GLES20.glGetUniformLocation(getProgram(), "specularConstant");
        lightColorLocation = GLES20.glGetUniformLocation(getProgram(), "lightColor");
        lightVectorLocation = GLES20.glGetUniformLocation(getProgram(), "lightVector");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(texelWidthLocation, texelWidth);
        setFloat(texelHeightLocation, texelHeight);
        setFloat(surfaceScaleLocation, surfaceScale);
        setFloat(specularExponentLocation, specularExponent);
        setFloat(specularConstantLocation, specularConstant);
        setFloatVec3(lightColorLocation, lightColor);
        // lightVector holds whatever the constructor or the last angle setter computed.
        setFloatVec3(lightVectorLocation, lightVector);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Re-applies the stored pixelSize so the neighbor step stays that many pixels at the new
        // size.
        if (!autoTexelSize)
            setPixelSize(pixelSize);
    }

    public void setPixelSize(float pixelSize) {
        this.pixelSize = pixelSize;
        // Example: pixelSize 1 on a 1080-wide output gives texelWidth ≈ 0.000926, so neighbors are
        // adjacent pixels; pixelSize 2 skips one pixel on each side. This reads the current output
        // size, which must be nonzero for a finite step.
        texelWidth = this.pixelSize / getOutputWidth();
        texelHeight = this.pixelSize / getOutputHeight();
        updateTexelSize();
    }

    public void setLightAzimuth(float degrees) {
        lightAzimuth = (float) Math.toRadians(degrees);
        updateLightVector();
        // The whole vector is recomputed and resent, because changing azimuth alters both x and y.
        setFloatVec3(lightVectorLocation, lightVector);
    }

    public void setLightElevation(float degrees) {
        lightElevation = (float) Math.toRadians(degrees);
        updateLightVector();
        setFloatVec3(lightVectorLocation, lightVector);
    }

    // Builds the light direction from the azimuth and elevation angles (in radians).
    private void updateLightVector() {
        // Azimuth turns the light around the z axis and elevation lifts it off the image plane.
        // The components always have length 1, since cos²e(cos²a + sin²a) + sin²e = 1. Example:
        // azimuth 0 and elevation 30° give (0.866, 0, 0.5).
        lightVector[0] = (float) (Math.cos(lightAzimuth) * Math.cos(lightElevation));
        lightVector[1] = (float) (Math.cos(lightElevation) * Math.sin(lightAzimuth));
        lightVector[2] = (float) Math.sin(lightElevation);
    }

    public void setSurfaceScale(float surfaceScale) {
        this.surfaceScale = surfaceScale;
        // Multiplies the red differences before normalization, so a larger scale tilts normals
        // further and widens brightness differences between slopes.
        setFloat(surfaceScaleLocation, this.surfaceScale);
    }

    public void setSpecularExponent(float specularExponent) {
        this.specularExponent = specularExponent;
        // A higher exponent narrows the highlight, since it raises the ratio Rz/|R|, which is at
        // most 1.
        setFloat(specularExponentLocation, this.specularExponent);
    }

    public void setSpecularConstant(float specularConstant) {
        this.specularConstant = specularConstant;
        // Zero or a negative value turns off the specular term in the shader.
        setFloat(specularConstantLocation, this.specularConstant);
    }

    public void setLightColor(float[] lightColor) {
        this.lightColor = lightColor;
        setFloatVec3(lightColorLocation, this.lightColor);
    }

    private void updateTexelSize() {
        // Called from setPixelSize after both steps are recomputed, so the shader always receives
        // a matching pair.
        setFloat(texelWidthLocation, texelWidth);
        setFloat(texelHeightLocation, texelHeight);
    }
}
