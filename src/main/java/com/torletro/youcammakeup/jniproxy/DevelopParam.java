package com.torletro.youcammakeup.jniproxy;

/**
 * Base of the engine's develop (edit) parameters, such as CropParam.
 */
public class DevelopParam {
}
