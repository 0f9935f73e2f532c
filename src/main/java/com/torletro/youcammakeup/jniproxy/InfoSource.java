package com.torletro.youcammakeup.jniproxy;

/**
 * Hands ImageCodec.readInfo the ImageInfo to fill.
 */
public interface InfoSource {
    ImageInfo getInfo();
}
