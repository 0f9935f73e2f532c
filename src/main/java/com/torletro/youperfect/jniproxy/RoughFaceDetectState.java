/*
 * States of a rough face detection: running or complete.
 */
package com.torletro.youperfect.jniproxy;

public enum RoughFaceDetectState {
    DETECT_RUNNING,
    DETECT_COMPLETE
}
