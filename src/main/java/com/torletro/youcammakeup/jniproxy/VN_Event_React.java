/*
 * Holds a single constant, EVENT_REACT_NONE, whose ordinal is 0.
 */
package com.torletro.youcammakeup.jniproxy;

public enum VN_Event_React {
    EVENT_REACT_NONE
}
