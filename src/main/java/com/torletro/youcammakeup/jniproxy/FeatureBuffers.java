package com.torletro.youcammakeup.jniproxy;

/**
 * The engine's view of an image buffer while it applies features. release() drops the view and
 * leaves the image as it is.
 */
public class FeatureBuffers {
    private ImageBuffer image;

    public FeatureBuffers(ImageBuffer image) {
        this.image = image;
    }

    public void release() {
        image = null;
    }
}
