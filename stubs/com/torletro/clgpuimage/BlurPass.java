// Stand-in for the GPU renderer's down-sampling blur pass.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's down-sampling blur pass: it keeps its input size.
 */
public class BlurPass extends CLBaseFilter {
    public void setInputSize(int width, int height) {
        keep("inputWidth", width);
        keep("inputHeight", height);
    }
}
