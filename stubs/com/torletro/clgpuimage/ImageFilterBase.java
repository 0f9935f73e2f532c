// Stand-in for the GPU renderer's single-pass image filter base.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's single-pass image filter base: a CLBaseFilter with the default
 * vertex shader and the given fragment shader.
 */
public class ImageFilterBase extends CLBaseFilter {
    public ImageFilterBase(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    public ImageFilterBase(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
