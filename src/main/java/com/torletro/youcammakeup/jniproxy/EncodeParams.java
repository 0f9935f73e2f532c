package com.torletro.youcammakeup.jniproxy;

/**
 * What ImageCodec.encode writes: the file format and its quality (0-100).
 */
public class EncodeParams {
    private final UIImageFormat format;
    private final int quality;

    public EncodeParams(UIImageFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    public UIImageFormat getFormat() {
        return format;
    }

    public int getQuality() {
        return quality;
    }
}
