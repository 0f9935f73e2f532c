package com.torletro.youcammakeup.jniproxy;

/**
 * How ImageCodec.decode reads a file: its sample size (1 keeps the full size).
 */
public class DecodeParams {
    private final long sampleSize;

    public DecodeParams(long sampleSize) {
        this.sampleSize = sampleSize;
    }

    public long getSampleSize() {
        return sampleSize;
    }
}
