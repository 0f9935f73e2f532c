package com.torletro.youcammakeup.jniproxy;

/**
 * The engine's still-photo makeup entry, as BeautifierManager uses it.
 */
public interface EyebrowAnalyzer {
    boolean beautify(FeatureBuffers original, FeatureBuffers modified, FaceParams params);

    void reset();

    void setOriginalEyebrows(FeatureBuffers buffers, EyebrowSettings settings, FeatureQuad left, FeatureQuad right);
}
