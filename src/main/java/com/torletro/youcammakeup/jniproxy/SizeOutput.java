package com.torletro.youcammakeup.jniproxy;

/**
 * Receives an image's size from ImageCodec.
 */
public interface SizeOutput {
    void setWidth(int width);

    void setHeight(int height);
}
