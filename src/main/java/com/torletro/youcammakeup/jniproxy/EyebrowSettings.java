package com.torletro.youcammakeup.jniproxy;

/**
 * The settings the engine reads when it is given the original eyebrows; FaceParams carries them.
 */
public interface EyebrowSettings {
}
