package com.renvivel.ycf.kernelctrl.viewengine;

/** The image a requestImage task produced; the receiver owns one reference to it. */
public class ViewEngineResult {
    private final ImageBuffer imageBuffer;

    public ViewEngineResult(ImageBuffer imageBuffer) {
        this.imageBuffer = imageBuffer;
    }

    public ImageBuffer getImageBuffer() {
        return imageBuffer;
    }
}
