package com.torletro.youcammakeup.jniproxy;

/**
 * The callback of the deprecated ImageCodec.decodeLegacy, which no longer decodes.
 */
public interface LegacyCallback {
}
